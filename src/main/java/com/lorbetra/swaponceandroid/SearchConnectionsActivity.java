/*
 * Loads a list of people from the server, shows it as rows, and lets the user open a card or send
 * a connection request. onCreate reads the search inputs from the intent and the stored user
 * detail, then starts GetSerchConnectionTask behind a looping three-icon loading animation. The
 * intent's flag picks the server call. The task's onPostExecute stores the returned array in
 * connectionList and binds it through MyListAdapter. Row taps open CardsDetailActivity or run
 * SendRequestTask, which sets "swap" to "yes" on the shared connectionList entry and rebinds the
 * list.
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
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.makeramen.roundedimageview.RoundedTransformationBuilder;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;
import com.lorbetra.swaponceandroid.utils.AppPreferences;
import com.lorbetra.swaponceandroid.utils.CommonUtilities;
import com.lorbetra.swaponceandroid.webservice.ServerAccess;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * @Description   to manage search connection activity
 */
public class SearchConnectionsActivity extends Activity{

	/**
	 * Search criteria from the intent extras; they are sent only when flag is neither QR_CODE nor
	 * SCAN_BUSINESS_CARD.
	 */
	String name;
	String email;
	String company;
	String countryName;
	/**
	 * Read from the "cardId" extra, defaulting to 0; it is used only by the QR code lookup.
	 */
	int card_id;
	int account_id;
	GetSerchConnectionTask mGetSerchConnectionTask;

	/**
	 * Holds the three loading icons; showProgress cross-fades it against lstData.
	 */
	View viewLoading;
	ListView lstData;
	MyListAdapter adapter ;
	AppPreferences pref;
	/**
	 * The "connection_data" array from the last successful load; the adapter's dataList and
	 * SendRequestTask both refer to this same instance.
	 */
	JSONArray connectionList;
	Transformation transformation;
	ImageView imgLoading1,imgLoading2,imgLoading3;
	/**
	 * Stored user detail as JSON; its "id" goes with every server call and "default_card_id" with
	 * connection requests.
	 */
	JSONObject userObject;
	String scanEmail;

	/**
	 * Forwarded to GetSearchConnectionList; starts at 1 and is overwritten from the intent, which
	 * also defaults to 1.
	 */
	Integer searchType = 1;

	/**
	 * One zoom-in and one zoom-out animation per icon; the handler alternates between the in set
	 * and the out set.
	 */
	Animation loadingAnimationOnFirst, loadingAnimationOnSecond, loadingAnimationOnThird;
	Animation loadingAnimationOffFirst, loadingAnimationOffSecond, loadingAnimationOffThird;
	/**
	 * Created in setLoadinInit on the main thread, so every message it handles runs on the UI
	 * thread.
	 */
	private Handler mLoadingHandler;

	//Source of the search: QR code, search or scanned business card
	int flag;


	/**
	 * Views are looked up before setLoadinInit because it reads viewLoading, and transformation is
	 * built before the task so rows can use it when they bind.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		//Initialize activity layout		
		setContentView(R.layout.activity_search_connections);
		getActionBar().setLogo(R.drawable.arrow_black_back);

		//Initialize views
		lstData = (ListView)findViewById(R.id.lstConnection);
		viewLoading = findViewById(R.id.viewLoading);


		//Initialize action bar
		setUpActionBar();	


		//Initialize 
		pref = new AppPreferences(SearchConnectionsActivity.this);
		// If the stored detail is missing or not valid JSON, an empty object keeps onCreate
		// running; later reads of "id" then throw inside the tasks' catch blocks.
		try{
			userObject = new JSONObject(pref.getUserDetail());}catch(Exception e){ userObject = new JSONObject(); }
		Intent i = getIntent();
		name = i.getStringExtra("name");
		email = i.getStringExtra("email");
		company = i.getStringExtra("company");
		countryName = i.getStringExtra("country");
		// Missing int extras default to 0, except searchType, which defaults to 1.
		account_id = i.getIntExtra("accountId", 0);
		card_id = i.getIntExtra("cardId", 0);
		searchType = i.getIntExtra("searchType", 1);
		flag=i.getIntExtra("flag", 0);
		// Without the "ScanEmail" extra, an empty string is used so GetUserByEmail never gets null
		// from here.
		if (i.hasExtra("ScanEmail")) {
			scanEmail = i.getStringExtra("ScanEmail");
		}else{
			scanEmail = "";
		}

		//Initialize loading layout
		setLoadinInit();		

		//Initialize image view transformer
		transformation = new RoundedTransformationBuilder()
		.borderColor(Color.WHITE)
		.borderWidthDp(0)
		.scaleType(ImageView.ScaleType.FIT_XY)
		.cornerRadiusDp(5)
		.oval(false)
		.build();

		//if network is available then call the web service to fetch data
		if(!CommonUtilities.isNetworkAvailable(getApplicationContext())){
			// With no network nothing is fetched, and the list gets no adapter.
			CommonUtilities.showToast(getResources().getString(R.string.error_no_internet), getApplicationContext());   
		}else{	
			// Hides the list and starts the icon loop before the request; onPostExecute reverses
			// this with showProgress(false).
			showProgress(true);
			// From Honeycomb on, plain execute runs tasks one at a time, so the thread pool
			// executor lets this load run alongside other tasks.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
				new GetSerchConnectionTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			else
				new GetSerchConnectionTask().execute();
		}
	}

	/**
	 *@Description Initiating the loading animation view
	 */
	private void setLoadinInit(){
		//Initialize animation view
		viewRefreshLoading = findViewById(R.id.viewRefreshLoading);

		//Load animation resources
		loadingAnimationOnFirst = AnimationUtils.loadAnimation(SearchConnectionsActivity.this, R.anim.zoom_in_first);
		// Each animation is loaded once here and reused on every cycle.
		loadingAnimationOffFirst = AnimationUtils.loadAnimation(SearchConnectionsActivity.this, R.anim.zoom_out_first);
		loadingAnimationOnSecond = AnimationUtils.loadAnimation(SearchConnectionsActivity.this, R.anim.zoom_in_second);
		loadingAnimationOffSecond = AnimationUtils.loadAnimation(SearchConnectionsActivity.this, R.anim.zoom_out_seconds);
		loadingAnimationOnThird = AnimationUtils.loadAnimation(SearchConnectionsActivity.this, R.anim.zoom_in_third);
		loadingAnimationOffThird = AnimationUtils.loadAnimation(SearchConnectionsActivity.this, R.anim.zomm_out_third);
		// Each message advances a two-phase cycle: at index 0 all three icons zoom in and the
		// index becomes 1; at index 1 they zoom out and the index goes back to 0. One full in-out
		// cycle therefore takes two messages, that is, two animationSpeed intervals.
		mLoadingHandler = new Handler(new Handler.Callback()
		{
			@Override
			public boolean handleMessage(Message msg) {

				if(currentAnimationIndex==0){
					//If current state is first animation state then fade in icons
					imgLoading1.startAnimation(loadingAnimationOnFirst);
					imgLoading2.startAnimation(loadingAnimationOnSecond);
					imgLoading3.startAnimation(loadingAnimationOnThird);

					currentAnimationIndex++;
				}else if(currentAnimationIndex==1){
					//If current state is second animation state then fade out icons
					imgLoading1.startAnimation(loadingAnimationOffFirst);
					imgLoading2.startAnimation(loadingAnimationOffSecond);
					imgLoading3.startAnimation(loadingAnimationOffThird);

					//Set the current state to first animation state
					currentAnimationIndex = 0;

				}
				// Returning true marks the message as handled, so the handler does not process it
				// further.
				return true;
			}
		});

		//Set the container view for animation
		imgLoading1 =  (ImageView)viewLoading.findViewById(R.id.imgLoding1);
		imgLoading2 =  (ImageView)viewLoading.findViewById(R.id.imgLoding2);
		imgLoading3 =  (ImageView)viewLoading.findViewById(R.id.imgLoding3);

	}

	/**
	 * @Description To set the initial animation view and starts the animation
	 */
	private int currentAnimationIndex = 0;
	/**
	 * Self-rescheduling tick. It drops any pending copy of itself so only one stays queued,
	 * schedules the next run after CommonUtilities.animationSpeed, and sends one message to
	 * advance the animation. The loop continues until showAnimation(false) removes it.
	 */
	private Runnable mEvent = new Runnable() {
		public void run() {
			//Remove all the existing callbacks bound to handler	
			mLoadingHandler.removeCallbacks(mEvent);

			//Instantiate new call back
			mLoadingHandler.postDelayed(mEvent, CommonUtilities.animationSpeed);
			Message m=mLoadingHandler.obtainMessage();
			mLoadingHandler.sendMessage(m);					
		}
	};

	/**
	 * @Description To start and stop the animation
	 * @param show true to start the animation else stop the animation
	 */
	private void showAnimation(final boolean show) {

		// Removing before posting means repeated start calls still leave a single loop running
		// instead of stacking extra ticks.
		if (show) {
			try {
				mLoadingHandler.removeCallbacks(mEvent);
			} catch (Exception e) {

			}
			mLoadingHandler.post(mEvent);

		}
		else{
			// Stopping only drops the queued tick; a message already sent still runs, and
			// currentAnimationIndex keeps its value, so the next start resumes from that phase.
			mLoadingHandler.removeCallbacks(mEvent);

		}
	}

	/**
	 * A separate indicator, found in setLoadinInit and used by Refresh instead of the full-screen
	 * cross-fade.
	 */
	View viewRefreshLoading;

	/**
	 * @Description Refreshes the loading progress view visibility, It has animation effect if device is running Android 3.2 or later.
	 * @param show True to show loading progress and False to hide loading progress
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
	private void showRefreshProgress(final boolean show) {
		// On API 13 and later the view is made visible first so a fade-in can be seen, its alpha
		// then fades over the system short animation time, and its final visibility is set when
		// the fade ends; older versions only toggle visibility.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {


			int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);
			viewRefreshLoading.setVisibility(View.VISIBLE);
			viewRefreshLoading.animate().setDuration(shortAnimTime).alpha(show ? 1: 0).setListener(new AnimatorListenerAdapter() {
				@Override
				public void onAnimationEnd(Animator animation) {
					//Set animation visibility
					viewRefreshLoading.setVisibility(show ? View.VISIBLE : View.GONE);
				}
			});


		} else {
			//Going for simple toggle of visibility
			viewRefreshLoading.setVisibility(show ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 *@Description  Shows the progress UI and hides the search connection list.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
	private void showProgress(final boolean show){

		// Both views are made visible while they fade, the loading view to alpha 1 and the list to
		// 0 when showing (the reverse when hiding), and whichever ends hidden is set to GONE in
		// onAnimationEnd.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {

			//Animation effect
			int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);
			viewLoading.setVisibility(View.VISIBLE);

			//Set visibility to loading view
			viewLoading.animate().setDuration(shortAnimTime).alpha(show ? 1: 0).setListener(new AnimatorListenerAdapter() {
				@Override
				public void onAnimationEnd(Animator animation) {
					viewLoading.setVisibility(show ? View.VISIBLE: View.GONE);
				}
			});
			//Set visibility to list data 
			lstData.setVisibility(View.VISIBLE);
			lstData.animate().setDuration(shortAnimTime).alpha(show ? 0 : 1).setListener(new AnimatorListenerAdapter() {
				@Override
				public void onAnimationEnd(Animator animation) {
					lstData.setVisibility(show ? View.GONE : View.VISIBLE);
				}
			});
		} else {
			//Going for simple toggle of visibility
			viewLoading.setVisibility(show ? View.VISIBLE: View.GONE);
			lstData.setVisibility(show ? View.GONE: View.VISIBLE);
		}
		//Calling animation
		showAnimation(show);
	}

	/**
	 * @Description Set Apply Font
	 */
	public void ApplyFont(){

		// Finds the title by id in the activity, so it must run after setUpActionBar has set the
		// custom view.
		TextView lblActionBarTitle = ((TextView)findViewById(R.id.lblActionBarTitle));
		lblActionBarTitle.setTypeface(CommonUtilities.GetFont(getAssets(), CommonUtilities.font_name));
	}

	/**
	 * @Description To set Up Action Bar Name and Logo
	 */
	private void setUpActionBar() {

		//Initialize layout parameters for custom action bar
		ActionBar.LayoutParams params = new ActionBar.LayoutParams(//Center the textview in the ActionBar !
				ActionBar.LayoutParams.WRAP_CONTENT,
				ActionBar.LayoutParams.WRAP_CONTENT,
				Gravity.CENTER);

		//Set custom action bar settings
		getActionBar().setDisplayShowTitleEnabled(false);
		// The built-in title is off, so the custom centered TextView is the only title shown
		// beside the back logo.
		getActionBar().setDisplayUseLogoEnabled(true);
		getActionBar().setDisplayHomeAsUpEnabled(true);	

		//Show custom layout in action bar
		getActionBar().setDisplayShowCustomEnabled(true);	

		//Initialize title text view
		TextView tView = (TextView)getLayoutInflater().inflate(R.layout.layout_action_bar_title, null).findViewById(R.id.lblActionBarTitle);

		//Set title
		tView.setText("Connections");


		//Set the textview as the ActionBar's custom view
		getActionBar().setCustomView(tView, params);

		//Apply the font
		ApplyFont();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// The home (up) item closes the activity; super is still called for every item.
		switch (item.getItemId()) {	
		case android.R.id.home:
			finish();
			break;
		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * @Description Refreshes the task
	 */
	public void Refresh(){
		// Same load as onCreate, but it shows viewRefreshLoading instead of cross-fading the list
		// out.
		if(!CommonUtilities.isNetworkAvailable(getApplicationContext())){
			CommonUtilities.showToast(getResources().getString(R.string.error_no_internet), getApplicationContext());   
		}else{	
			showRefreshProgress(true);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
				new GetSerchConnectionTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			else
				new GetSerchConnectionTask().execute();
		}	 
	}

	/**
	 * @param jarray REMOVE JSON ARRAY 
	 * @return RETURN JSON ARRAY
	 */
	public static JSONArray RemoveJSONArray(JSONArray jarray, int pos){

		// Builds a new array without index pos and leaves the input as it is; for example, [a,b,c]
		// with pos 1 gives [a,c], and a pos outside the range gives a full copy.
		JSONArray Njarray=new JSONArray();
		try {
			for(int i=0; i < jarray.length(); i++) {
				if(i!=pos)
					Njarray.put(jarray.get(i));
			}
		}catch (Exception e) {
			e.printStackTrace();
		}
		return Njarray;
	}

	/**
	 * @Description  Async task to get details of the Connection List 
	 */
	public class GetSerchConnectionTask extends AsyncTask<String, Void, Void> {		
		/**
		 * Server response, set on the background thread and read in onPostExecute; it stays null
		 * if the call throws, which leads to the generic error toast.
		 */
		JSONObject obj;
		@Override
		protected Void doInBackground(String... params) {

			//Getting details from server
			ServerAccess sa = new ServerAccess();
			try {
				// flag picks the call: QR_CODE looks up card_id, SCAN_BUSINESS_CARD looks up
				// scanEmail, and any other value runs the criteria search with searchType.
				if(flag==CommonUtilities.QR_CODE){

					//Get Qr Code Data
					obj = sa.GetQrcodeData(Integer.parseInt(userObject.getString("id")),card_id);

				}else if(flag==CommonUtilities.SCAN_BUSINESS_CARD){
					
					//Get Business Card Detail
					obj = sa.GetUserByEmail(Integer.parseInt(userObject.getString("id")),scanEmail);

				}else{
					//Get Connection detail by search
					obj =  sa.GetSearchConnectionList(Integer.parseInt(userObject.getString("id")),name, countryName, email,company,searchType);
				}
			}catch (Exception e) {}

			// The result travels through the obj field, not through the return value.
			return null;
		}

		@Override
		protected void onPostExecute(final Void success) {

			try {
				// The parse runs before the "101" check, so a Status that is not numeric falls to
				// the generic error toast.
				int status = Integer.parseInt(obj.getString("Status"));

				//Set Connection List into the list layout with images 
				if(obj.getString("Status").equals("101")){
					Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_no_network), Toast.LENGTH_LONG).show();
				}else if(status==1){

					// From here on obj is the inner "msg" object, not the whole response.
					obj = obj.getJSONObject("msg");

					// For a scanned card, any non-empty "email_invite" text is shown to the user
					// as a toast.
					if(flag==CommonUtilities.SCAN_BUSINESS_CARD){
						if(obj.has("email_invite") && obj.getString("email_invite").length() > 0 ){
							Toast.makeText(getApplicationContext(), obj.getString("email_invite"), Toast.LENGTH_LONG).show();
						}
					} 

					if(obj.has("connection_data")){

						connectionList = obj.getJSONArray("connection_data");
						
						// A scanned card that returns an empty "connection_data" and has an
						// "email_invite" key closes the activity; the adapter is still set just
						// below.
						if(connectionList.length()<=0 && flag==CommonUtilities.SCAN_BUSINESS_CARD){
							if(obj.has("email_invite")){
								finish();
							}
						}
						
						adapter =new MyListAdapter(getApplicationContext(), connectionList);
						lstData.setAdapter(adapter);

					}else if(flag==CommonUtilities.SCAN_BUSINESS_CARD){
						if(obj.has("email_invite")){
							finish();
						}
					}

				}else{
					Toast.makeText(getApplicationContext(), obj.getString("msg"), Toast.LENGTH_LONG).show();
				}
			} catch (Exception e) {
				Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_genric), Toast.LENGTH_LONG).show();
			}
			// Runs after every branch, including the catch, so the loading view is hidden on each
			// outcome.
			showProgress(false);
		}

		@Override
		protected void onCancelled() {
			// A cancelled load also restores the list and stops the icon loop.
			showProgress(false);
		}
	}

	//My List Adapter Class
	class MyListAdapter extends BaseAdapter{
		/**
		 * The same JSONArray as connectionList, so edits made to it show up on the next bind.
		 */
		private JSONArray dataList;
		private Context context;

		public MyListAdapter( Context context,JSONArray items){
			this.context=context;
			this.dataList=items;
		}

		@Override
		public int getCount() {
			// Reads the live length of the array, so rows added to or removed from it change the
			// count.
			return dataList.length();
		}

		@Override
		public Object getItem(int position) {
			// Returns null when the entry at position is not a JSON object.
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
			// Every row reports id 0, so the ListView cannot tell rows apart by id.
			return 0;
		}


		@SuppressLint("NewApi")
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {


			//Get a new or recycled view of the layout
			if(convertView==null){
				LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(R.layout.layout_card_row_search, null);
			}

			//Initialize UI views
			TextView txtUserName = (TextView)convertView.findViewById(R.id.txtUserName);
			TextView txtUserEmail= (TextView)convertView.findViewById(R.id.txtUserEmail);
			TextView txtUserNumber = (TextView)convertView.findViewById(R.id.txtUserNumber);
			TextView txtSwap = (TextView)convertView.findViewById(R.id.txtSwap);
			TextView txtViewCard = (TextView)convertView.findViewById(R.id.txtViewCard);
			TextView txtUserLocation = (TextView)convertView.findViewById(R.id.txtUserLocation);

			//Apply font
			txtUserName.setTypeface(CommonUtilities.GetFont(getAssets(), CommonUtilities.font_name));
			txtUserEmail.setTypeface(CommonUtilities.GetFont(getAssets(), CommonUtilities.font_name));
			txtUserNumber.setTypeface(CommonUtilities.GetFont(getAssets(), CommonUtilities.font_name));
			txtSwap.setTypeface(CommonUtilities.GetFont(getAssets(), CommonUtilities.font_name));
			txtViewCard.setTypeface(CommonUtilities.GetFont(getAssets(), CommonUtilities.font_name));
			txtUserLocation.setTypeface(CommonUtilities.GetFont(getAssets(), CommonUtilities.font_name));

			RelativeLayout useRelativeLayout = (RelativeLayout)convertView.findViewById(R.id.rl_UserDetails);
			RelativeLayout addRelativeLayout = (RelativeLayout)convertView.findViewById(R.id.rl_btnAdd);
			ImageView imgIconView = (ImageView)convertView.findViewById(R.id.imgIconView);
			ImageView imgUser = (ImageView)convertView.findViewById(R.id.imgUserImage);
			View bottomLine = convertView.findViewById(R.id.bottomLine);
			View space = convertView.findViewById(R.id.bottomSpace);
			// A missing "name" or "email" key jumps to the outer catch and skips the rest of this
			// row's binding.
			try{
				//Initialize json array
				JSONObject obj = dataList.getJSONObject(position);
				txtUserName.setText(obj.getString("name"));

				txtUserEmail.setText(obj.getString("email"));

				//If name is empty hide the name text view
				if(txtUserName.getText().equals("")){
					txtUserName.setVisibility(View.GONE);
				}else{
					txtUserName.setVisibility(View.VISIBLE);
				}			

				//Get phone Number
				try {
					// The field is first read as a string to skip a missing, empty or "null"
					// value, then read as an array. The first entry whose GetNumberAndCountryCode
					// result has a non-empty second element is shown. For example, with entries x
					// and y, if x's second element is empty, y's number is shown.
					if(obj.getString("phone_number") != null && !obj.getString("phone_number").equals("") &&
							!obj.getString("phone_number").equals("null")){

						JSONArray objData = obj.getJSONArray("phone_number");
						txtUserNumber.setText("");
						for (int i = 0; i < objData.length(); i++) {

							try{
								String [] number = CommonUtilities.GetNumberAndCountryCode(objData.getJSONObject(i).getString("number"),getApplicationContext());

								if (number[1] != null && !number[1].equals("") && !number[1].equals("null")) {
									txtUserNumber.setText(objData.getJSONObject(i).getString("number"));
									break;
								}
							}catch(Exception e){}
						}	
					}else{
						txtUserNumber.setText("");
					}
				} catch (Exception e) {
					e.printStackTrace();txtUserNumber.setText("");
				}

				//Get Approximate Location 
				try {
					// Any failure to read or convert "approx_location" leaves the location text
					// empty.
					String location = CommonUtilities.getApproxLocation(obj.getString("approx_location"));
					txtUserLocation.setText(location);
				} catch (Exception e) {
					e.printStackTrace();txtUserLocation.setText("");
				}

				try {
					//Set visibility according to visibility status
					if(obj.getString("viewable").equals("1")){

						if(txtUserNumber.getText().equals("")){
							txtUserNumber.setVisibility(View.GONE);
						}else{
							txtUserNumber.setVisibility(View.VISIBLE);
						}

						if(txtUserEmail.getText().equals("")){
							txtUserEmail.setVisibility(View.GONE);
						}else{
							txtUserEmail.setVisibility(View.VISIBLE);
						}

						if(txtUserNumber.getText().equals("")){
							txtUserNumber.setVisibility(View.GONE);
						}else{
							txtUserNumber.setVisibility(View.VISIBLE);
						}

						if(txtUserLocation.getText().equals("")){
							txtUserLocation.setVisibility(View.GONE);
						}else{
							txtUserLocation.setVisibility(View.VISIBLE);
						}

					}else{
						txtUserNumber.setVisibility(View.GONE);
						txtUserEmail.setVisibility(View.GONE);
						txtUserNumber.setVisibility(View.GONE);
						txtUserLocation.setVisibility(View.GONE);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

				//Check whether is connection or not ..
				try {
					// Three button states: "is_connection" 1 shows the icon and the view-card
					// label on the swipe_menu background; "swap" "yes" hides the button; anything
					// else shows the swap label on the main background. SendRequestTask sets
					// "swap" to "yes", which hides the button after a successful request.
					if(obj.getInt("is_connection") == 1){
						addRelativeLayout.setBackgroundResource(R.color.swipe_menu_background);
						imgIconView.setVisibility(View.VISIBLE);
						txtSwap.setVisibility(View.GONE);
						txtViewCard.setVisibility(View.VISIBLE);
						addRelativeLayout.setVisibility(View.VISIBLE);
					}else if(obj.getString("swap").equals("yes")){
						addRelativeLayout.setVisibility(View.GONE);
						imgIconView.setVisibility(View.GONE);
						txtSwap.setVisibility(View.GONE);
						txtViewCard.setVisibility(View.GONE);
					}else{
						addRelativeLayout.setVisibility(View.VISIBLE);
						addRelativeLayout.setBackgroundResource(R.color.main_background);
						imgIconView.setVisibility(View.GONE);
						txtViewCard.setVisibility(View.GONE);
						txtSwap.setVisibility(View.VISIBLE);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

				//Set UI Image
				try {

					// Uses the default no-image path unless "image_path" is non-empty and not
					// "null"; both are appended to the web service URL and drawn with the rounded
					// transformation, with no_image as placeholder and error image.
					String imagePath = CommonUtilities.getDefaultPathForNoImage;
					if(obj.getString("image_path")!= null && !obj.getString("image_path").equals("") && !obj.getString("image_path").equals("null")){
						imagePath =obj.getString("image_path");     
					}
					Picasso.with(context)
					.load(CommonUtilities.GetWebServiceURL() + imagePath)
					.placeholder(R.drawable.no_image)
					.error(R.drawable.no_image)
					.transform(transformation)
					.fit()
					.into(imgUser);

				} catch (Exception e) {
					e.printStackTrace();
				}
			}catch (Exception e) {
				e.printStackTrace();
			}

			//Show the bottom line only in the last row
			if(position == (dataList.length() -1)){
				bottomLine.setVisibility(View.VISIBLE);

				space.setVisibility(View.VISIBLE);
			}else{
				bottomLine.setVisibility(View.GONE);
				space.setVisibility(View.GONE);
			}

			// Listeners are reattached on every bind so a recycled row captures its current
			// position; the entry itself is read from dataList at tap time.
			useRelativeLayout.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					try {
						JSONObject dataObject = dataList.getJSONObject(position);
						Intent intent = new Intent(SearchConnectionsActivity.this, CardsDetailActivity.class);
						intent.putExtra("title", "Connections");

						try {
							// A connected entry opens as viewId 1 with CONNECTION_INDEX; any other
							// entry, or one with no readable "is_connection", opens as viewId 2
							// marked IsFromSearch.
							if(dataObject.getInt("is_connection") == 1){
								intent.putExtra("viewId", 1);
								intent.putExtra("index", CommonUtilities.CONNECTION_INDEX);
							}else{
								intent.putExtra("viewId", 2);
								intent.putExtra("IsFromSearch", true);
							}
						} catch (Exception e) {
							intent.putExtra("viewId", 2);
							intent.putExtra("IsFromSearch", true);
						}
						// "account_id" and "card_id" are read as strings and parsed to ints for
						// the detail screen.
						intent.putExtra("accountId", Integer.parseInt(dataObject.getString("account_id")));
						intent.putExtra("cardId", Integer.parseInt(dataObject.getString("card_id")));
						intent.putExtra("id", Integer.parseInt(userObject.getString("id")));
						// userType stays 0 when "represents_id" is missing or not numeric.
						int userType = 0;
						try {
							userType = Integer.parseInt(dataObject.getString("represents_id"));
						} catch (Exception e) {}
						intent.putExtra("userType", userType);
						startActivity(intent);

					} catch (JSONException e) {
						e.printStackTrace();
					}

				}
			});

			//To send connection request
			addRelativeLayout.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Task parameters in this order: the target card id, then the row position as
					// a string.
					String detail[] = new String[2];

					try {
						if(!CommonUtilities.isNetworkAvailable(getApplicationContext())){
							CommonUtilities.showToast(getResources().getString(R.string.error_no_internet), getApplicationContext());   
						}else{
							JSONObject dataObject = dataList.getJSONObject(position);
							String cardId = dataObject.getString("card_id");		
							detail[0] = cardId;
							detail[1] = String.valueOf(position);

							// Only entries with "is_connection" 0 send a request; connected
							// entries open the detail screen the same way as a row tap with viewId
							// 1.
							if(dataObject.getInt("is_connection") == 0){
								new SendRequestTask().execute(detail);
							}else{
								Intent intent = new Intent(SearchConnectionsActivity.this, CardsDetailActivity.class);
								intent.putExtra("title", "Connections");
								intent.putExtra("viewId", 1);
								intent.putExtra("index", CommonUtilities.CONNECTION_INDEX);
								intent.putExtra("accountId", Integer.parseInt(dataObject.getString("account_id")));
								intent.putExtra("cardId", Integer.parseInt(dataObject.getString("card_id")));
								intent.putExtra("id", Integer.parseInt(userObject.getString("id")));
								int userType = 0;
								try {
									userType = Integer.parseInt(dataObject.getString("represents_id"));
								} catch (Exception e) {}
								intent.putExtra("userType", userType);
								startActivity(intent);
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			});

			return convertView;
		}

	}

	/**
	 * @Description  Async task to send connection request.
	 */
	public class SendRequestTask extends AsyncTask<String, Void, Boolean> {

		/**
		 * jsonObject holds the server reply, and position is the row to update once the request
		 * succeeds.
		 */
		JSONObject jsonObject;
		int position;
		ServerAccess sa;

		@Override
		protected Boolean doInBackground(String... params) {

			//Getting the response from server
			sa = new ServerAccess();
			// The position is parsed before the server call so onPostExecute can mark the right
			// row even if the call fails.
			position = Integer.parseInt(params[1]);
			try { 	
				// Sends the current user's id, the target card id, and the user's own default card
				// id.
				jsonObject = sa.SendConnectionRequest(Integer.parseInt(userObject.getString("id")), Integer.valueOf(params[0]),Integer.parseInt(userObject.getString("default_card_id")));
			} catch (Exception e) {}
			// The outcome is read from jsonObject, not from this returned Boolean.
			return false;
		}

		@SuppressLint("NewApi")
		@Override
		protected void onPostExecute(final Boolean success) {

			try {

				// The status is handled the same way as in the load: "101" for no network, 1 for
				// success, otherwise the server's message.
				int status = Integer.parseInt(jsonObject.getString("Status"));
				if(jsonObject.getString("Status").equals("101")){
					Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_no_network), Toast.LENGTH_LONG).show();
				}else if(status==1){
					Toast.makeText(getApplicationContext(), jsonObject.getString("msg"), Toast.LENGTH_LONG).show();
					// Marking the shared entry with "swap" "yes" makes its rebound row hide the
					// request button.
					connectionList.getJSONObject(position).put("swap", "yes");
					adapter = new MyListAdapter(getApplicationContext(), connectionList);
					lstData.setAdapter(adapter);

					adapter.notifyDataSetChanged();

				}else{
					Toast.makeText(getApplicationContext(), jsonObject.getString("msg"), Toast.LENGTH_LONG).show();
				}

			} catch (Exception e) {
				Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_genric), Toast.LENGTH_LONG).show();
			}
			// Cross-fades the list back in and stops the icon loop.
			showProgress(false);
		}

		@Override
		protected void onCancelled() {
		}
	}

}
