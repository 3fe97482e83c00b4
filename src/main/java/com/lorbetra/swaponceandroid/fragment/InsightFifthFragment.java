/*
 * Shows the signed-in user's most viewed cards as a list, fetched from the server in the
 * background with a three-image loading animation cross-faded against the list. onCreateView finds
 * the views, reads the stored user JSON, registers this fragment with the host's insight screen
 * and calls refreshData. refreshData starts GetViewCardListTask, whose onPostExecute filters the
 * top_view_cards array through remove and getList and hands it to MyListAdapter. The animation
 * loop is driven by mLoadingHandler and mEvent and stopped in onDestroyView.
 */
package com.lorbetra.swaponceandroid.fragment;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.app.Fragment;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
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
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.makeramen.roundedimageview.RoundedImageView;
import com.lorbetra.swaponceandroid.DashboardActivity;
import com.lorbetra.swaponceandroid.InsightsActivity;
import com.lorbetra.swaponceandroid.R;
import com.lorbetra.swaponceandroid.utils.AppPreferences;
import com.lorbetra.swaponceandroid.utils.CommonUtilities;
import com.lorbetra.swaponceandroid.webservice.ServerAccess;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InsightFifthFragment extends Fragment {
	
	View mView;
	AppPreferences pref;
	JSONObject userObject;
	ServerAccess sa;
	
	GetViewCardListTask mGetViewCardListTask;
	InsightFourthFragment.GetConnectionRatioTask mGetConnectionRatioTask;

	ListView  lstData;
	LinearLayout mLinearLayout;
	TextView lblRefresh;
	MyListAdapter adapter;
	/**
	 * Loading view 
	 */
	View viewLoading;
	
	//Animation for loading
	ImageView imgLoading1,imgLoading2,imgLoading3;
	View viewRefreshLoading;
	Animation loadingAnimationOnFirst, loadingAnimationOffFirst;
	Animation loadingAnimationOnSecond, loadingAnimationOffSecond;
	Animation loadingAnimationOnThird, loadingAnimationOffThird;
	
	private Handler mLoadingHandler;
	private int currentAnimationIndex = 0; // 0 = on , 1 = off
	
	

	/**
	 * View Behaviours
	 */
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// InitViews and setLoadinInit both look up views in mView, so the inflation has to come
		// first.
		mView = inflater.inflate(R.layout.layout_insights_fifth, null);
		InitViews();
		pref=new AppPreferences(getActivity());
		try
		{
			// If the stored detail cannot be parsed, an empty object is used; the task then fails
			// to read "id", its reply stays null and the generic error toast is shown.
			userObject = new JSONObject(pref.getUserDetail());
		}catch(Exception es)
		{
			userObject=new JSONObject();
		}
		
		
		setLoadinInit();
		((InsightsActivity)((DashboardActivity)getActivity()).mInsightContent).mInsightFifthFragment = InsightFifthFragment.this; 
		// setLoadinInit has to run before this because showProgress starts the animation loop
		// through mLoadingHandler.
		refreshData();
		return mView;
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Stops the loading loop, which would otherwise go on reposting itself once the view is gone.
		showAnimation(false);
	}

	public void cancelAllASyncTask()
	{
		try
		{
			// Cancelling with interruption leads to onCancelled, which hides the loading view; the
			// catch absorbs calls made before any task exists.
			mGetViewCardListTask.cancel(true);
		}catch(Exception es){}
	}
	/**
	 * Each call shows the loading view, starts a new task and replaces the stored reference.
	 */
	public void refreshData()
	{
		/*============== Calling server function to get the top viewed cards =========================*/
		if(!CommonUtilities.isNetworkAvailable(getActivity()))
		{
			CommonUtilities.showToast(getResources().getString(R.string.error_no_internet),getActivity());
		}else
		{
			showProgress(true);
			mGetViewCardListTask=new GetViewCardListTask();
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				// On API 11 and later execute() runs tasks one after another, so the thread pool
				// lets this request run alongside other running tasks.
				mGetViewCardListTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		    } else {
		    	mGetViewCardListTask.execute();
		    }
		}
		
		
	}
	
	/***************************************************************
	 * Initialize all fields and views
	 */
	
	public void  InitViews()
	{
		lstData = (ListView)mView.findViewById(R.id.lstViewCards);
		mLinearLayout=(LinearLayout)mView.findViewById(R.id.bottomLayout);
		// Needs mView and an attached activity, since the fonts are read from the activity's
		// assets.
		ApplyFont();
	}
	
	public void ApplyFont()
	{
		/***********************************************************
		 * Applying font in view elements 
		 */
		((TextView)mView.findViewById(R.id.txtCardName)).setTypeface(CommonUtilities.GetFont(getActivity().getAssets(),CommonUtilities.font_name));
		((TextView)mView.findViewById(R.id.txtCardType)).setTypeface(CommonUtilities.GetFont(getActivity().getAssets(),CommonUtilities.font_name));
		((TextView)mView.findViewById(R.id.txtCardViews)).setTypeface(CommonUtilities.GetFont(getActivity().getAssets(),CommonUtilities.font_name));
		((TextView)mView.findViewById(R.id.txtInsightFifth)).setTypeface(CommonUtilities.GetFont(getActivity().getAssets(),CommonUtilities.font_name));
		((TextView)mView.findViewById(R.id.txtTopViewCard)).setTypeface(CommonUtilities.GetFont(getActivity().getAssets(),CommonUtilities.font_name));
	}
	
	private void setLoadinInit(){
		viewLoading=mView.findViewById(R.id.viewLoading);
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
				// Each message flips currentAnimationIndex, so the three images alternately zoom
				// in (0 to 1) and zoom out (1 to 0) on successive ticks.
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
				
				// The list fades opposite to the loading view: hidden while loading, shown when
				// loading ends.
				lstData.setVisibility(View.VISIBLE);
				lstData.animate().setDuration(shortAnimTime).alpha(show ? 0 : 1).setListener(new AnimatorListenerAdapter() {
					@Override
					public void onAnimationEnd(Animator animation) {
						lstData.setVisibility(show ? View.GONE : View.VISIBLE);
					}
				});
			} else {
				viewLoading.setVisibility(show ? View.VISIBLE : View.GONE);
				lstData.setVisibility(show ? View.GONE : View.VISIBLE);
			}
			showAnimation(show);
		}
	}
	
	
	/*****************************************************************************
	 * Async task to  get view card list
	 */
	
	public class GetViewCardListTask  extends AsyncTask<Void, Void, Boolean>{

		JSONObject obj;
 
		@Override
		protected Boolean doInBackground(Void... params) {
			sa = new ServerAccess();
			try
			{
				// Any failure, such as a missing or non-numeric "id", leaves obj null and is
				// reported in onPostExecute.
				obj=sa.GetInsightViewCardList(Integer.parseInt(userObject.getString("id")));
			}catch(Exception es){}
			return false;
		}
		@Override
		protected void onPostExecute(final Boolean success) {
			// A detached fragment has no activity for toasts or resources, so the result is
			// dropped.
			if(!isAdded())
				return;
			int status=0;
			try
			{
				
				// A non-numeric Status, or a null obj, throws here and ends in the generic error
				// toast.
				status=Integer.parseInt(obj.getString("Status"));
				// The string "101" is checked first and reports a network error; status 1 carries
				// the card list.
				if(obj.getString("Status").equals("101"))
				{
					Toast.makeText(getActivity().getApplicationContext(), getActivity().getResources().getString(R.string.error_no_network),Toast.LENGTH_LONG).show();	
				}else if(status==1)
				{
					obj=obj.getJSONObject("msg");
					// Without top_view_cards the list keeps whatever adapter it had before.
					if(obj.has("top_view_cards"))
					{
						JSONArray list=obj.getJSONArray("top_view_cards");
						int listCount=list.length();
						
						 // Only cards with a usable name reach the adapter.
						 adapter =new MyListAdapter(getActivity().getApplicationContext(), remove(0, list));
						 lstData.setAdapter(adapter);
					}
					
				}else
				{
					
					// Any other status shows the server's msg text.
					Toast.makeText(getActivity().getApplicationContext(), obj.getString("msg"),Toast.LENGTH_LONG).show();
					
				}
			}catch(Exception e1)
			{
				Toast.makeText(getActivity().getApplicationContext(), getResources().getString(R.string.error_genric),Toast.LENGTH_LONG).show();
			}
			// Runs on every path, including after an exception, so the loading view is always
			// replaced by the list.
			showProgress(false);
		}

		@Override
		protected void onCancelled() {
			showProgress(false);
		}
		
	}	
	
	/**
	 * Builds a new JSONArray holding, in their original order, the objects that getList keeps.
	 */
	public static JSONArray remove(int index, JSONArray from) {
	    List<JSONObject> objs = getList(from);

	    JSONArray jarray = new JSONArray();
	    for (JSONObject obj : objs) {
	        jarray.put(obj);
	    }
	    return jarray;
	}
	
	public static List<JSONObject> getList(JSONArray jarray) {
	    int len = jarray.length();
	    List<JSONObject> result = new ArrayList<JSONObject>(len);
	    for (int i = 0; i < len; i++) {
	        // Walks the array by position and keeps each object whose cardnames is present and is
	        // neither empty nor the text "null". For example, [{cardnames:"A"}, {cardnames:""},
	        // {cnt:2}] gives [{cardnames:"A"}].
	        JSONObject obj = jarray.optJSONObject(i);
	        
	        try
			{
				// A missing cardnames key throws JSONException, which is caught, so that entry is
				// skipped and the loop goes on.
				if(obj.getString("cardnames")!=null && !obj.getString("cardnames").equals("null") && !obj.getString("cardnames").equals(""))
					result.add(obj);
			}catch(JSONException es)
			{
				es.printStackTrace();
			}
	    }
	    return result;
	}
	
	/*****************************************************************************
	 * create adapter to list of top viewed cards on the list view
	 */
	
	class MyListAdapter  extends BaseAdapter
	{
		private JSONArray dataList;
	    private Context context;
	 
	    public MyListAdapter(Context context, JSONArray items) {
	        this.context = context;
	        this.dataList = items;
	    }
	 
		@Override
		public int getCount() {
			// Counts the filtered array handed in by onPostExecute, so every row has a usable card
			// name.
			return dataList.length();
		}
		@Override
		public Object getItem(int position) {
			JSONObject obj=null;
			try
			{
				// An index outside the array yields null after the stack trace is printed.
				obj = dataList.getJSONObject(position);
			}catch(JSONException es)
			{
				es.printStackTrace();
			}
			return obj;
		}

		@Override
		public long getItemId(int position) {return 0;}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	        if(convertView==null)
	        {
	        	// A recycled row is reused as is, so every field below is set again for each
	        	// position.
	        	convertView = mInflater.inflate(R.layout.row_item_insights_viewcard_list, null);
	        }
	        
	      View mBottomView= convertView.findViewById(R.id.insight_rowview_bottomline);
	        ((TextView)convertView.findViewById(R.id.txtRowCardName)).setTypeface(CommonUtilities.GetFont(getActivity().getAssets(),CommonUtilities.font_name));
	        ((TextView)convertView.findViewById(R.id.txtRowCardViews)).setTypeface(CommonUtilities.GetFont(getActivity().getAssets(),CommonUtilities.font_name));
	        TextView txtCardName=(TextView)convertView.findViewById(R.id.txtRowCardName);
			TextView txtViewsCount=(TextView)convertView.findViewById(R.id.txtRowCardViews);
			RoundedImageView roundImg = (RoundedImageView)convertView.findViewById(R.id.imgRound);
			// Sets a default fill first, so a row whose represents_id cannot be read keeps this
			// colour instead of a recycled one.
			roundImg.setImageDrawable(new ColorDrawable(getResources().getColor(R.color.female_img_color)));
			try
			{
				JSONObject obj=dataList.getJSONObject(position);
				
				if(obj.getString("cardnames")!=null && !obj.getString("cardnames").equals("null") && !obj.getString("cardnames").equals(""))
					txtCardName.setText(obj.getString("cardnames"));
				else
					txtCardName.setText("");
				
				// Empty or "null" counts show as blank text.
				if(obj.getString("cnt")!=null && !obj.getString("cnt").equals("null") && !obj.getString("cnt").equals(""))
					txtViewsCount.setText((obj.getString("cnt")));
				else
					txtViewsCount.setText("");
				
				// A represents_id of "1" gets the individual colour; any other value gets the
				// business colour.
				if(obj.getString("represents_id").equals("1"))
				{
					roundImg.setImageResource(R.color.individual_img_color);
				}else
				{
					roundImg.setImageResource(R.color.business_img_color);
				}
					
				
				
			}catch(Exception es)
			{
				es.printStackTrace();
			}
			return convertView;
		}
		
	}
	
	
	
}
