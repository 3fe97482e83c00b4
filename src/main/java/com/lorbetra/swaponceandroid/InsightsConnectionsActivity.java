/*
 * Shows the people who share one insight value (a job title, company or industry) with the
 * signed-in user, fetched from the server in the background and shown as a list of rows with a
 * rounded photo. onCreate reads the category, value and count from the launching intent, fills the
 * header, prepares the loading indicator and starts GetConnectionsListTask, whose result becomes
 * searchList and the MyListAdapter data. A tapped row opens that connection's card. The action bar
 * search opens a filter dialog whose fields are kept in activity fields for attemptSearch and then
 * passed to SearchConnectionsActivity. A returned QR scan is parsed for a card id and looked up by
 * GetQRCodeData. showProgress cross-fades between the loading view and the list, and it starts or
 * stops a Handler loop that pulses three images.
 */
package com.lorbetra.swaponceandroid;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Handler.Callback;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.makeramen.roundedimageview.RoundedTransformationBuilder;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;
import com.lorbetra.swaponceandroid.fragment.ConnectionFragment;
import com.lorbetra.swaponceandroid.utils.AppPreferences;
import com.lorbetra.swaponceandroid.utils.CommonUtilities;
import com.lorbetra.swaponceandroid.utils.GetCommonSpinnerAdapter;
import com.lorbetra.swaponceandroid.utils.QRScannerActivity;
import com.lorbetra.swaponceandroid.webservice.ServerAccess;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InsightsConnectionsActivity extends Activity {
	// ServerAccess class Object
	ServerAccess sa;
	/**
	 * Null until a load succeeds with a "search_result" array; the row click handler and the
	 * adapter both read this same array, so row positions map directly to its indices.
	 */
	JSONArray searchList;
	int account_Id;
	int count;
	String title;
	/**
	 * Category selector from the intent: 0 means job title, 1 company, anything else industry;
	 * setData uses it for the label and GetConnectionsListTask uses it to pick the endpoint and
	 * also sends it to the server.
	 */
	int position;
	JSONObject userObject;
	MyListAdapter adapter;
	// ListView Object
	ListView lstData;
	// TextView Object
	TextView txtTitle;
	// AppPreferences Object
	AppPreferences pref;
	Menu menuList;
	View viewLoading;

	ConnectionFragment.GetListTask mAuthTask;

	GetConnectionsListTask mConnectionsListTask;

	Transformation transformation;

	/**
	 * Result flag written by attemptSearch and read by the search button straight afterwards; it
	 * is reset to true at the start of every check.
	 */
	boolean isValidate = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_insights_connections);
		getActionBar().setLogo(R.drawable.arrow_black_back);

		lstData = (ListView) findViewById(R.id.lstConnections);
		viewLoading = (View) findViewById(R.id.viewLoading);

		setUpActionBar();
		txtTitle = (TextView) findViewById(R.id.txtConnectionWith);

		pref = new AppPreferences(InsightsConnectionsActivity.this);

		try {
			// The stored user detail must be a JSON object with an "id"; if parsing fails an empty
			// object is used, and each later getString("id") then throws inside the tasks' catch
			// blocks instead of here.
			userObject = new JSONObject(pref.getUserDetail());
		} catch (Exception e) {
			userObject = new JSONObject();
		}

		Intent i = getIntent();
		// Missing extras fall back to 0 (and a null title), so a bare launch behaves as the job
		// title category.
		account_Id = i.getIntExtra("accountId", 0);
		count = i.getIntExtra("count", 0);
		position = i.getIntExtra("position", 0);
		title = i.getStringExtra("title");

		ApplyFont();
		setData();
		// Must run before showProgress(true) below, because showProgress calls showAnimation,
		// which uses the Handler created in setLoadinInit.
		setLoadinInit();

		// Shared by every row's Picasso load: 5dp rounded corners, no visible border, not an oval.
		transformation = new RoundedTransformationBuilder().borderColor(Color.WHITE).borderWidthDp(0f)
				.scaleType(ScaleType.FIT_XY).cornerRadiusDp(5).oval(false).build();

		if (!CommonUtilities.isNetworkAvailable(getApplicationContext())) {
			CommonUtilities.showToast(getResources().getString(R.string.error_no_internet), getApplicationContext());
		} else {
			showProgress(true);
			mConnectionsListTask = new GetConnectionsListTask();
			// On Honeycomb and later, execute() runs tasks one at a time, so the thread pool
			// executor lets this load run alongside other AsyncTasks.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
				mConnectionsListTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			else
				mConnectionsListTask.execute((Void) null);
		}

		lstData.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				try {
					// Here position is the tapped row index, which shadows the category field;
					// rows exist only after searchList has been set, so the lookup matches the
					// adapter's data.
					JSONObject dataObject = searchList.getJSONObject(position);

					// open the selected connection's card
					Intent intent = new Intent(InsightsConnectionsActivity.this, CardsDetailActivity.class);
					intent.putExtra("title", "Connections");
					intent.putExtra("viewId", 1);
					intent.putExtra("accountId", Integer.parseInt(dataObject.getString("account_id")));
					intent.putExtra("cardId", Integer.parseInt(dataObject.getString("id")));
					intent.putExtra("index", CommonUtilities.CONNECTION_INDEX);
					int userType = 0;
					// A missing or non-numeric "represents_id" leaves userType at 0 instead of
					// stopping the launch.
					try {
						userType = Integer.parseInt(dataObject.getString("represents_id"));
					} catch (Exception e) {
					}
					intent.putExtra("userType", userType);
					startActivity(intent);

				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});

	}

	public void ApplyFont() {
		((TextView) findViewById(R.id.txtConnectionWith)).setTypeface(CommonUtilities.GetFont(getAssets(),
				CommonUtilities.font_name));
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.dashboard, menu);
		menuList = menu;
		// The dashboard menu is shared, so the search item is switched on explicitly for this
		// screen.
		menuList.findItem(R.id.action_search).setVisible(true);
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Toggles between 0 and 1 so each Handler message alternates the zoom-in set and the zoom-out
	 * set.
	 */
	private int currentAnimationIndex = 0;
	private Handler mLoadingHandler;

	ImageView imgLoading1;
	ImageView imgLoading2;
	ImageView imgLoading3;

	Animation loadingAnimationOnFirst;
	Animation loadingAnimationOffFirst;
	Animation loadingAnimationOnSecond;
	Animation loadingAnimationOffSecond;
	Animation loadingAnimationOnThird;
	Animation loadingAnimationOffThird;

	private void setLoadinInit() {

		loadingAnimationOnFirst = AnimationUtils.loadAnimation(InsightsConnectionsActivity.this, R.anim.zoom_in_first);
		loadingAnimationOffFirst = AnimationUtils.loadAnimation(InsightsConnectionsActivity.this, R.anim.zoom_out_first);
		loadingAnimationOnSecond = AnimationUtils.loadAnimation(InsightsConnectionsActivity.this, R.anim.zoom_in_second);
		loadingAnimationOffSecond = AnimationUtils
				.loadAnimation(InsightsConnectionsActivity.this, R.anim.zoom_out_seconds);
		loadingAnimationOnThird = AnimationUtils.loadAnimation(InsightsConnectionsActivity.this, R.anim.zoom_in_third);
		loadingAnimationOffThird = AnimationUtils.loadAnimation(InsightsConnectionsActivity.this, R.anim.zomm_out_third);

		// Runs on the main thread; each message starts all three images' animations for the
		// current phase and flips the phase, so two messages make one in-and-out pulse.
		mLoadingHandler = new Handler(new Callback() {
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

		// Assigned after the Handler is built, but the Handler only gets messages once
		// showProgress posts mEvent, so the views are set by then.
		imgLoading1 = (ImageView) viewLoading.findViewById(R.id.imgLoding1);
		imgLoading2 = (ImageView) viewLoading.findViewById(R.id.imgLoding2);
		imgLoading3 = (ImageView) viewLoading.findViewById(R.id.imgLoding3);
	}

	private void showAnimation(boolean show) {
		if (show) {
			try {
				// Clearing any pending run before posting keeps a single loop going when
				// showProgress(true) is called twice.
				mLoadingHandler.removeCallbacks(mEvent);
			} catch (Exception e) {

			}
			mLoadingHandler.post(mEvent);
		} else {
			// Dropping the pending self-reposting runnable ends the loop; the last animation
			// started still plays out.
			mLoadingHandler.removeCallbacks(mEvent);
		}
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
	private void showProgress(final boolean show) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
			final int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

			// The view is made visible before its alpha animates, so fading in starts from a shown
			// view; the end listener then sets GONE only when hiding.
			viewLoading.setVisibility(View.VISIBLE);
			viewLoading.animate().setDuration(shortAnimTime).alpha(show ? 1 : 0)
					.setListener(new AnimatorListenerAdapter() {
						@Override
						public void onAnimationEnd(Animator animation) {
							viewLoading.setVisibility(show ? View.VISIBLE : View.GONE);
						}
					});

			// The list cross-fades the other way, so exactly one of the two ends up visible when
			// the animations finish.
			lstData.setVisibility(View.VISIBLE);
			lstData.animate().setDuration(shortAnimTime).alpha(show ? 0 : 1).setListener(new AnimatorListenerAdapter() {
				@Override
				public void onAnimationEnd(Animator animation) {
					lstData.setVisibility(show ? View.GONE : View.VISIBLE);
				}
			});
		} else {
			// Older platforms without ViewPropertyAnimator listeners just switch visibility at
			// once.
			viewLoading.setVisibility(show ? View.VISIBLE : View.GONE);
			lstData.setVisibility(show ? View.GONE : View.VISIBLE);
		}

		showAnimation(show);
	}

	// Reschedules itself and triggers the next loading animation step
	private Runnable mEvent = new Runnable() {
		public void run() {
			// Removing first and then posting with the CommonUtilities.animationSpeed delay keeps
			// exactly one pending run, and every run sends one message, so the phases swap once
			// per delay until showAnimation(false).
			mLoadingHandler.removeCallbacks(mEvent);
			mLoadingHandler.postDelayed(mEvent, CommonUtilities.animationSpeed);
			Message message = mLoadingHandler.obtainMessage();
			mLoadingHandler.sendMessage(message);
		}
	};

	public void setData() {
		// A null title from the intent is printed as 'null' by string concatenation.
		String str = "";
		if (position == 0) {
			str = "Job Title";
		} else {
			str = position == 1 ? "Company" : "Industry";
		}
		// For example, position 0, title "Manager" and count 12 give "Connections with Job Title
		// 'Manager' (12)". Position 1 is labelled "Company" and any other "Industry".
		txtTitle.setText("Connections with " + str + " '" + title + "' (" + count + ")");
	}

	private void setUpActionBar() {

		// Centres the custom title view in the action bar in place of the hidden default title.
		ActionBar.LayoutParams params = new ActionBar.LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT, Gravity.CENTER);
		getActionBar().setDisplayShowTitleEnabled(false);
		getActionBar().setDisplayUseLogoEnabled(true);
		getActionBar().setDisplayHomeAsUpEnabled(true);

		getActionBar().setDisplayShowCustomEnabled(true);
		View cView = getLayoutInflater().inflate(R.layout.layout_action_bar_title, null);
		TextView titleTextView = (TextView) cView.findViewById(R.id.lblActionBarTitle);
		titleTextView.setText("Insights");
		getActionBar().setCustomView(titleTextView, params);

		((TextView) findViewById(R.id.lblActionBarTitle)).setTypeface(CommonUtilities.GetFont(getAssets(),
				CommonUtilities.font_name));
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.action_search:
			// Opens the filter dialog; the item made visible in onCreateOptionsMenu triggers it.
			showSearchConnectionDialog();
			break;
		case android.R.id.home:
			finish();
			break;
		default:
			break;
		}
		// Both handled cases still fall through to the superclass, whose return value is passed
		// back.
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Background fetch for the insight connections; its result lands in obj and is read only on
	 * the main thread in onPostExecute.
	 */
	public class GetConnectionsListTask extends AsyncTask<Void, Void, Void> {
		JSONObject obj;

		@Override
		protected Void doInBackground(Void... params) {
			sa = new ServerAccess();
			try {
				// The endpoint matches the category rules in setData: 0 is job title, 1 company,
				// any other value industry.
				if (position == 0) {
					obj = sa.GetInsightDirectoryJobTitle(Integer.parseInt(userObject.getString("id")), title, position);
				} else if (position == 1) {
					obj = sa.GetInsightDirectoryComapny(Integer.parseInt(userObject.getString("id")), title, position);
				} else {
					obj = sa.GetInsightDirectoryIndustry(Integer.parseInt(userObject.getString("id")), title, position);
				}
			} catch (Exception e) {

			}
			return null;
		}

		@Override
		protected void onPostExecute(final Void success) {
			try {
				// Status is parsed before the checks, so a non-numeric status or a null obj goes
				// straight to the generic error toast in the catch.
				int status = Integer.parseInt(obj.getString("Status"));
				// Status "101" means no network; 1 means success with the payload under "msg"; any
				// other status shows msg as text.
				if (obj.getString("Status").equals("101")) {
					Toast.makeText(InsightsConnectionsActivity.this.getApplicationContext(),
							getResources().getString(R.string.error_no_network), Toast.LENGTH_LONG).show();
				} else if (status == 1) {
					obj = obj.getJSONObject("msg");
					if (obj.has("search_result")) {
						searchList = obj.getJSONArray("search_result");
						searchList.length();
						// A new adapter is built for each successful load, wrapping the same array
						// the row click handler reads.
						adapter = new MyListAdapter(InsightsConnectionsActivity.this.getApplicationContext(),
								searchList);
						lstData.setAdapter(adapter);
					}
				} else {
					Toast.makeText(InsightsConnectionsActivity.this.getApplicationContext(), obj.getString("msg"),
							Toast.LENGTH_LONG).show();
				}
			} catch (Exception e) {
				// Any parse or access failure ends here, so the loading view is still hidden by
				// the call below.
				Toast.makeText(InsightsConnectionsActivity.this.getApplicationContext(),
						getResources().getString(R.string.error_genric), Toast.LENGTH_LONG).show();
			}

			// Outside the try so the list comes back whatever the response was.
			showProgress(false);
		}

		@Override
		protected void onCancelled() {
			// A cancelled load still restores the list view and stops the pulsing loop.
			showProgress(false);
		}
	}

	// Search connection dialog validation
	public void attemptSearch() {
		// Reset errors.
		edtName.setError(null);
		edtEmail.setError(null);
		edtCompany.setError(null);
		boolean cancel = false;
		isValidate = true;
		String message = "";
		// The search needs at least one criterion: a name, company, email or a country other than
		// the placeholder at spinner index 0.
		if (TextUtils.isEmpty(edtName.getText().toString()) && TextUtils.isEmpty(edtCompany.getText().toString())
				&& TextUtils.isEmpty(edtEmail.getText().toString()) && countrySpinner.getSelectedItemPosition() == 0) {
			isValidate = false;
			message = getString(R.string.error_select_reqiured_field);
			cancel = true;
		}
		if (cancel) {
			// Validation failures are reported in an alert and leave the dialog open with its
			// input intact.
			CommonUtilities.AlertDialog(message, InsightsConnectionsActivity.this);
		}

	}

	/**
	 * These fields point at the controls of the most recently built search dialog; each call of
	 * showSearchConnectionDialog rebinds them, and attemptSearch reads them.
	 */
	Spinner countrySpinner;
	String countryname;
	EditText edtName;
	EditText edtEmail;
	EditText edtCompany;

	/**
	 * Two-way chooser: a manual search opens the filter dialog, a QR scan starts the scanner, and
	 * both close this dialog first.
	 */
	public void showCreateConnectionDialog() {
		final Dialog dialog = new Dialog(InsightsConnectionsActivity.this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.dialog_create_connections);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

		Button btnSearch;
		Button btnQRSearch;
		Button btnClose;

		btnSearch = (Button) dialog.findViewById(R.id.btnSearch);
		btnQRSearch = (Button) dialog.findViewById(R.id.btnQRSearch);
		btnClose = (Button) dialog.findViewById(R.id.btnClose);

		((TextView) dialog.findViewById(R.id.lblDialogAddConnection)).setTypeface(CommonUtilities.GetFont(getAssets(),
				CommonUtilities.font_name));
		btnSearch.setTypeface(CommonUtilities.GetFont(getAssets(), CommonUtilities.font_name));
		btnQRSearch.setTypeface(CommonUtilities.GetFont(getAssets(), CommonUtilities.font_name));

		btnClose.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Each call makes a new dialog, so a closed one is dismissed, not kept.
				dialog.dismiss();
			}
		});
		btnSearch.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();
				showSearchConnectionDialog();
			}
		});

		btnQRSearch.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();
				Intent intent = new Intent(InsightsConnectionsActivity.this, QRScannerActivity.class);
				// The scan result comes back through onActivityResult, which reads the "QRRESULT"
				// extra.
				startActivityForResult(intent, 1010);
			}
		});
		dialog.show();
	}

	public void showSearchConnectionDialog() {
		Button btnCancel;
		Button btnSearch;

		final Dialog searchdialog = new Dialog(InsightsConnectionsActivity.this);
		searchdialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		searchdialog.setContentView(R.layout.dialog_search_connection);
		searchdialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

		btnSearch = (Button) searchdialog.findViewById(R.id.searchDialogbtn_search);
		btnCancel = (Button) searchdialog.findViewById(R.id.searchDialogbtn_cancel);

		Button btnClose = (Button) searchdialog.findViewById(R.id.close_button);
		countrySpinner = (Spinner) searchdialog.findViewById(R.id.searchDialog_Spinner);

		edtName = (EditText) searchdialog.findViewById(R.id.searchDialogname_editText);
		edtEmail = (EditText) searchdialog.findViewById(R.id.searchDialogemail_editText);
		edtCompany = (EditText) searchdialog.findViewById(R.id.searchDialogcompany_editText);

		// One extra slot keeps "Select Country" at index 0, so spinner index i shows country i-1
		// of CommonUtilities.lstCountry.
		String[] countryNames = new String[CommonUtilities.lstCountry.length() + 1];
		countryNames[0] = "Select Country";
		try {
			for (int i = 0; i < CommonUtilities.lstCountry.length(); i++) {
				countryNames[i + 1] = CommonUtilities.lstCountry.getJSONObject(i).getString("name");
			}

			GetCommonSpinnerAdapter countryArrayAdapter = new GetCommonSpinnerAdapter(
					InsightsConnectionsActivity.this, R.layout.layout_card_spinner_item, countryNames);
			countryArrayAdapter.setDropDownViewResource(R.layout.layout_card_spinner_item);
			// If reading a country throws, the adapter is never set and the spinner stays empty.
			countrySpinner.setAdapter(countryArrayAdapter);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		btnSearch.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				try {
					attemptSearch();
					if (isValidate) {
						// Index 0 is the placeholder, so it is sent as an empty country; any other
						// index sends the shown country name.
						if (countrySpinner.getSelectedItemPosition() == 0) {
							countryname = "";
						} else {
							countryname = countrySpinner.getSelectedItem().toString();
						}
						// The dialog is not dismissed, so it is still open when the user comes
						// back from the search results.
						Intent i = new Intent(InsightsConnectionsActivity.this, SearchConnectionsActivity.class);
						i.putExtra("name", edtName.getText().toString());
						i.putExtra("email", edtEmail.getText().toString());
						i.putExtra("company", edtCompany.getText().toString());
						i.putExtra("country", countryname);
						i.putExtra("searchType", 0);
						startActivity(i);
					}
				} catch (Exception e) {

				}

			}
		});

		btnCancel.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				searchdialog.dismiss();
			}
		});
		btnClose.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				searchdialog.dismiss();
			}
		});

		((TextView) searchdialog.findViewById(R.id.txtSerchconnection)).setTypeface(CommonUtilities.GetFont(getAssets(),
				CommonUtilities.font_name));

		((TextView) searchdialog.findViewById(R.id.txtname)).setTypeface(CommonUtilities.GetFont(getAssets(),
				CommonUtilities.font_name));
		edtName.setTypeface(CommonUtilities.GetFont(getAssets(), CommonUtilities.font_name));
		((TextView) searchdialog.findViewById(R.id.txtcompany)).setTypeface(CommonUtilities.GetFont(getAssets(),
				CommonUtilities.font_name));
		edtCompany.setTypeface(CommonUtilities.GetFont(getAssets(), CommonUtilities.font_name));
		((TextView) searchdialog.findViewById(R.id.txtcountry)).setTypeface(CommonUtilities.GetFont(getAssets(),
				CommonUtilities.font_name));
		((TextView) searchdialog.findViewById(R.id.txtemail)).setTypeface(CommonUtilities.GetFont(getAssets(),
				CommonUtilities.font_name));
		edtEmail.setTypeface(CommonUtilities.GetFont(getAssets(), CommonUtilities.font_name));
		btnCancel.setTypeface(CommonUtilities.GetFont(getAssets(), CommonUtilities.font_name));
		btnSearch.setTypeface(CommonUtilities.GetFont(getAssets(), CommonUtilities.font_name));
		searchdialog.show();
	}

	GetQRCodeData mQrCodeData;

	/**
	 * Any request that returns RESULT_OK with data is treated as a QR scan; the request code is
	 * not checked.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == Activity.RESULT_OK) {
			if (data != null) {
				String strData = data.getStringExtra("QRRESULT");
				// For a scan text like "a/b/cards/42" the parts are ["a","b","cards","42"],
				// "cards" is at 2, so position becomes 3 and "42" is the card id.
				String[] url = strData.split("/");
				// the card id follows the "cards" path segment
				int position = 0;
				// Every match overwrites position, so the segment after the last "cards" wins.
				for (int i = 0; i < url.length; i++) {
					if (url[i].equals("cards")) {
						position = i + 1;
					}
				}

				// A "cards" segment at the very end gives position equal to url.length, and no
				// "cards" leaves 0; both show the no-record toast.
				if (position > 0 && position != url.length) {
					if (url[position] != null) {
						if (!CommonUtilities.isNetworkAvailable(getApplicationContext())) {
							CommonUtilities.showToast(getResources().getString(R.string.error_no_internet),
									getApplicationContext());
							return;
						}

						showProgress(true);
						mQrCodeData = new GetQRCodeData();
						// Passes the id segment as params[0]; it must be numeric, otherwise
						// parseInt fails in the background and obj stays null.
						mQrCodeData.execute(url[position]);
					}
				}

				else {
					Toast.makeText(InsightsConnectionsActivity.this, "No Recoed Found", Toast.LENGTH_SHORT).show();
				}
			}
		}
	}

	/**
	 * Looks up a scanned card for the signed-in user and opens the matching search result screen.
	 */
	public class GetQRCodeData extends AsyncTask<String, Void, Boolean> {
		String account_id;
		String card_id;
		JSONObject obj;

		@Override
		protected Boolean doInBackground(String... params) {
			sa = new ServerAccess();
			try {
				obj = sa.GetQrcodeData(Integer.parseInt(userObject.getString("id")), Integer.parseInt(params[0]));
			} catch (Exception e) {

			}
			return false;
		}

		@Override
		protected void onPostExecute(final Boolean success) {
			// Cleared before parsing so the reference is dropped on success and on error alike.
			mQrCodeData = null;
			try {
				int status = Integer.parseInt(obj.getString("Status"));
				if (obj.getString("Status").equals("101")) {
					Toast.makeText(InsightsConnectionsActivity.this.getApplicationContext(),
							getResources().getString(R.string.error_no_network), Toast.LENGTH_LONG).show();
				} else if (status == 1) {
					obj = obj.getJSONObject("msg");
					if (obj.has("connection_data")) {
						JSONArray connectionList = obj.getJSONArray("connection_data");
						// Each entry overwrites account_id and card_id, so after the loop they
						// hold the last entry's values.
						for (int i = 0; i < connectionList.length(); i++) {
							JSONObject dataObject = connectionList.getJSONObject(i);
							account_id = dataObject.getString("account_id");
							card_id = dataObject.getString("card_id");
						}
						// With an empty "connection_data" array card_id stays null, parseInt
						// throws, and the generic error toast is shown instead.
						Intent intent = new Intent(InsightsConnectionsActivity.this, SearchConnectionsActivity.class);
						intent.putExtra("accountId", Integer.parseInt(userObject.getString("id")));
						intent.putExtra("cardId", Integer.parseInt(card_id));
						intent.putExtra("flag", CommonUtilities.QR_CODE);
						startActivity(intent);
					}

				} else {
					Toast.makeText(InsightsConnectionsActivity.this.getApplicationContext(), obj.getString("msg"),
							Toast.LENGTH_LONG).show();
				}
			} catch (Exception e) {
				Toast.makeText(InsightsConnectionsActivity.this.getApplicationContext(),
						getResources().getString(R.string.error_genric), Toast.LENGTH_LONG).show();
			}

			// Hides the loading view that onActivityResult showed before starting this task.
			showProgress(false);
		}

		@Override
		protected void onCancelled() {
			// A cancelled lookup only drops the reference; it does not call showProgress.
			mQrCodeData = null;
		}
	}

	/**
	 * Binds one JSON object per row by index; getItem returns null if an index cannot be read as
	 * an object.
	 */
	class MyListAdapter extends BaseAdapter {
		private Context context;
		private JSONArray dataList;

		public MyListAdapter(Context context, JSONArray items) {
			this.context = context;
			dataList = items;
		}

		@Override
		public int getCount() {
			return dataList.length();
		}

		@Override
		public Object getItem(int position) {
			JSONObject jsonObject = null;
			try {
				jsonObject = dataList.getJSONObject(position);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return jsonObject;

		}

		@Override
		public long getItemId(int position) {
			// Every row reports id 0; callers that need the entry use the position instead.
			return 0;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {

			// Rows are recycled, so every field below is set on each call, including the empty
			// cases, or old values would show through.
			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(R.layout.layout_card_row, null);
			}
			TextView txtUserName = (TextView) convertView.findViewById(R.id.txtUserName);
			TextView txtUserJobType = (TextView) convertView.findViewById(R.id.txtUserEmail);
			TextView txtUserCompany = (TextView) convertView.findViewById(R.id.txtUserNumber);

			ImageView imgUser = (ImageView) convertView.findViewById(R.id.imgUserImage);

			View bottomLine = convertView.findViewById(R.id.bottomLine);
			View space = convertView.findViewById(R.id.bottomSpace);

			txtUserName.setTypeface(CommonUtilities.GetFont(getAssets(), CommonUtilities.font_name));
			txtUserJobType.setTypeface(CommonUtilities.GetFont(getAssets(), CommonUtilities.font_name));
			txtUserCompany.setTypeface(CommonUtilities.GetFont(getAssets(), CommonUtilities.font_name));

			try {
				JSONObject obj = dataList.getJSONObject(position);

				try {
					// JSONObject.getString turns a JSON null into the text "null", which is why
					// that text is treated like an empty value.
					if (obj.getString("name") != null && !obj.getString("name").equals("")
							&& !obj.getString("name").equals("null")) {
						txtUserName.setText(obj.getString("name"));
					} else {
						txtUserName.setText("");
					}
				} catch (Exception ex) {
					ex.printStackTrace();
					txtUserName.setText("");
				}

				try {
					if (obj.getString("job_title") != null && !obj.getString("job_title").equals("")
							&& !obj.getString("job_title").equals("null")) {
						txtUserJobType.setText(obj.getString("job_title"));
					} else {
						txtUserJobType.setText("");
					}
				} catch (Exception ex) {
					ex.printStackTrace();
					txtUserJobType.setText("");
				}

				try {
					if (obj.getString("company") != null && !obj.getString("company").equals("")
							&& !obj.getString("company").equals("null")) {
						txtUserCompany.setText(obj.getString("company"));
					} else {
						txtUserCompany.setText("");
					}
				} catch (Exception ex) {
					ex.printStackTrace();
					txtUserCompany.setText("");
				}

				try {

					// The default no-image path is used when image_data is missing, empty or
					// "null"; either path is appended to the web service base URL.
					String imagePath = CommonUtilities.getDefaultPathForNoImage;
					if (obj.getString("image_data") != null && !obj.getString("image_data").equals("")
							&& !obj.getString("image_data").equals("null")) {
						imagePath = obj.getString("image_data");
					}

					// The placeholder shows while the image loads and the error image on failure;
					// fit() sizes it to the ImageView before the shared rounded transformation.
					Picasso.with(context).load(CommonUtilities.GetWebServiceURL() + imagePath).placeholder(R.drawable.no_image)
							.error(R.drawable.no_image).transform(transformation).fit().into(imgUser);

				} catch (Exception ex) {
					ex.printStackTrace();
				}

			} catch (Exception ex) {
				ex.printStackTrace();
			}

			// Only the final row shows the bottom line and spacer; the else branch hides them on
			// recycled rows that were last before.
			if (position == dataList.length() - 1) {
				bottomLine.setVisibility(View.VISIBLE);
				space.setVisibility(View.VISIBLE);
			} else {
				bottomLine.setVisibility(View.GONE);
				space.setVisibility(View.GONE);
			}
			return convertView;
		}
	}
}
