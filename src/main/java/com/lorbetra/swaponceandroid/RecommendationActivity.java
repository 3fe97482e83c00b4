/*
 * Lets the signed-in user pick two entries from a server-supplied list, preview each one's
 * details, and send a request that links them. On start a GetListTask loads the list and fills two
 * spinners that share one adapter with a leading Select entry. Picking an item in either spinner
 * runs a GetDetailTask that fills the matching From or To panel and records the chosen id. Tapping
 * the recommend image validates both ids and reruns GetDetailTask in submit mode; after a
 * successful send, a further tap closes the screen. The flags isFirst, isSubmit and isDone carry
 * state between these handlers and tasks, and each network call is wrapped by showProgress, which
 * shows an overlay and drives a looping three-image animation.
 */
package com.lorbetra.swaponceandroid;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.Activity;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.makeramen.roundedimageview.RoundedTransformationBuilder;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;
import com.lorbetra.swaponceandroid.utils.AppPreferences;
import com.lorbetra.swaponceandroid.utils.CommonUtilities;
import com.lorbetra.swaponceandroid.utils.GetCommonSpinnerAdapter;
import com.lorbetra.swaponceandroid.webservice.ServerAccess;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RecommendationActivity extends Activity {

	private TextView titleTextView;
	/**
	 * Holds the entries from the list response; spinner position p maps to index p-1 because
	 * position 0 is the Select placeholder.
	 */
	JSONArray recommendList;
	/**
	 * Stored user record read from preferences; its id field identifies the caller in each
	 * request, and it falls back to an empty object when the stored text does not parse.
	 */
	JSONObject userObject;
	String[] nameArray;
	AppPreferences pref;
	Spinner fromListSpinner, toListSpinner;
	GetCommonSpinnerAdapter fromListArrayAdapter, toListArrayAdapter;
	GetListTask mAuthTask;
	GetDetailTask mDetailTask;
	ServerAccess sa;
	/**
	 * Id passed in by the starting intent under cardId, 0 when absent; used to preselect a
	 * matching list entry and sent with the submit request.
	 */
	int card_id;
	/**
	 * The two chosen ids use 0 for not chosen, which validation relies on. cardPosition stays -1
	 * unless an entry's card_id equals card_id. The lastPosition fields keep the spinner position
	 * of the last successful detail load so that a failed load can roll back to it.
	 */
	int firstCardId=0,secondeCardId=0,cardPosition=-1,lastPositionFrom,lastPositionTo;
	/**
	 * True when the most recent spinner pick came from the From spinner, telling the detail result
	 * which panel to fill.
	 */
	boolean isFirst=true;
	/**
	 * isSubmit switches GetDetailTask from loading a preview to sending the recommendation; isDone
	 * is set after a successful send so the next tap on the recommend image finishes the activity.
	 */
	boolean isSubmit=false,isDone=false;
	
	ImageView imgUserFrom,imgUserTo,imgRecommend;
	TextView txtUsernameFrom,txtUserCompanyFrom,txtUserCountryFrom,
	txtUsernameTo,txtUserCompanyTo,txtUserCountryTo,txtRecommend,
	txtUserFromFirst,txtUserToSecond;
	RelativeLayout viewFrom,viewTo,viewRecommend,viewFirst,viewSecond;
	Transformation transformation;
	View viewLoading;
	ImageView imgLoading1;
	ImageView imgLoading2;
	ImageView imgLoading3;

	/**
	 * Alternates between 0 and 1 so each handler message plays either the zoom-in or the zoom-out
	 * set.
	 */
	private int currentAnimationIndex = 0;
	private Handler mLoadingHandler;
	Animation loadingAnimationOnFirst, loadingAnimationOffFirst;
	Animation loadingAnimationOnSecond, loadingAnimationOffSecond;
	Animation loadingAnimationOnThird, loadingAnimationOffThird;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_recommendation);
		getActionBar().setLogo(R.drawable.arrow_black_back);
		viewLoading = findViewById(R.id.viewLoading);
		setUpActionBar();
		
		pref = new AppPreferences(getApplicationContext());
		try {
			userObject = new JSONObject(pref.getUserDetail());
		} catch (Exception ex) {
			userObject = new JSONObject();
		}
		
		card_id=getIntent().getIntExtra("cardId", 0);
		
		InitViews();
		ApplyFont();
		// Selected state marks the button as ready to send; it is cleared only after a successful
		// send and restored by any new spinner pick.
		imgRecommend.setSelected(true);
		imgRecommend.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// After a successful send, the same button closes the screen instead of sending
				// again.
				if(isDone){
					finish();
				}else if (ValidateRecommendDetails()) {
					if (CommonUtilities.isNetworkAvailable(getApplicationContext()) == false) {
						CommonUtilities.showToast(getResources().getString(R.string.error_no_internet),getApplicationContext());
					} else {
						// Must be set before the task starts because doInBackground reads it on
						// the worker thread to choose the submit request; the empty params array
						// is not read in that mode.
						isSubmit=true;
						showProgress(true);
						mDetailTask = new GetDetailTask();
						// From Honeycomb on, plain execute runs tasks one at a time, so the thread
						// pool lets this request run alongside any other pending task.
						if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
							mDetailTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
						} else {
							mDetailTask.execute(new String[0]);
						}
					}
				}
			}
		});
		
		fromListSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				imgRecommend.setSelected(true);
				// Position 0 is the Select placeholder and maps to -1, so choosing it does nothing
				// and leaves the previous choice and panel untouched. For example, position 3
				// reads recommendList index 2.
				int i=position-1;
				if (i > -1) {
					// Resetting isSubmit and isDone makes the next task load a preview and
					// re-enables sending for the new pair.
					isFirst=true;
					isSubmit=false;
					isDone=false;
					try {
						if (CommonUtilities.isNetworkAvailable(getApplicationContext()) == false) {
							CommonUtilities.showToast(getResources().getString(R.string.error_no_internet),getApplicationContext());
						} else {
							String cardId = recommendList.getJSONObject(i)
									.getString("recommend_id");
							// The id is stored before the request completes; if the server answers
							// with a failure status, the task sets it back to 0.
							firstCardId = Integer.parseInt(cardId);
							showProgress(true);
							mDetailTask = new GetDetailTask();

							// Uses plain execute here, so on newer platforms this load queues
							// behind other tasks on the shared serial executor.
							mDetailTask.execute(cardId);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});
		
		toListSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int pos, long id) {
				imgRecommend.setSelected(true);
				int i=pos-1;
				if (i > -1) {
					// Same flow as the From spinner, but isFirst false routes the result into the
					// To panel and the id into secondeCardId.
					isFirst=false;
					isSubmit=false;
					isDone=false;
					try {
						if (CommonUtilities.isNetworkAvailable(getApplicationContext()) == false) {
							CommonUtilities.showToast(getResources().getString(R.string.error_no_internet),getApplicationContext());
						} else {
							String cardId = recommendList.getJSONObject(i).getString("recommend_id");
							secondeCardId = Integer.parseInt(cardId);
							showProgress(true);
							mDetailTask = new GetDetailTask();

							mDetailTask.execute(cardId);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});
		// Must run after the views exist because it looks up the loading images inside
		// viewLoading, and before showProgress(true) below, which uses mLoadingHandler.
		setLoadinInit();
		// Shared by both Picasso loads so the two preview images get the same 5dp rounded corners.
		transformation = new RoundedTransformationBuilder().borderColor(Color.WHITE)
			    .borderWidthDp(0f).scaleType(ImageView.ScaleType.FIT_XY)
			    .cornerRadiusDp(5).oval(false).build();
		// Without a connection the list is never requested, so both spinners stay without an
		// adapter.
		if (CommonUtilities.isNetworkAvailable(getApplicationContext()) == false) {
			CommonUtilities.showToast(getResources().getString(R.string.error_no_internet),getApplicationContext());
		} else {
			showProgress(true);
			mAuthTask = new GetListTask();
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
				mAuthTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
			} else {
				mAuthTask.execute(new Void[0]);
			}
		}
	}

	public void ApplyFont() {
		((TextView) findViewById(R.id.txtTo)).setTypeface(CommonUtilities.GetFont(getAssets(), CommonUtilities.font_name));
		((TextView) findViewById(R.id.txtUserNameFrom)).setTypeface(CommonUtilities.GetFont(getAssets(), CommonUtilities.font_name));
		((TextView) findViewById(R.id.txtUserEmailFrom)).setTypeface(CommonUtilities.GetFont(getAssets(), CommonUtilities.font_name));
		((TextView) findViewById(R.id.txtUserNumberFrom)).setTypeface(CommonUtilities.GetFont(getAssets(), CommonUtilities.font_name));
		((TextView) findViewById(R.id.txtUserNameTo)).setTypeface(CommonUtilities.GetFont(getAssets(), CommonUtilities.font_name));
		((TextView) findViewById(R.id.txtUserEmailTo)).setTypeface(CommonUtilities.GetFont(getAssets(), CommonUtilities.font_name));
		((TextView) findViewById(R.id.txtUserNumberTo)).setTypeface(CommonUtilities.GetFont(getAssets(), CommonUtilities.font_name));
	}
	
	/**
	 * Caches the views the handlers and tasks update; the company and country fields are bound to
	 * the email and number ids in the layout.
	 */
	public void InitViews(){
		imgUserFrom=(ImageView) findViewById(R.id.imgUserImageFrom);
		imgUserTo=(ImageView) findViewById(R.id.imgUserImageTo);
		txtUsernameFrom=(TextView) findViewById(R.id.txtUserNameFrom);
		txtUserCompanyFrom=(TextView) findViewById(R.id.txtUserEmailFrom);
		txtUserCountryFrom=(TextView) findViewById(R.id.txtUserNumberFrom);
		txtUsernameTo=(TextView) findViewById(R.id.txtUserNameTo);
		txtUserCompanyTo=(TextView) findViewById(R.id.txtUserEmailTo);
		txtUserCountryTo=(TextView) findViewById(R.id.txtUserNumberTo);
		fromListSpinner = (Spinner) findViewById(R.id.fromListSpinner);
		toListSpinner =(Spinner) findViewById(R.id.toListSpinner);
		imgRecommend=(ImageView) findViewById(R.id.imgRecommendation);
		viewFirst=(RelativeLayout) findViewById(R.id.rl_top);
		viewSecond=(RelativeLayout) findViewById(R.id.rl_bottom);
		viewFrom=(RelativeLayout) findViewById(R.id.rl_UserDetailsFrom);
		viewTo=(RelativeLayout) findViewById(R.id.rl_UserDetailsTo);
		viewRecommend=(RelativeLayout) findViewById(R.id.rl_recommendation);
	}

	private void setLoadinInit() {
		loadingAnimationOnFirst = AnimationUtils.loadAnimation(this,
				R.anim.zoom_in_first);
		loadingAnimationOffFirst = AnimationUtils.loadAnimation(this,
				R.anim.zoom_out_first);
		loadingAnimationOnSecond = AnimationUtils.loadAnimation(this,
				R.anim.zoom_in_second);
		loadingAnimationOffSecond = AnimationUtils.loadAnimation(this,
				R.anim.zoom_out_seconds);
		loadingAnimationOnThird = AnimationUtils.loadAnimation(this,
				R.anim.zoom_in_third);
		loadingAnimationOffThird = AnimationUtils.loadAnimation(this,
				R.anim.zomm_out_third);

		// Each message plays one step: index 0 starts the three zoom-in animations and moves to 1,
		// and index 1 starts the zoom-out ones and returns to 0, so the images pulse for as long
		// as messages keep arriving.
		mLoadingHandler = new Handler(new Handler.Callback() {
			@Override
			public boolean handleMessage(Message msg) {
				if (currentAnimationIndex == 0) {
					imgLoading1.startAnimation(loadingAnimationOnFirst);
					imgLoading2.startAnimation(loadingAnimationOnSecond);
					imgLoading3.startAnimation(loadingAnimationOnThird);
					currentAnimationIndex++;
				} else if (currentAnimationIndex == 1) {
					imgLoading1.startAnimation(loadingAnimationOffFirst);
					imgLoading2.startAnimation(loadingAnimationOffSecond);
					imgLoading3.startAnimation(loadingAnimationOffThird);
					currentAnimationIndex = 0;
				}
				return true;
			}
		});

		imgLoading1 = (ImageView) viewLoading.findViewById(R.id.imgLoding1);
		imgLoading2 = (ImageView) viewLoading.findViewById(R.id.imgLoding2);
		imgLoading3 = (ImageView) viewLoading.findViewById(R.id.imgLoding3);
	}

	private void showAnimation(boolean show) {
		if (show) {
			try {
				// Clearing any pending post first keeps a second show call from starting a second
				// self-repeating loop that would double the step rate.
				mLoadingHandler.removeCallbacks(mEvent);
			} catch (Exception ex) {

			}
			mLoadingHandler.post(mEvent);
		}else {
			// Stops the loop from posting further steps.
			mLoadingHandler.removeCallbacks(mEvent);
		}

	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
	private void showProgress(final boolean show) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
			int shortAnimTime = getResources().getInteger(
					android.R.integer.config_shortAnimTime);

			// Made visible before fading so that a fade-in from alpha 0 can be seen; when hiding,
			// the listener sets GONE only after the fade ends.
			viewLoading.setVisibility(View.VISIBLE);
			viewLoading.animate().setDuration(shortAnimTime)
					.alpha(show ? 1 : 0)
					.setListener(new AnimatorListenerAdapter() {
						@Override
						public void onAnimationEnd(Animator animation) {
							viewLoading.setVisibility(show ? View.VISIBLE: View.GONE);
						}
					});
		} else {
			// Older platforms without the view animator switch visibility at once.
			viewLoading.setVisibility(show ? View.VISIBLE : View.GONE);
		}

		showAnimation(show);
	}
	
	// Re-posts itself every animationSpeed ms and triggers the next loading animation step
	private Runnable mEvent = new Runnable() {
		public void run() {
			// Removing before reposting keeps exactly one pending run, so steps stay
			// animationSpeed ms apart.
			mLoadingHandler.removeCallbacks(mEvent);
			mLoadingHandler.postDelayed(mEvent, CommonUtilities.animationSpeed);
			Message message = mLoadingHandler.obtainMessage();
			mLoadingHandler.sendMessage(message);
		}
	};
	
	private void setUpActionBar() {
		final int actionBarLayout = R.layout.layout_action_bar_title;
		final ActionBar.LayoutParams params = new ActionBar.LayoutParams(
				ActionBar.LayoutParams.WRAP_CONTENT,
				ActionBar.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
		getActionBar().setDisplayShowTitleEnabled(false);
		getActionBar().setDisplayUseLogoEnabled(true);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setDisplayShowCustomEnabled(true);
		View cView = getLayoutInflater().inflate(actionBarLayout, null);
		// The title view is taken out of the inflated layout and installed as the custom view; the
		// font lookup below finds it by id because it is now part of the window.
		titleTextView = (TextView) cView.findViewById(R.id.lblActionBarTitle);
		titleTextView.setText("Recommend Connection");
		getActionBar().setCustomView(titleTextView, params);
		((TextView) findViewById(R.id.lblActionBarTitle)).setTypeface(CommonUtilities.GetFont(getAssets(), CommonUtilities.font_name));
		
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// The up arrow in the action bar closes the screen.
		case android.R.id.home:
			finish();
			break;
		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Returns false and shows one dialog when either id is missing or the same id is chosen twice.
	 */
	public boolean ValidateRecommendDetails() {
		boolean check = true;
		boolean cancel = false;
		String message = "";
		if (firstCardId==secondeCardId) {
			check = false;
			message = getString(R.string.error_recommend_reqiured_different);
			cancel = true;
		}
		// Checks run in this order and each overwrites message, so the last failing one is shown:
		// with both ids 0, all three fail and the From message wins; with From 5 and To 0, the To
		// message wins.
		if (secondeCardId==0) {
			check = false;
			message = getString(R.string.error_recommend_reqiured_To);
			cancel = true;
		}
		if (firstCardId==0) {
			check = false;
			message = getString(R.string.error_recommend_reqiured_From);
			cancel = true;
		}
		if (cancel) {
			CommonUtilities.AlertDialog(message, RecommendationActivity.this);
		}
		return check;
	}
	
	/**
	 * Loads the list for the current user and builds the adapter shared by both spinners.
	 */
	public class GetListTask extends AsyncTask<Void, Void, Boolean> {
		JSONObject obj;

		@Override
		protected Boolean doInBackground(Void... params) {
			sa = new ServerAccess();
			try {
				// Any failure, including a missing id in userObject, is swallowed and leaves obj
				// null; the parse in onPostExecute then throws, and the generic error toast is
				// shown.
				obj = sa.GetRecommendationList(Integer.parseInt(userObject.getString("id")));
			} catch (Exception ex) {

			}
			return false;
		}

		@Override
		protected void onPostExecute(final Boolean success) {
			mAuthTask = null;

			try {
				// Reset first so that later spinner handlers index an empty array, not stale data,
				// when the response has no list.
				recommendList=new JSONArray();
				// A Status that is not a number throws here and ends in the generic error toast;
				// 101 is checked before 1 and gets the no-network message.
				int status = Integer.parseInt(obj.getString("Status"));
				if (obj.getString("Status").equals("101")) {
					Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_no_network),Toast.LENGTH_LONG).show();
				} else if (status == 1) {
					obj = obj.getJSONObject("msg");
					if (obj.has("recommend_list")) {
						recommendList=obj.getJSONArray("recommend_list");
						if (recommendList.length()>0) {
							// One slot more than the list for the Select entry at index 0; entry i
							// goes to slot i+1, so two entries give Select, then the first name,
							// then the second.
							nameArray=new String[recommendList.length()+1];
							nameArray[0] = "Select";
							for (int i = 0; i <recommendList.length(); i++) {
								JSONObject dataObject = recommendList.getJSONObject(i);
								nameArray[i+1] = dataObject.getString("name");
								// If several entries match card_id, the last match wins.
								if(dataObject.getInt("card_id")==card_id){
									cardPosition=i+1;
								}
							}
							fromListArrayAdapter = new GetCommonSpinnerAdapter(RecommendationActivity.this,R.layout.layout_recommend_spinner_item, nameArray,3);
							fromListArrayAdapter.setDropDownViewResource(R.layout.layout_recommend_spinner_item);
							fromListSpinner.setAdapter(fromListArrayAdapter);
							// Both spinners show the same names, so the same position in either
							// maps to the same list entry.
							toListSpinner.setAdapter(fromListArrayAdapter);
						} else {
							Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_no_record),Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_no_record),Toast.LENGTH_LONG).show();
					}

				} else {
					// Any other status shows the server's msg text as it stands.
					Toast.makeText(getApplicationContext(), obj.getString("msg"),Toast.LENGTH_LONG).show();
				}
			} catch (Exception ex) {
				Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_genric),Toast.LENGTH_LONG).show();
			}

			// The overlay is hidden before preselecting, because setSelection fires the From
			// listener, which starts a detail load and shows the overlay again.
			showProgress(false);
			// With cardPosition 2, the first list entry is selected in From and loaded as if
			// picked by hand.
			if(cardPosition>-1){
				fromListSpinner.setSelection(cardPosition);
			}
		}

		@Override
		protected void onCancelled() {
			mAuthTask = null;
			showProgress(false);
		}
	}
	
	/**
	 * One task type serves both the preview and the send; isSubmit, read on the worker thread,
	 * decides which request goes out.
	 */
	public class GetDetailTask extends AsyncTask<String, Void, Boolean> {
		JSONObject obj;

		@Override
		protected Boolean doInBackground(String... params) {
			sa = new ServerAccess();
			try {
				if(isSubmit){
					// The send ignores params and passes the caller's id, card_id and both chosen
					// ids.
					obj = sa.GetRecommendation(userObject.getInt("id"), card_id, firstCardId, secondeCardId);
				}else{
					// params[0] is the recommend_id string of the picked entry; a missing or
					// unparsable id leaves obj null, which ends in the generic error toast.
					obj = sa.GetRecommendationDetail(Integer.parseInt(params[0]), userObject.getInt("id"));
				}
			} catch (Exception ex) {

			}
			return false;
		}

		@Override
		protected void onPostExecute(final Boolean success) {
			mDetailTask = null;

			try {
				int status = Integer.parseInt(obj.getString("Status"));
				if (obj.getString("Status").equals("101")) {
					Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_no_network),Toast.LENGTH_LONG).show();
				} else if (status == 1) {
					// A successful send marks the screen done and clears the button's selected
					// state, so the next tap finishes.
					if(isSubmit){
						isDone=true;
						imgRecommend.setSelected(false);
						Toast.makeText(getApplicationContext(), obj.getString("msg"),Toast.LENGTH_LONG).show();
					}else{
						obj=obj.getJSONObject("msg");
						if(obj.has("connection_detail")){
							obj=obj.getJSONObject("connection_detail");
							// An empty detail object leaves the panel as it was and shows no
							// message.
							if(obj.length()>0){
								if(isFirst){
									// Recorded only here, after non-empty details load, so a later
									// failure can roll back to this position.
									lastPositionFrom=fromListSpinner.getSelectedItemPosition();
									try {
										// Empty text and the literal text null are both shown as
										// blank; a missing key throws and is caught, which also
										// gives blank.
										if (obj.getString("jobtitles") != null
												&& !obj.getString("jobtitles").equals("")
												&& !obj.getString("jobtitles").equals("null")) {
											txtUsernameFrom.setText(obj.getString("jobtitles"));
										} else {
											txtUsernameFrom.setText("");
										}
									} catch (Exception ex) {
										txtUsernameFrom.setText("");
									}

									try {
										if (obj.getString("company") != null
												&& !obj.getString("company").equals("")
												&& !obj.getString("company").equals("null")) {
											txtUserCompanyFrom.setText(obj.getString("company"));
										} else {
											txtUserCompanyFrom.setText("");
										}
									} catch (Exception ex) {
										txtUserCompanyFrom.setText("");
									}
									try {
										if (obj.getString("location") != null
												&& !obj.getString("location").equals("")
												&& !obj.getString("location").equals("null")) {
											txtUserCountryFrom.setText(obj.getString("location"));
										} else {
											txtUserCountryFrom.setText("");
										}
									} catch (Exception ex) {
										txtUserCountryFrom.setText("");
									}
									try {
										// When the entry has no usable image, the default path is
										// loaded instead; either path is appended to the web
										// service base URL, and the no_image drawable shows while
										// loading or on error.
										String imagePath = CommonUtilities.getDefaultPathForNoImage;
										if (obj.getString("image") != null
												&& !obj.getString("image").equals("")
												&& !obj.getString("image").equals("null")) {
											imagePath = obj.getString("image");
										}
										
										Picasso.with(getApplicationContext()).load(CommonUtilities.GetWebServiceURL() + imagePath)
										.placeholder(R.drawable.no_image)
										.error(R.drawable.no_image).transform(transformation).fit().into(imgUserFrom);
									} catch (Exception ex) {
										ex.printStackTrace();
									}
									// The panel becomes visible only after its first successful
									// load.
									viewFrom.setVisibility(View.VISIBLE);
								}else{
									// The To side mirrors the From block field by field, filling
									// the To views and imgUserTo.
									lastPositionTo=toListSpinner.getSelectedItemPosition();
									try {
										if (obj.getString("jobtitles") != null
												&& !obj.getString("jobtitles").equals("")
												&& !obj.getString("jobtitles").equals("null")) {
											txtUsernameTo.setText(obj.getString("jobtitles"));
										} else {
											txtUsernameTo.setText("");
										}
									} catch (Exception ex) {
										txtUsernameTo.setText("");
									}

									try {
										if (obj.getString("company") != null
												&& !obj.getString("company").equals("")
												&& !obj.getString("company").equals("null")) {
											txtUserCompanyTo.setText(obj.getString("company"));
										} else {
											txtUserCompanyTo.setText("");
										}
									} catch (Exception ex) {
										txtUserCompanyTo.setText("");
									}
									try {
										if (obj.getString("location") != null
												&& !obj.getString("location").equals("")
												&& !obj.getString("location").equals("null")) {
											txtUserCountryTo.setText(obj.getString("location"));
										} else {
											txtUserCountryTo.setText("");
										}
									} catch (Exception ex) {
										txtUserCountryTo.setText("");
									}
									try {
										String imagePath = CommonUtilities.getDefaultPathForNoImage;
										if (obj.getString("image") != null
												&& !obj.getString("image").equals("")
												&& !obj.getString("image").equals("null")) {
											imagePath = obj.getString("image");
										}
										Picasso.with(getApplicationContext()).load(CommonUtilities.GetWebServiceURL() + imagePath)
										.placeholder(R.drawable.no_image)
										.error(R.drawable.no_image).transform(transformation).fit().into(imgUserTo);
									} catch (Exception ex) {
										ex.printStackTrace();
									}
									viewTo.setVisibility(View.VISIBLE);
								}
							}	
						}else{
							Toast.makeText(getApplicationContext(),getResources().getString(R.string.error_no_record),Toast.LENGTH_LONG).show();
						}
					}
				} else {
					// On a non-success status of a detail load the spinner goes back to its last
					// loaded position and the id is cleared, so validation rejects submitting until
					// a valid entry is chosen. Position 0 is ignored by the listener. A failed
					// submit keeps both picks.
					if(isFirst && !isSubmit){
						fromListSpinner.setSelection(lastPositionFrom);
						firstCardId=0;
					}else if(!isSubmit){
						toListSpinner.setSelection(lastPositionTo);
						secondeCardId=0;
					}
					Toast.makeText(getApplicationContext(), obj.getString("msg"),Toast.LENGTH_LONG).show();
				}
			} catch (Exception ex) {
				// Any parse failure, including a null obj or a missing msg, shows a generic error
				// and skips the rollback.
				Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_genric),Toast.LENGTH_LONG).show();
			}

			// Runs after every outcome, so the overlay and animation loop stop even on errors.
			showProgress(false);
		}

		@Override
		protected void onCancelled() {
			// Cancelling clears the task reference and hides the overlay without changing the
			// chosen ids.
			mDetailTask = null;
			showProgress(false);
		}
	}

}
