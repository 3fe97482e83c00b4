/*
 * Loads one HTML content page from the server by its page key name and shows it in a WebView, with
 * a three-image loading animation while the request runs. onCreateView wires the WebView, prepares
 * the animations and, when a network is available, starts GetWebViewContent with the key. The
 * task's onPostExecute parses the JSON reply, joins and cleans the page fragments and loads them
 * into the WebView. The loading view is hidden by the WebView client once the page finishes, or
 * directly when the server reports an error.
 */
package com.lorbetra.swaponceandroid.fragment;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Fragment;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.Toast;

import com.lorbetra.swaponceandroid.R;
import com.lorbetra.swaponceandroid.utils.CommonUtilities;
import com.lorbetra.swaponceandroid.webservice.ServerAccess;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The platform recreates fragments through the no-argument constructor and hands them their
 * arguments again, so the page key name is kept there as well and read back when the view is created.
 */
@SuppressLint("ValidFragment")
public class ContentFragment extends Fragment {

	public ContentFragment(){}
	/**
	 * The page key name is passed as the only argument to GetPageInformation when the view is created.
	 */
	public ContentFragment(String pageKeyName){
		this.pageKeyName=pageKeyName;
		Bundle args = new Bundle();
		args.putString("pageTitle", pageKeyName);
		setArguments(args);
	}
	
	/**
	 * Stays empty unless the one-argument constructor or the arguments bundle supplies a key, and
	 * it is sent to the server as is.
	 */
	String pageKeyName = "";
	
	/**
	 * Set to null by the task itself when it finishes or is cancelled.
	 */
	GetWebViewContent mAuthTask;
	WebView webViewContent;
	
	View viewLoading;
	
	//Animation for loading
	ImageView imgLoading1,imgLoading2,imgLoading3;
	View viewRefreshLoading;
	Animation loadingAnimationOnFirst, loadingAnimationOffFirst;
	Animation loadingAnimationOnSecond, loadingAnimationOffSecond;
	Animation loadingAnimationOnThird, loadingAnimationOffThird;
	
	private Handler mLoadingHandler;
	private int currentAnimationIndex = 0; // 0 = on , 1 = off
	
	ServerAccess sa;
	/**
	 * View Behaviours
	 */
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View mView = inflater.inflate(R.layout.fragment_content, null);
		// A fragment recreated through the no-argument constructor finds its page key name in the arguments.
		if(getArguments() != null)
			pageKeyName = getArguments().getString("pageTitle");
		webViewContent = (WebView) mView.findViewById(R.id.webViewContent);
		viewLoading=mView.findViewById(R.id.viewLoading);
		
		//Add web view client to handle every action by application
		webViewContent.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				// On a successful reply this is the only place the loading view is hidden, since
				// onPostExecute does not hide it on status 1.
				showProgress(false);
			}
		    @Override
		    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		    	Toast.makeText(getActivity().getApplicationContext(), description, Toast.LENGTH_LONG).show();
		    }
		    @Override
		    public boolean shouldOverrideUrlLoading(WebView view, String url){
		        // Every navigation the page tries is handed to the system as an ACTION_VIEW
		        // intent, and returning true stops the WebView from loading it itself.
		        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		        startActivity(i);
		        return true;
		    }
		});
		
		// Must run before showProgress, which reaches mLoadingHandler through showAnimation and
		// would fail on a null handler.
		setLoadinInit();
		// Without a network the loading view is never shown, no task starts and the WebView stays
		// empty.
		if(!CommonUtilities.isNetworkAvailable(getActivity()))
		{
			CommonUtilities.showToast(getResources().getString(R.string.error_no_internet),getActivity());
		}else
		{
			showProgress(true);
			//Get Data from server
			mAuthTask =new GetWebViewContent();
			// The key becomes params[0] in doInBackground.
			mAuthTask.execute(pageKeyName);
		}
		return mView;
	}
	
	/**
	 * Initialisation loading animations
	 */
	
	private void setLoadinInit(){
		loadingAnimationOnFirst = AnimationUtils.loadAnimation(getActivity(), R.anim.zoom_in_first);
		loadingAnimationOffFirst = AnimationUtils.loadAnimation(getActivity(), R.anim.zoom_out_first);
		
		loadingAnimationOnSecond = AnimationUtils.loadAnimation(getActivity(), R.anim.zoom_in_second);
		loadingAnimationOffSecond = AnimationUtils.loadAnimation(getActivity(), R.anim.zoom_out_seconds);
		
		loadingAnimationOnThird = AnimationUtils.loadAnimation(getActivity(), R.anim.zoom_in_third);
		loadingAnimationOffThird = AnimationUtils.loadAnimation(getActivity(), R.anim.zomm_out_third);
		
		//set animation handler to handle view animation
		mLoadingHandler=new Handler(new Handler.Callback() {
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
		// Looking the images up after creating the handler works because the callback only runs
		// once messages are posted later.
		imgLoading1 = (ImageView) viewLoading.findViewById(R.id.imgLoding1);
		imgLoading2 = (ImageView) viewLoading.findViewById(R.id.imgLoding2);
		imgLoading3 = (ImageView) viewLoading.findViewById(R.id.imgLoding3);
	}
	
	private Runnable mEvent =new Runnable() {
		@Override
		public void run() {
			// Removing before reposting keeps at most one pending mEvent, so the loop ticks once
			// every CommonUtilities.animationSpeed milliseconds.
			mLoadingHandler.removeCallbacks(mEvent);
			mLoadingHandler.postDelayed(mEvent, CommonUtilities.animationSpeed);
			Message m = mLoadingHandler.obtainMessage();
			mLoadingHandler.sendMessage(m);
		}
	};
	
	private void showAnimation(boolean show) {
		if (show) {
			try {
				mLoadingHandler.removeCallbacks(mEvent);
			} catch(Exception e) { }
			// Clearing any pending tick first means repeated show calls restart the loop instead
			// of running two in parallel.
			mLoadingHandler.post(mEvent);
		} else {
			mLoadingHandler.removeCallbacks(mEvent);
		}
	}
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
	private void showProgress(final boolean show) {
		// The task can finish after the fragment is detached, and getResources needs an attached
		// fragment.
		if(isAdded()){
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
				int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);
				// Made visible before fading so a fade-in can be seen; the end listener sets GONE
				// only after a fade-out completes.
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
	}
	
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Stops the loading loop, which would otherwise go on reposting itself once the view is gone.
		showAnimation(false);
	}
	
	/**
	 * Load Web view content in background
	 */
	
	public class GetWebViewContent extends AsyncTask<String, Void, Boolean> {
		JSONObject obj;
		String webViewData = "<b>No Data Found</b>" ;
		@Override
		protected Boolean doInBackground(String... params) {
			sa = new ServerAccess();
			obj=sa.GetPageInformation(params[0]);
			return false;
		}
		
		@Override
		protected void onPostExecute(final Boolean success) {
			
			// A detached fragment has no activity for toasts or resources, so the result is
			// dropped.
			if(!isAdded())
				return;
			
			mAuthTask = null;
			
			try {
				// A non-numeric Status, or a null obj from the server call, throws here and lands
				// in the generic error branch.
				int status = Integer.parseInt(obj.getString("Status"));
				// The string "101" is checked first and reports a network error; status 1 carries
				// the page.
				if (obj.getString("Status").equals("101")) {
					Toast.makeText(getActivity().getApplicationContext(), getActivity().getResources().getString(R.string.error_no_network), Toast.LENGTH_LONG).show();
					showProgress(false);
				} else if (status == 1) {
					// The page_data entries are concatenated in order, for example ["<p>A",
					// "B</p>"] gives "<p>AB</p>".
					obj = obj.getJSONObject("msg");
					webViewData = "";
					JSONArray msgArray = obj.getJSONArray("page_data");
					for(int i =0; i<msgArray.length(); i++){
						webViewData += msgArray.get(i).toString();
					}
				} else {
					// The server message is both toasted and loaded into the WebView.
					webViewData = obj.getString("msg");
					Toast.makeText(getActivity().getApplicationContext(), obj.getString("msg"), Toast.LENGTH_LONG).show();
					showProgress(false);
				}
			} catch (Exception e1) {
				// Whatever webViewData held is still loaded: the "No Data Found" markup, or an
				// empty string if page_data was missing after it had been cleared.
				Toast.makeText(getActivity().getApplicationContext(), getResources().getString(R.string.error_genric), Toast.LENGTH_LONG).show();
				showProgress(false);
			}
			
			//Formatting data for propper view in web view
			webViewData = webViewData.toString().replace("<\\", "<");
			webViewData = webViewData.toString().replace("[\"", "");
			webViewData = webViewData.toString().replace("\"]", "");
			webViewData = webViewData.toString().replace("\\r", "");
			webViewData = webViewData.toString().replace("\\n", "");
			
			//Load web view with response data
			webViewContent.loadDataWithBaseURL("", webViewData, "text/html", "UTF-8", "");
		}
		
		@Override
		protected void onCancelled() {
			mAuthTask = null;
			showProgress(false);
		}
	}
	
	
	private class CustomWebViewClient extends WebViewClient{
	    @Override
	    public boolean shouldOverrideUrlLoading(WebView view, String url){
	        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
	        startActivity(i);
	        return true;
	    }
	}

}
