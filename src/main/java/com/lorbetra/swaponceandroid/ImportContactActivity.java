/*
 * Loads the device's contacts in a background task, asks the server which of them are already
 * members or connections, and shows them in a searchable list from which members can be sent a
 * connection request and non-members an SMS invitation. Control runs from onCreate through getList
 * to GetContactImportTask, whose onPostExecute builds MyListAdapter over connectionList. The task
 * sets connectionList and mainConnectionList to the same array; the search filter later points
 * connectionList at a filtered array whose entries are the same JSONObjects, so selection flags
 * written through either array show in both. selectedCount tracks how many non-member rows are
 * flagged "is_selected", and the bottom view either selects all of them or hands their numbers to
 * the SMS app. A member's request goes through SendRequestTask, which marks that row with status
 * "3" and rebuilds the list.
 */
package com.lorbetra.swaponceandroid;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.makeramen.roundedimageview.RoundedTransformationBuilder;
import com.squareup.picasso.Transformation;
import com.lorbetra.swaponceandroid.utils.AppPreferences;
import com.lorbetra.swaponceandroid.utils.CommonUtilities;
import com.lorbetra.swaponceandroid.webservice.ServerAccess;

import java.io.InputStream;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ImportContactActivity extends Activity {

	/**
	 * The array the list currently shows: the full list after import, or the filtered array after
	 * a search. Row click handlers and selectAllContact index into it by list position.
	 */
	JSONArray connectionList;
	/**
	 * The full, unfiltered list set by the import task. The filter rebuilds connectionList from
	 * it, and invites are collected from it.
	 */
	JSONArray mainConnectionList;
	/**
	 * Parsed user detail whose "id" and "default_card_id" are sent with server calls. It falls
	 * back to an empty object, so those lookups throw inside the tasks' try blocks instead of
	 * here.
	 */
	JSONObject userObject;
	AppPreferences pref;
	ListView lstData;
	GetContactImportTask mGetContactImportTask;
	MyListAdapter adapter;
	View viewLoading,viewRefreshLoading,inviteView;
	Transformation transformation;
	
	TextView txtInviteAll,txtSelectedNo;
	
	// Loading Animation
	ImageView imgLoading1,imgLoading2,imgLoading3;
	TextView lblLoadingMessage;
	Animation  loadingAnimationOnFirst,loadingAnimationOffFirst, loadingAnimationOnSecond,loadingAnimationOffSecond, loadingAnimationOnThird,loadingAnimationOffThird;
	
	int flag, account_id, card_id;
	/**
	 * Count of non-member rows flagged as selected. It picks the bottom view's label and whether a
	 * tap selects all or sends invites.
	 */
	int selectedCount = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_import_contact);
		
		// Action bar logo 
		getActionBar().setLogo(R.drawable.arrow_black_back);
			
		//init view
		lstData = (ListView)findViewById(R.id.lstConnection);
		viewLoading = findViewById(R.id.viewLoading);
		inviteView = findViewById(R.id.inviteView);
		
		txtInviteAll = (TextView)findViewById(R.id.txtInviteAll);
		txtSelectedNo = (TextView)findViewById(R.id.txtSelectedNo);
		
		// setting up action bar
		setUpActionBar();
		
		pref = new AppPreferences(ImportContactActivity.this);		
		// set user detail
		try {
			userObject = new JSONObject(pref.getUserDetail());
		} catch (Exception e) {
			userObject = new JSONObject();
		}
		
		// Animation for updating process
		setLoadinInit();
		
		// Setting round image builder
		transformation = new RoundedTransformationBuilder()
		.borderColor(Color.WHITE).borderWidthDp(0)
		.scaleType(ScaleType.FIT_XY).cornerRadiusDp(5).oval(false).build();
				
		// One view, two actions: with nothing selected it selects every invitable contact;
		// otherwise it opens the SMS app for the selected ones.
		inviteView.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(selectedCount == 0){
					selectAllContact();
				}else{
					sendInviteForSelectedContact();
				}
			}
		});
		
		// selectedCount is still 0 here, so the bottom view starts as "Invite All" with the count
		// hidden.
		setBottomButtonView();
		
		EditText contactSearch = (EditText) findViewById(R.id.contactSearch);
		contactSearch.addTextChangedListener(new TextWatcher() {
 
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// When user changed the Text
				if (adapter != null) {
					// The adapter exists only after an import that found at least one contact, so
					// typing before then does nothing.
					adapter.filter(s.toString());
				}
			}
 
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		
			}
 
			@Override
			public void afterTextChanged(Editable editable) {
		
			}
		});

			
		// With no network the import never runs. The list stays empty and adapter stays null.
		if(!CommonUtilities.isNetworkAvailable(getApplicationContext())){
			CommonUtilities.showToast(getResources().getString(R.string.error_no_internet), getApplicationContext());
		}else{
			getList();
		}
		
	}
	
	// Method to get contact list to show
	public void getList(){
		// Hides the list and starts the loading animation. GetContactImportTask.onPostExecute or
		// onCancelled reverses this.
		showProgress(true);
		// From Honeycomb on, plain execute runs tasks one at a time on a shared serial thread, so
		// the thread pool lets the import run alongside other tasks.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			new GetContactImportTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);	
		}else{
		    new GetContactImportTask().execute(new String[0]);
		}
	}
	
	// To send invite to the selected contacts
	public void sendInviteForSelectedContact(){
		// Collects numbers as "n1;n2;" with a trailing semicolon. For example, selected numbers
		// 555 and 777 give "555;777;", which becomes the SMS address.
		String selectedContact = "";
		
		// Reads the full list, so selections hidden by a search filter are sent too.
		if(mainConnectionList.length()>0){
			for (int j = 0;  j < mainConnectionList.length(); j++) {
				try {
					// Only status "2" (non-members) can be invited. A row with no "is_selected"
					// key makes getBoolean throw; that row is caught and skipped.
					if(mainConnectionList.getJSONObject(j).getString("is_connection").equals("2")){
						if(mainConnectionList.getJSONObject(j).getBoolean("is_selected")){
							selectedContact +=  mainConnectionList.getJSONObject(j).getString("number") + ";";
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
	        }
			sendInvite(selectedContact);
		}
	}
	
	// To select every contact that can be invited
	public void selectAllContact(){
		
		// Before the contacts have loaded (or when they could not be) there is no adapter and
		// nothing to select.
		if(adapter != null && connectionList.length()>0){
			// Reset before counting so rows that were already selected are not counted twice. For
			// example, 5 visible rows with 3 at status "2" leave selectedCount at 3.
			selectedCount = 0;
			// Walks connectionList, so under an active search only the visible rows get selected.
			// Those objects are shared with mainConnectionList, so the selection survives clearing
			// the search.
			for (int j = 0;  j < connectionList.length(); j++) {
				try {
					if(connectionList.getJSONObject(j).getString("is_connection").equals("2")){
						connectionList.getJSONObject(j).put("is_selected", true);
						selectedCount++;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
	        }
			
			// Redraws the rows with their highlight, then updates the bottom label to the new
			// count.
			adapter.notifyDataSetChanged();
			setBottomButtonView(); 
		}
	}
	
	public void setBottomButtonView(){
		// Clamps a negative count to zero before picking the label.
		if(selectedCount < 0){
			selectedCount = 0;
		}
		
		if(selectedCount == 0){
			txtInviteAll.setText("Invite All");
			txtSelectedNo.setVisibility(View.GONE);
		}else{
			txtInviteAll.setText("Send Invitation");
			txtSelectedNo.setText("(" + selectedCount + " selected)");
			txtSelectedNo.setVisibility(View.VISIBLE);
		}
	}
	
		/** ********************************************* Loading diloag Method ************************************************** */
	
	private int currentAnimationIndex = 0 ;  //current value for animated loded splach screen
	private Handler mLoadingHandler ;  // handler for loding of loading diloag
	/**
	 * Each run removes any pending copy of itself, re-posts itself after
	 * CommonUtilities.animationSpeed ms, and sends one message that drives a single animation
	 * step. It keeps looping until showAnimation(false) removes it.
	 */
	private Runnable mEvent = new Runnable() {   
		   public void run() {
				// Removing first keeps at most one copy queued, so the tick rate cannot stack.
				mLoadingHandler.removeCallbacks(mEvent);
				mLoadingHandler.postDelayed(mEvent, CommonUtilities.animationSpeed);
			    Message message = mLoadingHandler.obtainMessage() ;
			    mLoadingHandler.sendMessage(message);
		    } 
	};
	
	//  Initialize the method for animation of splash
	private void setLoadinInit()
	    {
		 	// init animation resources
		 	viewRefreshLoading = findViewById(R.id.viewRefreshLoading);
	        // Must run before the first showProgress call, because mLoadingHandler and the three
	        // image views are created here. onCreate calls it before getList.
	        loadingAnimationOnFirst = AnimationUtils.loadAnimation(this, R.anim.zoom_in_first);
	        loadingAnimationOffFirst = AnimationUtils.loadAnimation(this, R.anim.zoom_out_first);
	        loadingAnimationOnSecond = AnimationUtils.loadAnimation(this, R.anim.zoom_in_second);
	        loadingAnimationOffSecond = AnimationUtils.loadAnimation(this, R.anim.zoom_out_seconds);
	        loadingAnimationOnThird = AnimationUtils.loadAnimation(this, R.anim.zoom_in_third);
	        loadingAnimationOffThird = AnimationUtils.loadAnimation(this, R.anim.zomm_out_third);
	        // set current loading at zero index
	        mLoadingHandler = new Handler(new Handler.Callback() {
				@Override
				public boolean handleMessage(Message msg) {
					// The index toggles between 0 and 1, so successive ticks alternate zoom-in and
					// zoom-out on all three dots.
					if(currentAnimationIndex== 0){
						imgLoading1.startAnimation(loadingAnimationOnFirst) ;
						imgLoading2.startAnimation(loadingAnimationOnSecond) ;
						imgLoading3.startAnimation(loadingAnimationOnThird) ;
						currentAnimationIndex++ ;
					}else if(currentAnimationIndex == 1){
						imgLoading1.startAnimation(loadingAnimationOffFirst) ;
						imgLoading2.startAnimation(loadingAnimationOffSecond) ;
						imgLoading3.startAnimation(loadingAnimationOffThird) ;
						currentAnimationIndex = 0 ;
					}
					return true;
				}
			});
	        // init loading image view
	        imgLoading1 = (ImageView)viewLoading.findViewById(R.id.imgLoding1) ;
	        imgLoading2 = (ImageView)viewLoading.findViewById(R.id.imgLoding2) ;
	        imgLoading3 = (ImageView)viewLoading.findViewById(R.id.imgLoding3) ;
	        lblLoadingMessage = (TextView)viewLoading.findViewById(R.id.lblLoadingMessage) ;
	        lblLoadingMessage.setText(getString(R.string.text_uploading_contact)) ;
	        lblLoadingMessage.setVisibility(View.VISIBLE) ;
	    }
	
	private void showAnimation(boolean isAnimate){	
			if(isAnimate)
		    {
				try {
					// Clearing any pending tick before posting means repeated starts do not double
					// the speed.
					mLoadingHandler.removeCallbacks(mEvent);
				} catch (Exception e) {
				}
		        mLoadingHandler.post(mEvent);
		    }
		    else
		    {
		        // This removes only the queued runnable. A message it already sent can still run
		        // one more animation step.
		        mLoadingHandler.removeCallbacks(mEvent);
		    }
	}
	
	// This Method is showing the refresh progress view
	@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
	private void showRefreshProgress(final boolean show) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
			int shortAnimTime = getResources().getInteger(
					android.R.integer.config_shortAnimTime);

			// Made visible before fading so a fade-in starts from a shown view. The end listener
			// then settles the final visibility.
			viewRefreshLoading.setVisibility(View.VISIBLE);
			viewRefreshLoading.animate().setDuration(shortAnimTime)
					.alpha(show ? 1 : 0)
					.setListener(new AnimatorListenerAdapter() {
						@Override
						public void onAnimationEnd(Animator animation) {
							viewRefreshLoading.setVisibility(show ? View.VISIBLE
									: View.GONE);
						}
					});

		} else {
			// Before HONEYCOMB_MR2 there is no animation; visibility switches at once.
			viewRefreshLoading.setVisibility(show ? View.VISIBLE : View.GONE);
		}
	}
	
	// This Method is showing the loading view over the contact list
	@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
	private void showProgress(final boolean show) {
		// Cross-fades the loading view and the list in opposite directions, so only one of them
		// ends up visible.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
			int shortAnimTime = getResources().getInteger(
					android.R.integer.config_shortAnimTime);

			viewLoading.setVisibility(View.VISIBLE);
			viewLoading.animate().setDuration(shortAnimTime)
					.alpha(show ? 1 : 0)
					.setListener(new AnimatorListenerAdapter() {
						@Override
						public void onAnimationEnd(Animator animation) {
							viewLoading.setVisibility(show ? View.VISIBLE
									: View.GONE);
						}
					});

			lstData.setVisibility(View.VISIBLE);
			lstData.animate().setDuration(shortAnimTime)
					.alpha(show ? 0 : 1)
					.setListener(new AnimatorListenerAdapter() {
						@Override
						public void onAnimationEnd(Animator animation) {
							lstData.setVisibility(show ? View.GONE
									: View.VISIBLE);
						}
					});

		} else {
			viewLoading.setVisibility(show ? View.VISIBLE : View.GONE);
			lstData.setVisibility(show ? View.GONE : View.VISIBLE);
		}
		
		// Starts or stops the dot animation along with the loading view.
		showAnimation(show);
	}
	
	// Aply font to lable and UI component
	public void ApplyFont() {
		// Looks up the title that setUpActionBar has already placed as the action bar's custom
		// view. It also needs txtInviteAll and txtSelectedNo, which onCreate finds before calling
		// setUpActionBar.
		TextView lblActionBarTitle = (TextView)findViewById(R.id.lblActionBarTitle) ;
		lblActionBarTitle.setTypeface(CommonUtilities.GetFont(getAssets(), CommonUtilities.font_name));
		txtInviteAll.setTypeface(CommonUtilities.GetFont(getAssets(), CommonUtilities.font_name));
		txtSelectedNo.setTypeface(CommonUtilities.GetFont(getAssets(), CommonUtilities.font_name));
	}
	
	// Setting up action bar UI
	private void setUpActionBar() {
		final ActionBar actionBar = getActionBar();
		ActionBar.LayoutParams layoutParams = new ActionBar.LayoutParams(
				ActionBar.LayoutParams.WRAP_CONTENT,
				ActionBar.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setDisplayUseLogoEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);

		actionBar.setDisplayShowCustomEnabled(true);
		LayoutInflater inflater = this
				.getLayoutInflater();
		View customActionBarView = inflater.inflate(
				R.layout.layout_action_bar_title, null);
		TextView title = (TextView) (customActionBarView)
				.findViewById(R.id.lblActionBarTitle);
		title.setText("From Contacts");

		// Only the title TextView from the inflated layout becomes the custom view, centred by
		// layoutParams.
		getActionBar().setCustomView(title, layoutParams);
		
		// Apply font to ui components
		ApplyFont();
	}
	
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			// The home arrow closes this screen.
			case android.R.id.home:
				finish();
				break;
		}

		return super.onOptionsItemSelected(item);
	}

	// Call to refresh details

	public void Refresh(){
		if(!CommonUtilities.isNetworkAvailable(getApplicationContext())){
			CommonUtilities.showToast(getResources().getString(R.string.error_no_internet), getApplicationContext());
		}else{
			// Same import as getList, but shown with the refresh overlay instead of the main
			// loading view.
			showRefreshProgress(true);
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) 
				new GetContactImportTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);	
			else
				new GetContactImportTask().execute(new String[0]);	
		}
	}
	
		
	/**
	 * For each server contact, finds the first local contact with the same first_name and number
	 * and copies its "is_connection" and "connection_card_id" into it. The local objects are
	 * changed in place and the same array is returned. For example, server {first_name "Ann",
	 * number "123", is_connection "0", connection_card_id "42"} turns local Ann/123 into a member
	 * with card 42. A pair missing a key is skipped.
	 */
	private JSONArray updatedConnectionForMyContacts(JSONArray connectionList,JSONArray serverContacts){
		
		for (int i = 0;  i < serverContacts.length(); i++) {
			for(int j=0; j < connectionList.length(); j++){
				try {
					if(
						connectionList.getJSONObject(j).getString("first_name").equals(serverContacts.getJSONObject(i).getString("first_name"))
						&& connectionList.getJSONObject(j).getString("number").equals(serverContacts.getJSONObject(i).getString("number"))
					){
						connectionList.getJSONObject(j).put("is_connection", serverContacts.getJSONObject(i).getString("is_connection"));
						connectionList.getJSONObject(j).put("connection_card_id", serverContacts.getJSONObject(i).getString("connection_card_id"));
						// Stops at the first match, so only the first of several identical local
						// entries gets updated.
						break;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		
		return connectionList;
	}
	
	/**
	 * Returns a new array holding every element except index pos. For example, [a,b,c] with pos 1
	 * gives [a,c]; a pos outside the range gives a copy of all elements.
	 */
	public static JSONArray RemoveJSONArray(JSONArray jarray,int pos)
    {
        JSONArray Njarray=new JSONArray();
        try
        {
            for(int i=0;i<jarray.length();i++)
            {
                if(i!=pos)
                    Njarray.put(jarray.get(i));
            }
        }catch (Exception e){
            e.printStackTrace();
        }

        return Njarray;
    }
	
	// Loads the device contacts and checks them against the server
	public class GetContactImportTask extends AsyncTask<String, Void, Void> {

			
		JSONObject obj;

		@Override
		protected Void doInBackground(String... params) {
			ServerAccess sa = new ServerAccess();
			
			try {
				connectionList = new JSONArray();
				// Replaces the list with the contacts read from the device.
				connectionList = CommonUtilities.getAllContacts(getApplicationContext());
				// The server is asked only when the device has contacts.
				if(connectionList.length()>0){
					obj = sa.CheckMyContacts(Integer.parseInt(userObject.getString("id")), connectionList);
					
					// Statuses are merged only on Status 1. Otherwise contacts keep whatever
					// fields getAllContacts gave them.
					if (obj.has("Status") && obj.getInt("Status") == 1) {
						connectionList = updatedConnectionForMyContacts(connectionList, obj.getJSONArray("contact"));
					}
				}
				
				// The filter reads from this array, so it must point at the same instance shown in
				// the list. A failure earlier in the try block skips this assignment, so the catch
				// makes it too.
				mainConnectionList = connectionList;
			} catch (Exception ex) {
				ex.printStackTrace();
				mainConnectionList = connectionList;
			}
			return null;
		}

		@Override
		protected void onPostExecute(final Void success) {
			try {	
				// Runs on the UI thread after doInBackground has set connectionList.
				if (connectionList.length() > 0) {							                                    
					// store to adapter to show connection list 
                    adapter = new MyListAdapter(getApplicationContext(), connectionList);
					lstData.setAdapter(adapter);
				}else{
					// With no contacts there is nothing to invite, so the bottom view is hidden
					// and no adapter is created.
					inviteView.setVisibility(View.GONE);
					Toast.makeText(getApplicationContext(),getResources().getString(R.string.error_no_contact), Toast.LENGTH_LONG).show();
				}
			}catch(Exception ex){
				Toast.makeText(getApplicationContext(),getResources().getString(R.string.error_genric), Toast.LENGTH_LONG).show();
			}
			
			// The loading view is hidden whether loading succeeded, found nothing or failed.
			showProgress(false);
		}

		@Override
		protected void onCancelled() {
			showProgress(false);
		}
	}
	

	/**
	* Adapter class extends with BaseAdapter to show the contact list
	*/
	class MyListAdapter extends BaseAdapter{
	
		private JSONArray dataList;
		private Context context;
	
		public MyListAdapter(Context context, JSONArray items) {
			this.context = context;
			// Keeps the array reference it is given, so its rows are the same objects that
			// connectionList and mainConnectionList hold.
			dataList = items;
		}
		
		@Override
		public int getCount() {
			return dataList.length();
		}
	
		@Override
		public Object getItem(int position) {
			JSONObject jsonObject = null;
			try{
			     jsonObject = dataList.getJSONObject(position);
			}catch (JSONException e){
		         e.printStackTrace();
			}
			return jsonObject;
			
		}
	
		@Override
		public long getItemId(int position) {
			return 0;
		}
		
		@SuppressLint("NewApi")
		@Override
		public View getView(final int position, View convertView, ViewGroup parent){
			// Rows are recycled, so each field below is set again for every position rather than
			// only when the view is first inflated.
			if(convertView == null)
			{
				LayoutInflater layoutInflator = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = layoutInflator.inflate(R.layout.layout_card_contact, null);
			}
			
			TextView txtUserName = (TextView)convertView.findViewById(R.id.txtUserName);
			TextView txtUserPhoneNo = (TextView)convertView.findViewById(R.id.txtUserPhoneNo);
			TextView txtSelectedText = (TextView)convertView.findViewById(R.id.txtSelectedText);
			Button btnContactAction = (Button)convertView.findViewById(R.id.btnContactAction);
			RelativeLayout mainView = (RelativeLayout) convertView.findViewById(R.id.rl_UserDetails);
			
			// set font to contact view
			txtUserName.setTypeface(CommonUtilities.GetFont(getAssets(), CommonUtilities.font_name));
			txtUserPhoneNo.setTypeface(CommonUtilities.GetFont(getAssets(), CommonUtilities.font_name));
			txtSelectedText.setTypeface(CommonUtilities.GetFont(getAssets(), CommonUtilities.font_name));
			
			ImageView imgUser = (ImageView)convertView.findViewById(R.id.imgUserImage);
			View bottomLine = (View) convertView.findViewById(R.id.bottomLine);
			
			JSONObject obj;
			try {
				obj = dataList.getJSONObject(position);
				
				txtUserName.setText(obj.getString("first_name"));
				txtUserPhoneNo.setText(obj.getString("number"));
				
				String imageURI = obj.getString("image_uri");
				
				//set contact image if have
				try{
					InputStream input;
					
					// The placeholder is set first so a recycled row never keeps the previous
					// contact's photo when this URI is missing or unreadable.
					imgUser.setImageResource(R.drawable.no_image);
					
					Uri myUri = Uri.parse(imageURI);
					// Opening a stream checks that the URI can be read before it is shown; the
					// stream is then closed.
					input = getContentResolver().openInputStream(myUri);
					if (input != null && myUri != null) {
						imgUser.setImageURI(myUri);
					}
					if (input != null) {
						input.close();
					}
				} catch(Exception ex){}
			

				try{
					// Reset to visible because a recycled row may have had its button hidden for
					// status "1" or "3".
					btnContactAction.setVisibility(View.VISIBLE);
					if(obj.getString("is_connection").equals("0")){
						// Contact is member so send request 						
						btnContactAction.setSelected(true);
					}else if(obj.getString("is_connection").equals("1")){
						// Contact is connection so hide button 						
						btnContactAction.setVisibility(View.GONE);
					}else if(obj.getString("is_connection").equals("2")){
						// Contact is not member so send invite						
						btnContactAction.setSelected(false);
					}else if(obj.getString("is_connection").equals("3")){
						// Request already sent so hide button 						
						btnContactAction.setVisibility(View.GONE);
					}else{
						btnContactAction.setSelected(false);
					}
				} catch(Exception ex){					
					btnContactAction.setSelected(false);
				}
										
				
				try{
					// Selected rows get the highlight colour and the "selected" label; unselected
					// rows go back to white.
					if(obj.getBoolean("is_selected")){
						mainView.setBackgroundResource(R.color.contact_selected);
						txtSelectedText.setVisibility(View.VISIBLE);
					}else{
						mainView.setBackgroundResource(android.R.color.white);
						txtSelectedText.setVisibility(View.GONE);
					}
				} catch(Exception ex){
					
				}
				
			} catch (Exception e) {
				e.printStackTrace();	
			}
			
			// Only status "2" rows toggle selection. position indexes connectionList, which filter
			// keeps equal to this adapter's dataList, so filtered positions match.
			mainView.setOnClickListener(new OnClickListener() {
			
				@Override
				public void onClick(View v) {
					try {
						if(connectionList.getJSONObject(position).getString("is_connection").equals("2")){
							if(connectionList.getJSONObject(position).getBoolean("is_selected")){
								connectionList.getJSONObject(position).put("is_selected", false);
								selectedCount--;
							}else{
								connectionList.getJSONObject(position).put("is_selected", true);
								selectedCount++;
							}
							setBottomButtonView();
							adapter.notifyDataSetChanged();
						}	
					} catch (Exception e) {
					} 
				}
			});
			
			// Status "0" sends a connection request using the contact's card id and row position.
			// Any other visible status opens the SMS app for this contact's number alone.
			btnContactAction.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					String [] detail = new String[2];
					
					try {
						if(connectionList.getJSONObject(position).getString("is_connection").equals("0")){
							detail[0] = connectionList.getJSONObject(position).getString("connection_card_id");
							detail[1] = String.valueOf(position);
							// The row position travels as a string so SendRequestTask can update
							// that row when the server replies.
							new SendRequestTask().execute(detail);
						}else{
							sendInvite(connectionList.getJSONObject(position).getString("number"));
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			});
			
							
			bottomLine.setVisibility(View.VISIBLE);					
					
			return convertView;
		}
	
		
		
		public void filter(String charText) {
	    	// Matching is a case-insensitive substring test on first_name using the default
	    	// locale. For example, "an" keeps "Ann" and "Joan".
	    	charText = charText.toLowerCase(Locale.getDefault());
	    	dataList = new JSONArray();
	    	if (charText.length() == 0) {
	    		// An empty query puts back the full list itself, not a copy.
	    		dataList = mainConnectionList;
	        } else {
	        	for (int i=0; i < mainConnectionList.length(); i++) {
	    		    try {
						if (mainConnectionList.getJSONObject(i).getString("first_name").toLowerCase(Locale.getDefault()).contains(charText)) {
							dataList.put(mainConnectionList.getJSONObject(i));
						}
	    		    }catch (JSONException e) {
	    		         e.printStackTrace();
	    		    }
	    		}
	    	} 
	    	// Repoints the activity's list at the filtered array, so click handlers and
	    	// selectAllContact work on what is shown.
	    	connectionList = dataList;
	    	notifyDataSetChanged();
	 	}
	}
	
	/**
	 * Represents an asynchronous task used to rebuild the contact list.
	 */
	public class UpdateListTask extends AsyncTask<String, Void, Boolean> {

		@Override
		protected Boolean doInBackground(String... params) {
			// Does no background work. onPostExecute rebuilds the adapter over the current
			// connectionList and updates the bottom label.
			return true;
		}

		@Override
		protected void onPostExecute(final Boolean success) {
			adapter = new MyListAdapter(getApplicationContext(),connectionList);
			lstData.setAdapter(adapter);
			setBottomButtonView();
		}

		@Override
		protected void onCancelled() {
		}
	}
	
	
	// Sends a connection request for a contact
	public class SendRequestTask extends AsyncTask<String, Void, Boolean> {
			
		JSONObject jsonObject;
		
		int position;
		ServerAccess sa;
		@Override
		protected Boolean doInBackground(String... params) {
			// params[0] is the target's connection_card_id and params[1] is the row position.
			position = Integer.parseInt(params[1]);
			sa = new ServerAccess();
			
			try {
				// send a connection request
				jsonObject = sa.SendConnectionRequest(Integer.parseInt(userObject.getString("id")), Integer.valueOf(params[0]), Integer.parseInt(userObject.getString("default_card_id")));
			}catch(Exception ex){
			} 
			// The result is ignored; onPostExecute reads only jsonObject.
			return false;
		}

		@SuppressLint("NewApi")
		@Override
		protected void onPostExecute(final Boolean success) {
			try {
				showProgress(false);
				
				// get the status code from webservice response
				int status = Integer.parseInt(jsonObject.getString("Status"));
				
				// Status "101" gets its own no-network message instead of the server's "msg".
				if(jsonObject.getString("Status").equals("101")){
					Toast.makeText(getApplicationContext(),getResources().getString(R.string.error_no_network), Toast.LENGTH_LONG).show();
				}else if (status == 1) {
					Toast.makeText(getApplicationContext(),jsonObject.getString("msg"), Toast.LENGTH_LONG).show();
					
					// Status "3" means a request has been sent, so this row's button is hidden
					// when the list is rebuilt.
					connectionList.getJSONObject(position).put("is_connection", "3");
					
					adapter = new MyListAdapter(getApplicationContext(),connectionList);
					lstData.setAdapter(adapter);
					adapter.notifyDataSetChanged();
				}else{
					Toast.makeText(getApplicationContext(), jsonObject.getString("msg"), Toast.LENGTH_LONG).show();
				}
			}catch(Exception ex){
				Toast.makeText(getApplicationContext(),getResources().getString(R.string.error_genric), Toast.LENGTH_LONG).show();	
			}
			
			showProgress(false);
		}

		@Override
		protected void onCancelled() {
		}
	}
	
	// Method to sent invites
	private void sendInvite(String phoneNo){
		// The address may hold several numbers joined by semicolons, as built by
		// sendInviteForSelectedContact. The body is the invite message string resource.
		Intent i = new Intent(Intent.ACTION_VIEW);
		i.putExtra("address", phoneNo);
		i.putExtra("sms_body",getString(R.string.invite_message));
		i.setType("vnd.android-dir/mms-sms");
		startActivity(i);
	}
}
