/*
 * Hosts a sliding side menu and three content frames (main content, map and insights), with the
 * menu fragment placed in menu_frame and one content frame visible at a time according to
 * currentIndex. onCreate picks the starting fragment from the "OpenPageIndex" extra, commits every
 * frame, reads the stored user JSON and starts a common-details fetch. switchContent later changes
 * currentIndex, toggles frame visibility and keeps the title and action-bar items in step through
 * setTopMenu. Server calls for logout, QR lookup and email invite run in inner AsyncTasks that
 * read the user's "id" from userObject and wrap their wait in showProgress, which fades the
 * loading overlay and drives the pulsing images through mLoadingHandler and mEvent. A broadcast
 * receiver, registered only between onResume and onPause, reacts to status pushes by refreshing
 * the menu, cancelling notifications or showing their message.
 */
package com.lorbetra.swaponceandroid;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.jeremyfeinstein.slidingmenu.lib.app.SlidingFragmentActivity;
import com.lorbetra.swaponceandroid.fragment.ConnectionFragment;
import com.lorbetra.swaponceandroid.fragment.MapActivity;
import com.lorbetra.swaponceandroid.fragment.MySwapCardFragment;
import com.lorbetra.swaponceandroid.fragment.NotificationFragment;
import com.lorbetra.swaponceandroid.fragment.SOMenuFragment;
import com.lorbetra.swaponceandroid.utils.AppPreferences;
import com.lorbetra.swaponceandroid.utils.CommonUtilities;
import com.lorbetra.swaponceandroid.utils.GetCommonDetails;
import com.lorbetra.swaponceandroid.utils.GetCommonSpinnerAdapter;
import com.lorbetra.swaponceandroid.utils.QRScannerActivity;
import com.lorbetra.swaponceandroid.webservice.ServerAccess;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The base class supplies the sliding menu: getSlidingMenu, setBehindContentView, showMenu and
 * showContent used throughout.
 */
public class DashboardActivity extends SlidingFragmentActivity {

	private CharSequence mTitle;
	
	private SOMenuFragment mNavigationDrawerFragment;
	
	/**
	 * mContent is the only fragment swapped at runtime (in content_frame); the map, insight and
	 * menu fragments are created once and reused for the activity's life.
	 */
	private Fragment mContent, mMapContent, mSoMenuContent;
	
	public Fragment mInsightContent;
	
	/**
	 * Six animations forming on/off pairs, one pair for each of the three loading images;
	 * mLoadingHandler alternates between the "on" set and the "off" set.
	 */
	Animation loadingAnimationOnFirst, loadingAnimationOffFirst, loadingAnimationOnSecond, loadingAnimationOffSecond, loadingAnimationOnThird, loadingAnimationOffThird;
	
	View viewLoading, viewLoadingBack;

	Menu menuList;
	
	AppPreferences pref;
	
	String userDetail;
	
	JSONObject userObject;
	
	private Handler mLoadingHandler;
	
	GoogleCloudMessaging gcm;
	
	private TextView titleTextView;
	
	/**
	 * Page index used both to index menu_text and to compare against the CommonUtilities *_INDEX
	 * constants; it decides the title, which action-bar items show, where search goes and which
	 * fragment gets cancelled.
	 */
	int currentIndex = 0;
	
	/**
	 * Read from the "index" extra and checked only in onCreateOptionsMenu, where LOGIN_INDEX makes
	 * the sliding menu open on start.
	 */
	int index = 0;
	
	ImageView imgLoading1, imgLoading2, imgLoading3;
	
	/**
	 * Phase of the loading pulse: 0 means the next tick zooms in, 1 means the next tick zooms out.
	 */
	private int currentAnimationIndex = 0;
	
	SlidingMenu sm;
	
	/**
	 * Loading loop tick: it clears any pending copy of itself, reschedules itself after
	 * CommonUtilities.animationSpeed, then sends an empty message so the handler flips the
	 * animation phase. It keeps running until showAnimation(false) removes it.
	 */
	private Runnable mEvent = new Runnable() {
		public void run() {
			mLoadingHandler.removeCallbacks(mEvent);
			mLoadingHandler.postDelayed(mEvent,CommonUtilities.animationSpeed);
			Message msg = mLoadingHandler.obtainMessage();
			mLoadingHandler.sendMessage(msg);
		}
	};
	
	/**
	 * Menu titles from resources; currentIndex is used directly as an array index, so every page
	 * index passed in must be within this array.
	 */
	private String[] menu_text;
	@Override  
	public void onCreate(Bundle savedInstanceState) { 
		super.onCreate(savedInstanceState);		
		// The layout must be set before any findViewById, and setUpActionBar must run before
		// setActionBarTitle because it creates titleTextView.
		setContentView(R.layout.activity_dashboard);
		viewLoading = findViewById(R.id.viewLoading);
		viewLoadingBack = viewLoading.findViewById(R.id.viewLoadingBack);
		getActionBar().setLogo(R.drawable.icon_menu);		
		setUpActionBar();		    
	    // Defaults to 0 when the launching intent carries no "OpenPageIndex".
	    currentIndex = getIntent().getIntExtra("OpenPageIndex", 0);
	    menu_text = getResources().getStringArray(R.array.main_menu_text);	    
	    // With no menu_frame in this layout, the menu is inflated as the behind view and opened by
	    // dragging from the margin; when the layout already contains menu_frame, an empty view
	    // goes behind and sliding is disabled.
	    if(findViewById(R.id.menu_frame) == null) {  
            setBehindContentView(R.layout.menu_frame);  
            getSlidingMenu().setSlidingEnabled(true);
            getSlidingMenu().setTouchModeAbove(SlidingMenu.TOUCHMODE_MARGIN);           
            getActionBar().setDisplayHomeAsUpEnabled(false);
        } else {  
            View v = new View(this);  
            setBehindContentView(v);  
            getSlidingMenu().setSlidingEnabled(false);  
            getSlidingMenu().setTouchModeAbove(SlidingMenu.TOUCHMODE_NONE);  
        }
	    
	    
	    
	    // Fragments are looked up by key from the saved state; onSaveInstanceState stores only the
	    // "mContent" key.
	    if(savedInstanceState != null) {			
			mContent = getFragmentManager().getFragment(savedInstanceState, "mContent");
			mMapContent = getFragmentManager().getFragment(savedInstanceState, "mMapContent");
			mInsightContent = getFragmentManager().getFragment(savedInstanceState, "mInsightContent");
			mSoMenuContent = getFragmentManager().getFragment(savedInstanceState, "mSoMenuContent");
		}		
	    
	    // A fresh start picks the content fragment from currentIndex: NOTIFICATION_INDEX gives
	    // NotificationFragment, CONNECTION_INDEX gives ConnectionFragment, and any other index,
	    // map and insight included, gives MySwapCardFragment.
	    if(mContent == null) {
	    	if(currentIndex == CommonUtilities.NOTIFICATION_INDEX)
	    		mContent = new NotificationFragment();
	    	else if(currentIndex == CommonUtilities.CONNECTION_INDEX)
	    		mContent = new ConnectionFragment();
	    	else
	    		mContent = new MySwapCardFragment();
	    	
	    	setActionBarTitle();	    	
		}
	    
	    if(mMapContent == null) {	    	
	    	mMapContent = new MapActivity();
		}
	    
	    if(mInsightContent == null) {
	    	mInsightContent = new InsightsActivity();
	    }
	    
	    // The menu fragment is given the starting index.
	    if(mSoMenuContent == null)
	    	mSoMenuContent = new SOMenuFragment(currentIndex);
	    
	    
	    // Each frame gets its own replace transaction.
	    getFragmentManager().beginTransaction().replace(R.id.menu_frame, mSoMenuContent).commit();
	    getFragmentManager().beginTransaction().replace(R.id.content_frame, mContent).commit();
	    getFragmentManager().beginTransaction().replace(R.id.map_frame, mMapContent).commit();
	    getFragmentManager().beginTransaction().replace(R.id.insight_frame, mInsightContent).commit();
	    // The content frame is shown at start whatever currentIndex is; the map and insight frames
	    // are shown only through switchContent.
	    findViewById(R.id.content_frame).setVisibility(View.VISIBLE);
	    findViewById(R.id.map_frame).setVisibility(View.GONE);
	    findViewById(R.id.insight_frame).setVisibility(View.GONE);
	    getActionBar().setTitle(menu_text[currentIndex]);
	    sm = getSlidingMenu();
	    // Sliding menu setup: offset and shadow from resources, the behind view scrolls at a
	    // quarter of the content's speed and fades by a quarter, and the menu slides in from the
	    // left.
	    sm.setBehindOffsetRes(R.dimen.slidingmenu_offset);
	    sm.setShadowWidthRes(R.dimen.shadow_width);	  
	    sm.setShadowDrawable(R.drawable.shadow);
	    sm.setBehindScrollScale(0.25f);
	    sm.setFadeDegree(0.25f);
	    sm.setMode(SlidingMenu.LEFT);
	    getActionBar().setDisplayHomeAsUpEnabled(false);
	    getActionBar().setHomeButtonEnabled(true);
	    index = getIntent().getIntExtra("index", 0);
	    // The stored user detail is parsed as JSON. param[1] becomes the user's "id", or "0" when
	    // that detail is not a JSON object with an "id"; param[0] is "ALL".
	    pref = new AppPreferences(getApplicationContext());
	    userDetail = pref.getUserDetail();
	    String param[] = new String[2];
		param[0] = "ALL";		
		try {
			userObject = new JSONObject(userDetail);
			param[1] = userObject.getString("id");			
		}catch (Exception e) {
			param[1] = "0";
		}
		GetCommonDetails commonDetails = new GetCommonDetails(getApplicationContext(), param);
		commonDetails.call();
		// The loading machinery is built last; showProgress needs mLoadingHandler and the image
		// views, so it must not run before this call.
		setLoadinInit();
	}
	
	/**
	 * Needs titleTextView to exist, so it is called only after setUpActionBar has inflated the
	 * title view.
	 */
	public void ApplyFont(){
		titleTextView.setTypeface(CommonUtilities.GetFont(getAssets(), CommonUtilities.font_name));
	}
	
	/**
	 * Shows the given text in the custom title view instead of the ActionBar's own title.
	 */
	private void setActionBarTitle(String title){
		
		titleTextView.setText(title);		
	}
	
	/**
	 * Shows the menu title for currentIndex.
	 */
	private void setActionBarTitle(){
		
		titleTextView.setText(menu_text[currentIndex]);		
	}
	
	/**
	 * Loads the six zoom animations, builds the handler that plays them and finds the three image
	 * views. The handler is created on the calling (UI) thread, so its callback starts the
	 * animations on that thread.
	 */
	private void setLoadinInit() {
		loadingAnimationOnFirst = AnimationUtils.loadAnimation(this, R.anim.zoom_in_first);
		loadingAnimationOffFirst = AnimationUtils.loadAnimation(this, R.anim.zoom_out_first);
		loadingAnimationOnSecond = AnimationUtils.loadAnimation(this, R.anim.zoom_in_second);
		loadingAnimationOffSecond = AnimationUtils.loadAnimation(this, R.anim.zoom_out_seconds);
		loadingAnimationOnThird = AnimationUtils.loadAnimation(this, R.anim.zoom_in_third);
		loadingAnimationOffThird = AnimationUtils.loadAnimation(this, R.anim.zomm_out_third);		
		
		mLoadingHandler = new Handler(new Handler.Callback() {		
			@Override
			public boolean handleMessage(Message msg) {
				
				
				
				// Each message flips the phase: phase 0 zooms all three images in and moves to 1,
				// and phase 1 zooms them out and returns to 0. A full in-and-out cycle therefore
				// takes two ticks of animationSpeed.
				if(currentAnimationIndex == 0)
				{
					imgLoading1.startAnimation(loadingAnimationOnFirst);
					imgLoading2.startAnimation(loadingAnimationOnSecond);
					imgLoading3.startAnimation(loadingAnimationOnThird);
					currentAnimationIndex++;					
				}
				else if(currentAnimationIndex == 1)
				{
					imgLoading1.startAnimation(loadingAnimationOffFirst);
					imgLoading2.startAnimation(loadingAnimationOffSecond);
					imgLoading3.startAnimation(loadingAnimationOffThird);					
					currentAnimationIndex = 0;					
				}
						
				return true;
			}
		});
		
		viewLoadingBack.setVisibility(View.VISIBLE);
		// The backing layer is drawn at 60% opacity so the page stays faintly visible under the
		// loader.
		viewLoadingBack.setAlpha((float) 0.6);
		
		// The images are assigned after the handler exists but before any message can reach it,
		// because messages only start through showAnimation.
		imgLoading1 = (ImageView) viewLoading.findViewById(R.id.imgLoding1);
    	imgLoading2 = (ImageView) viewLoading.findViewById(R.id.imgLoding2);
    	imgLoading3 = (ImageView) viewLoading.findViewById(R.id.imgLoding3);
		
	}
	
	/**
	 * Starting removes any pending tick before posting a new one, so repeated show calls never run
	 * two loops at once. Stopping only removes the pending runnable, so a message already queued
	 * can still flip the phase once more.
	 */
	private void showAnimation(boolean show) {
		
		if(show)
		{
			try {
				mLoadingHandler.removeCallbacks(mEvent);	
			}catch (Exception e) {				
			}
			mLoadingHandler.post(mEvent);
		}
		else
		{
			mLoadingHandler.removeCallbacks(mEvent);
		}
		
	}
	
	/**
	 * Shows or hides the loading overlay together with the pulse animation.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
	private void showProgress(final boolean show) {
        // On API 13 and later the overlay fades to alpha 1 or 0 over the system's short animation
        // time. It is made visible first so a fade-out can be seen, and the listener sets the
        // final visibility once the fade ends. Older versions switch visibility at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);     
            viewLoading.setVisibility(View.VISIBLE);            
            viewLoading.animate().setDuration(shortAnimTime).alpha(show ? 1 : 0).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {                	
                    viewLoading.setVisibility(show ? View.VISIBLE : View.GONE);                   
                }
            });
        } else {
        	viewLoading.setVisibility(show ? View.VISIBLE : View.GONE);
        }

        showAnimation(show);
    }
	
	@Override
	public void onPause(){
		// Unregistering throws if the receiver is not registered, so the exception is swallowed to
		// keep pause from failing.
		super.onPause();
		try{
			unregisterReceiver(recieve);
		}catch (Exception e) {
		}
		
	}
	
	@Override
    public void onResume(){	  
	    // Registered here and removed in onPause, so pushes are handled only while the activity is
	    // in the foreground.
	    registerReceiver(recieve, new IntentFilter(CommonUtilities.broadcastName));
	    super.onResume();
	}
	
	/**
	 * Handles app broadcasts whose "Status" extra says what changed, and ignores them when no user
	 * detail is stored.
	 */
	BroadcastReceiver recieve = new BroadcastReceiver () {
		
		@Override
		public void onReceive (Context context, Intent intent) {
			
			String action = intent.getAction();
			
			if(action.equals(CommonUtilities.broadcastName)) {
				if(!userDetail.equals("") && intent.hasExtra("Status")){
					// INITVALUEUPDATED only reloads the menu list; the other two statuses compare
					// against the page index as text, which also serves as the notification id to
					// cancel.
					if(intent.getStringExtra("Status").equals(CommonUtilities.INITVALUEUPDATED)) {
						((SOMenuFragment) mSoMenuContent).SetlistData();
					}
					else if(intent.getStringExtra("Status").equals(String.valueOf(CommonUtilities.NOTIFICATION_INDEX)))
					{									
						NotificationManager mNotificationManager = (NotificationManager) getApplicationContext().getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
						mNotificationManager.cancel(CommonUtilities.NOTIFICATION_INDEX);
						
						// With "NotifyNow" the message is only toasted; without it a
						// GetCommonDetails call with "N" is started, carrying the status and
						// message.
						if(intent.hasExtra("NotifyNow")) {							
							Toast.makeText(getApplicationContext(), intent.getStringExtra("Message"), Toast.LENGTH_LONG).show();
						}
						else {
							 String param[] = new String[1];
		                     param[0] = "N";
		                     GetCommonDetails commonDetails = new GetCommonDetails (getApplicationContext(), param); 
		                     commonDetails.statusCode = String.valueOf(CommonUtilities.NOTIFICATION_INDEX);
		                     commonDetails.message = intent.getStringExtra("Message");		                     
		                     commonDetails.call();
						}						
					}
					else if(intent.getStringExtra("Status").equals(String.valueOf(CommonUtilities.CONNECTION_INDEX)))
					{
						NotificationManager mNotificationManager = (NotificationManager) getApplicationContext().getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
						mNotificationManager.cancel(CommonUtilities.CONNECTION_INDEX);
						Toast.makeText(getApplicationContext(), intent.getStringExtra("Message"), Toast.LENGTH_LONG).show();
					}
				}
			}
		}
	};
	
	@Override  
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request codes: 1010 is the QR scanner started from showInviteDialog; 1020 and 1040
		// deliver a "MESSAGE" extra for the card and map pages.
		if(resultCode == RESULT_OK) {
			if(requestCode == 1010) { //For managing scan QR code
				if(data != null) {
					String resultText = data.getStringExtra("QRRESULT");		
					// The card id is the path segment after the last "cards" segment. For
					// "a/cards/42", split gives ["a","cards","42"], index becomes 2 and is below
					// the length 3, so "42" is fetched. No "cards" segment leaves index 0, and
					// "cards" as the last segment makes index equal the length; both show the
					// not-found toast.
					String[] urlArray = resultText.split("/");
					int index = 0;
					for (int i=0; i<urlArray.length; i++) {
						if(urlArray[i].equals("cards")){
							index = i+1;
						}
						
					}
					if(index > 0 && index != urlArray.length) {
						if(urlArray[index] != null){
							// The overlay is shown before the lookup starts; GetQRCodeData hides
							// it when it finishes or is cancelled.
							showProgress(true);
							GetQRCodeData mQrCodeData = new GetQRCodeData();
							mQrCodeData.execute(urlArray[index]); 
						}									
					} else {
						Toast.makeText(this,"No Recoed Found", Toast.LENGTH_SHORT).show();				
					}
				}
				
			} else if (requestCode == 1020) {
				// Expects mContent to be a MySwapCardFragment; a "true" message refreshes the
				// cards and the menu's image.
				if(data.hasExtra("MESSAGE") && data.getStringExtra("MESSAGE").equals("true")) {
					((MySwapCardFragment)mContent).RefreshData();
					((SOMenuFragment) mSoMenuContent).SetImage();
				}
			}else if (requestCode == 1040) {
				if(data.hasExtra("MESSAGE")){
					// The map fragment receives the returned code, or -1 when the extra is not an
					// int.
					int statusCode = data.getIntExtra("MESSAGE", -1);
					((MapActivity)mMapContent).showLayout(statusCode);
				}
			}
		} else if(resultCode == RESULT_CANCELED) {
			// A cancelled scan is reported as the camera being unavailable.
			if(requestCode == 1010)
				Toast.makeText(this,"Camera unavailable",Toast.LENGTH_SHORT).show();	
		}
	}
	
	@Override
    public void onBackPressed() {		
         // Back never closes the activity directly; it always goes through the exit confirmation.
         ConfirmExit();
    }
	
	private void setUpActionBar(){
		// Replaces the built-in title with a centred custom TextView beside the logo, then applies
		// the app font to it.
		ActionBar.LayoutParams params = new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
        getActionBar().setDisplayShowTitleEnabled(false);
        getActionBar().setDisplayUseLogoEnabled(true);
        getActionBar().setDisplayHomeAsUpEnabled(true);
        getActionBar().setDisplayShowCustomEnabled(true);
        
        titleTextView = (TextView) getLayoutInflater().inflate(R.layout.layout_action_bar_title, null).findViewById(R.id.lblActionBarTitle);
        getActionBar().setCustomView(titleTextView, params);
        ApplyFont();
	}
	
	/**
	 * Non-cancellable dialog: "Yes" finishes the activity and "No" just closes the dialog.
	 */
	public void ConfirmExit(){
		
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(DashboardActivity.this);
		alertDialogBuilder.setTitle(getString(R.string.app_name));
		alertDialogBuilder.setMessage("Are you sure you want to exit?")
		.setCancelable(false)
		.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				finish();
			}
		})
		.setNegativeButton("No", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});			 
		// show it
		alertDialogBuilder.show();
		
		
	}
	
	/**
	 * Tells the server the user logged out. Whatever the outcome, it then clears the local session
	 * and returns to the splash screen.
	 */
	public class SetUserLogoutTask extends AsyncTask<Void, Void, Void> {
		JSONObject obj;
		
		@Override
	    protected Void doInBackground(Void... params) {		
			ServerAccess sa = new ServerAccess();
	        try {              
	            // Sends the numeric user id and the stored registration id; any failure, including
	            // a missing user id, leaves obj null.
	            String regid = pref.getRegistrationId();
	            obj = sa.SetUserLogout(Integer.parseInt(userObject.getString("id")), regid);	                    	
	        } catch (Exception e) {
	        }
	        return null;
	    }
		
		protected void onPostExecute(final Void success) {
			try{
            	// A null obj or a non-numeric "Status" lands in the catch, so the generic error
            	// shows and the registration id is kept; only a numeric status other than 101
            	// clears it.
            	int status = Integer.parseInt(obj.getString("Status"));
                if (obj.getString("Status").equals("101")){
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_no_network), Toast.LENGTH_LONG).show();                                                
                }else{
                	pref.saveRegistrationId("");            	
                }
            } catch (Exception e) {                	
            	Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_genric), Toast.LENGTH_LONG).show();                	
            }
            // Local logout and the jump to the splash screen run on every path, including errors.
            CommonUtilities.LogoutUser(getApplicationContext());            
            Intent mStatup = new Intent(DashboardActivity.this, com.lorbetra.swaponceandroid.SplashActivity.class);
            startActivity(mStatup);
            finish();                   
            // Still runs after finish(), because finish only schedules the activity's end.
            showProgress(false);			
		}
		
		@Override
	    protected void onCancelled() {		
            showProgress(false);
        }
	}
	
	/**
	 * Refuses to log out without a network. Otherwise it shows the loader, closes the side menu
	 * and starts the logout task.
	 */
	public void Logout() {
		
		if (!CommonUtilities.isNetworkAvailable(getApplicationContext())){
            CommonUtilities.showToast(getResources().getString(R.string.error_no_internet), getApplicationContext());                                
        }
        else{	
        	showProgress(true);
        	sm.showContent();
            mUserLogoutTask = new SetUserLogoutTask();		
    		// From API 11, THREAD_POOL_EXECUTOR lets the task run alongside other AsyncTasks
    		// instead of waiting on the default serial executor.
    		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {																		    			
    			mUserLogoutTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
    		} else {
    			mUserLogoutTask.execute((Void[]) null);
    		}
        }			
	}

	/**
	 * Search dialog widgets, reassigned each time showSearchConnectionDialog builds a dialog;
	 * attemptSearch reads them, so it works only after a dialog has been built.
	 */
	Spinner countrySpinner;
	EditText edtName,edtEmail,edtCompany; 
	SetUserLogoutTask mUserLogoutTask;

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		
		// Opens the side menu on start when the activity was launched with the login index.
		if(index == CommonUtilities.LOGIN_INDEX) {
			sm.showMenu(8);
		}		 
		getMenuInflater().inflate(R.menu.dashboard, menu);
		// setTopMenu dereferences menuList, which is set only here.
		menuList = menu;
		setTopMenu();
		return super.onCreateOptionsMenu(menu);
	}
	
	
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		switch (item.getItemId()) {
		// Search goes to the component of the current page: the connection fragment (search type
		// 0), the map or the insights.
		case R.id.action_search:			
			if(currentIndex == CommonUtilities.CONNECTION_INDEX)
				((ConnectionFragment)mContent).showSearchConnectionDialog(0);
			else if(currentIndex == CommonUtilities.MAP_INDEX) {
				((MapActivity)mMapContent).showSearchConnectionDialog();
			}
			else if(currentIndex == CommonUtilities.INSIGHT_INDEX) {
				((InsightsActivity)mInsightContent).showSearchConnectionDialog();
			}
			break;
		case R.id.action_notification:
			break;
		// The home/logo button opens the sliding menu.
		case android.R.id.home:
			showMenu();
			return super.onOptionsItemSelected(item);			
		default:
			return super.onOptionsItemSelected(item);
		}
		// After a search or notification item, the notification page also reloads its list.
		if(currentIndex == CommonUtilities.NOTIFICATION_INDEX)
			((NotificationFragment)mContent).refreshList();
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Only the current content fragment is saved; the map, insight and menu fragments are
		// rebuilt on restore.
		getFragmentManager().putFragment(outState, "mContent", mContent);	
	}
	
	/**
	 * Stops background work of the page in currentIndex; for the insight page it calls refreshData
	 * instead.
	 */
	public void cancelPreviousRunningTask(){
		if(currentIndex == CommonUtilities.MY_SWAP_CARD_INDEX)
			((MySwapCardFragment)mContent).cancelAllASyncTask();
		else if(currentIndex == CommonUtilities.CONNECTION_INDEX)
			((ConnectionFragment)mContent).cancelAllASyncTask();
		else if(currentIndex == CommonUtilities.INSIGHT_INDEX)
			((InsightsActivity)mInsightContent).refreshData();
		else if(currentIndex == CommonUtilities.NOTIFICATION_INDEX)
			((NotificationFragment)mContent).cancelAllASyncTask();
		else if(currentIndex == CommonUtilities.MAP_INDEX)	    			
			((MapActivity)mMapContent).cancelAllASyncTask();
	}

	/**
	 * Moves to another page. The map and insight pages reuse their own fragments and ignore the
	 * passed fragment, while every other index replaces content_frame with the given fragment and
	 * keeps it in mContent. index must not be null, because it is unboxed into currentIndex.
	 */
	public void switchContent(Fragment fragment, String titleString, Integer index) {
		currentIndex = index;
		if(index.equals(CommonUtilities.MAP_INDEX)) {
			((MapActivity)mMapContent).refreshMap();
			findViewById(R.id.content_frame).setVisibility(View.GONE);
			findViewById(R.id.map_frame).setVisibility(View.VISIBLE);
			findViewById(R.id.insight_frame).setVisibility(View.GONE);
		}
		else if(index.equals(CommonUtilities.INSIGHT_INDEX)) {
			((InsightsActivity)mInsightContent).refreshData();
			findViewById(R.id.content_frame).setVisibility(View.GONE);
			findViewById(R.id.map_frame).setVisibility(View.GONE);
			findViewById(R.id.insight_frame).setVisibility(View.VISIBLE);
		}
		else {
			findViewById(R.id.content_frame).setVisibility(View.VISIBLE);
			findViewById(R.id.map_frame).setVisibility(View.GONE);
			findViewById(R.id.insight_frame).setVisibility(View.GONE);
			mContent = fragment;		    	
		    getFragmentManager().beginTransaction().replace(R.id.content_frame, mContent).commit();
		}
	    
	    
	    Handler h = new Handler();
	    // The side menu closes 50 ms later on the main thread rather than at once.
	    h.postDelayed(new Runnable() {
	        public void run() {	        	
	            getSlidingMenu().showContent();
	        }
	    }, 50);
	    
	    setActionBarTitle(titleString);
	    setTopMenu();
	    getSlidingMenu().setMode(SlidingMenu.LEFT);
	}
	
	/**
	 * Search is visible on the connection, map and insight pages, and the notification item only
	 * on the notification page. An index not listed here leaves both items as they were.
	 */
	public void setTopMenu(){
		if(currentIndex == CommonUtilities.MY_SWAP_CARD_INDEX){
			menuList.findItem(R.id.action_search).setVisible(false);
			menuList.findItem(R.id.action_notification).setVisible(false);
		}else if(currentIndex == CommonUtilities.CONNECTION_INDEX){
			menuList.findItem(R.id.action_search).setVisible(true);
			menuList.findItem(R.id.action_notification).setVisible(false);
		}else if(currentIndex == CommonUtilities.NOTIFICATION_INDEX){
			menuList.findItem(R.id.action_search).setVisible(false);
			menuList.findItem(R.id.action_notification).setVisible(true);
		}else if(currentIndex == CommonUtilities.MAP_INDEX){
			menuList.findItem(R.id.action_search).setVisible(true);
			menuList.findItem(R.id.action_notification).setVisible(false);
		}else if(currentIndex == CommonUtilities.INSIGHT_INDEX){
			menuList.findItem(R.id.action_search).setVisible(true);
			menuList.findItem(R.id.action_notification).setVisible(false);
		}else if(currentIndex == CommonUtilities.SETTINGS_INDEX){
			menuList.findItem(R.id.action_search).setVisible(false);
			menuList.findItem(R.id.action_notification).setVisible(false);
		}else if(currentIndex == CommonUtilities.PEOPLE_INDEX){
			menuList.findItem(R.id.action_search).setVisible(false);
			menuList.findItem(R.id.action_notification).setVisible(false);
		}
		
	}
	
	/**
	 * After 50 ms, closes the side menu and commits the menu fragment into menu_frame again.
	 */
	public void hideMenu() {
		Handler h = new Handler();
	    h.postDelayed(new Runnable() {
	        public void run() {	        	
	            getSlidingMenu().showContent();
	    	    getFragmentManager().beginTransaction().replace(R.id.menu_frame, mSoMenuContent).commit();
	        }
	    }, 50);
	}
	
	/**
	 * Add-contact dialog with five ways to add someone: search, business-card scan, QR scan, email
	 * invite and phone contacts. Most choices dismiss the dialog first.
	 */
	public void showInviteDialog(){
		sm.showContent();
		final Dialog dialog = new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.dialog_create_connections);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		
		Button btnSearch = (Button) dialog.findViewById(R.id.btnSearch);
		Button btnScanBusinessCard = (Button) dialog.findViewById(R.id.btnScanBusinessCard);
		Button btnQRSearch = (Button) dialog.findViewById(R.id.btnQRSearch);
		Button btnClose = (Button) dialog.findViewById(R.id.btnClose);
		Button btnEmailInvite = (Button) dialog.findViewById(R.id.btnEmailInvite);
		Button btnContact = (Button) dialog.findViewById(R.id.btnContact);
		TextView lblDialogAddConnection = (TextView) dialog.findViewById(R.id.lblDialogAddConnection);
		lblDialogAddConnection.setText("Add Contact");
		
		btnSearch.setTypeface(CommonUtilities.GetFont(getAssets(), CommonUtilities.font_name));
		btnScanBusinessCard.setTypeface(CommonUtilities.GetFont(getAssets(), CommonUtilities.font_name));
		btnQRSearch.setTypeface(CommonUtilities.GetFont(getAssets(), CommonUtilities.font_name));
		btnEmailInvite.setTypeface(CommonUtilities.GetFont(getAssets(), CommonUtilities.font_name));
		btnContact.setTypeface(CommonUtilities.GetFont(getAssets(), CommonUtilities.font_name));
		
		btnClose.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		
		btnSearch.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				// Search type 1 marks a search started from this dialog; the connection page
				// passes 0.
				showSearchConnectionDialog(1);
			}
		});
		
		btnScanBusinessCard.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The dialog stays open behind the scanner activity.
				Intent intent = new Intent(DashboardActivity.this, ScanBusinessCardActivity.class);
				startActivity(intent);
			}
		});
		
		btnQRSearch.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				Intent intent = new Intent(DashboardActivity.this, QRScannerActivity.class);
				// The result comes back to onActivityResult under request code 1010.
				startActivityForResult(intent, 1010);
			}
		});
		
		btnEmailInvite.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				showEmailInviteBox();
			}
		});
		
		btnContact.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				Intent i =new Intent(DashboardActivity.this, ImportContactActivity.class);
				startActivity(i);
			}
		});
		
		
		dialog.show();		
	}
	
	/**
	 * Looks up the card id read from a QR code and opens the matching connection search.
	 * doInBackground always returns false; onPostExecute works from obj alone.
	 */
	public class GetQRCodeData extends AsyncTask<String, Void, Boolean> {
		String account_id, card_id;
		JSONObject obj;
        
        @Override
        protected Boolean doInBackground(String... params) {
                ServerAccess sa = new ServerAccess();
                try {                        
                	// params[0] must be a numeric card id; a parse error or failed call leaves obj
                	// null, which onPostExecute reports as a generic error.
                	obj = sa.GetQrcodeData(Integer.parseInt(userObject.getString("id")), Integer.parseInt(params[0]));
                }catch (Exception e) {
				}
                return false;
        }

        protected void onPostExecute(final Boolean success) {   
            try {
            	int status = Integer.parseInt(obj.getString("Status"));
                if (obj.getString("Status").equals("101")){
                	Toast.makeText(getApplicationContext(),  getResources().getString(R.string.error_no_network), Toast.LENGTH_LONG).show();
                	}else{   
                		// Status 1 means "msg" holds an object; any other status means "msg" is
                		// text to show.
                		if(status == 1) {
                			obj = obj.getJSONObject("msg");	
                			if (obj.has("connection_data")){
                				JSONArray connectionList = obj.getJSONArray("connection_data");
                				// Each pass overwrites the ids, so only the last entry is used. An
                				// empty array leaves card_id null, parseInt throws, and the
                				// generic error shows.
                				for(int i=0; i<connectionList.length(); i++){
                					JSONObject dataObject = connectionList.getJSONObject(i);
                					account_id = dataObject.getString("account_id");
                					card_id = dataObject.getString("card_id");			              
                				}
                				Intent intent = new Intent(DashboardActivity.this, SearchConnectionsActivity.class);
                				// The search is opened for the current user's account with the
                				// scanned card id and the QR_CODE flag.
                				intent.putExtra("accountId", Integer.parseInt(userObject.getString("id")));
                				intent.putExtra("cardId", Integer.parseInt(card_id));
                				intent.putExtra("flag", CommonUtilities.QR_CODE);
                				startActivity(intent);
                			}
                		}
                		else {
                			Toast.makeText(getApplicationContext(),  obj.getString("msg"), Toast.LENGTH_LONG).show();
                		}
                }               
            }catch (Exception e) {
            	Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_genric), Toast.LENGTH_LONG).show();
            }
            // Hides the loader on every completed path, including errors and a reply without
            // "connection_data".
            showProgress(false);
        }
        
        @Override
        protected void onCancelled() {
              showProgress(false);
        }
	}
	
	/**
	 * Result of the last attemptSearch, read by the search button right after it runs.
	 */
	boolean isValidate =true;
	/**
	 * Builds the search dialog and sends its fields to SearchConnectionsActivity, passing
	 * searchType through unchanged.
	 */
	public void showSearchConnectionDialog(final Integer searchType) {
		final Dialog searchdialog;
		searchdialog =new Dialog(this);
		searchdialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		searchdialog.setContentView(R.layout.dialog_search_connection);
		searchdialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		searchdialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		
		Button btnSearch = (Button) searchdialog.findViewById(R.id.searchDialogbtn_search);
		Button btnCancel = (Button) searchdialog.findViewById(R.id.searchDialogbtn_cancel);		
		Button btnClose = (Button) searchdialog.findViewById(R.id.close_button);
		countrySpinner = (Spinner) searchdialog.findViewById(R.id.searchDialog_Spinner);
		edtName = (EditText) searchdialog.findViewById(R.id.searchDialogname_editText);
		edtEmail = (EditText) searchdialog.findViewById(R.id.searchDialogemail_editText);
		edtCompany = (EditText) searchdialog.findViewById(R.id.searchDialogcompany_editText);
		
		
		// Position 0 is the "Select Country" placeholder, so spinner position p matches lstCountry
		// entry p-1; three countries give a four-item array.
		String[] countryNames = new String[CommonUtilities.lstCountry.length()+1];
	    countryNames[0] = "Select Country";
	    try {
	    	for(int i=0; i<CommonUtilities.lstCountry.length(); i++){
	    		countryNames[i+1] = CommonUtilities.lstCountry.getJSONObject(i).getString("name");
	    	}
	    	GetCommonSpinnerAdapter countryArrayAdapter = new GetCommonSpinnerAdapter(this, R.layout.layout_card_spinner_item, countryNames);
			countryArrayAdapter.setDropDownViewResource(R.layout.layout_card_spinner_item);
			countrySpinner.setAdapter(countryArrayAdapter);
	    }catch (JSONException e) {
			e.printStackTrace();
		}
	    
		btnSearch.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				try{
					attemptSearch();
					// An unselected country is sent as an empty string. The dialog stays open
					// after the search starts, and any exception is swallowed.
					if(isValidate){
						if(countrySpinner.getSelectedItemPosition() == 0)
							countryname = "";
						else
							countryname = countrySpinner.getSelectedItem().toString();
						Intent i = new Intent(DashboardActivity.this,SearchConnectionsActivity.class);
						i.putExtra("name", edtName.getText().toString());
						i.putExtra("email", edtEmail.getText().toString());
						i.putExtra("company", edtCompany.getText().toString());
						i.putExtra("country", countryname);
						i.putExtra("searchType", searchType);
						startActivity(i);
					}
				}catch (Exception e) {
				}					
			}
		});
		
		btnCancel.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				searchdialog.dismiss();
			}
		});
		
		btnClose.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				searchdialog.dismiss();
			}
		});
		
		TextView lblSerchconnection = (TextView) searchdialog.findViewById(R.id.txtSerchconnection);
		TextView lblname = (TextView) searchdialog.findViewById(R.id.txtname);
		TextView lblcompany = (TextView) searchdialog.findViewById(R.id.txtcompany);
		TextView lblcountry = (TextView) searchdialog.findViewById(R.id.txtcountry);
		TextView lblemail = (TextView) searchdialog.findViewById(R.id.txtemail);
		
		lblSerchconnection.setTypeface(CommonUtilities.GetFont(getAssets(), CommonUtilities.font_name));
		lblname.setTypeface(CommonUtilities.GetFont(getAssets(), CommonUtilities.font_name));
		edtName.setTypeface(CommonUtilities.GetFont(getAssets(), CommonUtilities.font_name));
		
		lblcompany.setTypeface(CommonUtilities.GetFont(getAssets(), CommonUtilities.font_name));
		edtCompany.setTypeface(CommonUtilities.GetFont(getAssets(), CommonUtilities.font_name));
		
		lblcountry.setTypeface(CommonUtilities.GetFont(getAssets(), CommonUtilities.font_name));
		lblemail.setTypeface(CommonUtilities.GetFont(getAssets(), CommonUtilities.font_name));
		
		edtEmail.setTypeface(CommonUtilities.GetFont(getAssets(), CommonUtilities.font_name));
		
		btnCancel.setTypeface(CommonUtilities.GetFont(getAssets(), CommonUtilities.font_name));
		btnSearch.setTypeface(CommonUtilities.GetFont(getAssets(), CommonUtilities.font_name));
		searchdialog.show();
	}
	String countryname;

	/**
	 * Requires at least one of name, company, email or a chosen country; when all four are empty
	 * it shows an alert and sets isValidate false.
	 */
	public void attemptSearch() {
		
		edtName.setError(null);
		edtEmail.setError(null);
		edtCompany.setError(null);
		
		boolean cancel = false;
		// Reset on each call so an earlier failure does not block a later valid search.
		isValidate = true;
		String message = "";
		
		if(TextUtils.isEmpty(edtName.getText().toString()) && TextUtils.isEmpty(edtCompany.getText().toString()) && TextUtils.isEmpty(edtEmail.getText().toString()) && countrySpinner.getSelectedItemPosition() == 0){
			isValidate = false;
			message = getString(R.string.error_select_reqiured_field);
			cancel = true;
		}	
				
		if (cancel) {
			CommonUtilities.AlertDialog(message, DashboardActivity.this);
		}
	}
	
	/**
	 * Email invite dialog; closes the side menu first so the dialog sits over the page.
	 */
	public void showEmailInviteBox(){
		sm.showContent();
		final Dialog dialog = new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.dialog_email_invite);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		
		Button btnSend = (Button) dialog.findViewById(R.id.btnSend);
		Button btnClose = (Button) dialog.findViewById(R.id.btnClose);
		final EditText txtEmailInvite = (EditText) dialog.findViewById(R.id.txtEmailInvite);
		
		TextView lblEInvite = (TextView) dialog.findViewById(R.id.lblEInvite);
		TextView lblEmailInvite = (TextView) dialog.findViewById(R.id.lblEmailInvite);
		 
		lblEInvite.setTypeface(CommonUtilities.GetFont(getAssets(), CommonUtilities.font_name));
		lblEmailInvite.setTypeface(CommonUtilities.GetFont(getAssets(), CommonUtilities.font_name));
		
		
		txtEmailInvite.setTypeface(CommonUtilities.GetFont(getAssets(), CommonUtilities.font_name));
		btnSend.setTypeface(CommonUtilities.GetFont(getAssets(), CommonUtilities.font_name));
		
		
		btnClose.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		
		btnSend.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				boolean cancel = false;
				String message="";
				String mEmail = txtEmailInvite.getText().toString();
				// An empty or badly formed address shows an alert and leaves the dialog open. Only
				// a valid address closes it and starts the send.
				if (TextUtils.isEmpty(mEmail)){
					message = getString(R.string.error_field_required_email);
					cancel = true;
			    }else if (!CommonUtilities.isValidEmailAddress(mEmail)) {
			    	message = getString(R.string.error_invalid_email);
			    	cancel = true;
			    }
				if(cancel) {
                    CommonUtilities.AlertDialog(message, DashboardActivity.this);
				} else {
					dialog.dismiss();
					showProgress(true);
                    // Sends the typed address on the thread pool executor from API 11, as Logout
                    // does.
                    SendEmailInviteTask mSendInviteTask = new SendEmailInviteTask();
                    String param[] = new String[1];
                    param[0] = txtEmailInvite.getText().toString();
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {																		    			
                        mSendInviteTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, param);
            		} else {
            			mSendInviteTask.execute(param);
            		}
				}
			}
		});
		
		
		dialog.show();		
	}
	
	/**
	 * Sends one email invite and shows the server's reply.
	 */
	public class SendEmailInviteTask extends AsyncTask<String, Void, Void> {
		JSONObject obj;
		
		@Override
	    protected Void doInBackground(String... params) {		
			ServerAccess sa = new ServerAccess();
	        try {              	            
	            obj = sa.SendEmailInvite(Integer.parseInt(userObject.getString("id")), params[0]);	                    	
	        } catch (Exception e) {
	        }
	        return null;
	    }
		
		protected void onPostExecute(final Void success) {
			try{
            	// A null obj or non-numeric "Status" goes to the generic error; any numeric status
            	// other than 101 toasts the server's "msg", whether it reports success or failure.
            	int status = Integer.parseInt(obj.getString("Status"));
                if (obj.getString("Status").equals("101")){
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_no_network), Toast.LENGTH_LONG).show();                                                
                }else{                	                           
                    Toast.makeText(getApplicationContext(), obj.getString("msg"), Toast.LENGTH_LONG).show();	
                }
            } catch (Exception e) {                	
            	Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_genric), Toast.LENGTH_LONG).show();                	
            }
            
            // Hides the loader that the send button showed before starting this task.
            showProgress(false);			
		}
		
		@Override
	    protected void onCancelled() {		
            showProgress(false);
        }
	}
}
