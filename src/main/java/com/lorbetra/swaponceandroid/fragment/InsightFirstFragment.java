/*
 * Shows a user's connection insights: a total connection count, a percentage, and a list of new
 * connections, all fetched from the server in one background task. onCreateView builds the views,
 * reads the stored user JSON, registers itself with the InsightsActivity held by the host
 * DashboardActivity, and calls refreshData. The task calls two ServerAccess methods off the main
 * thread. onPostExecute fills the counters, builds MyListAdapter over the returned array and
 * stores that array in connectionList, which the item click handler reads by position to open
 * CardsDetailActivity. showProgress crossfades a loading view against the list and starts or stops
 * a Handler loop that pulses three images.
 */
package com.lorbetra.swaponceandroid.fragment;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.makeramen.roundedimageview.RoundedTransformationBuilder;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;
import com.lorbetra.swaponceandroid.CardsDetailActivity;
import com.lorbetra.swaponceandroid.DashboardActivity;
import com.lorbetra.swaponceandroid.InsightsActivity;
import com.lorbetra.swaponceandroid.R;
import com.lorbetra.swaponceandroid.utils.AppPreferences;
import com.lorbetra.swaponceandroid.utils.CommonUtilities;
import com.lorbetra.swaponceandroid.webservice.ServerAccess;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InsightFirstFragment extends Fragment {

	View mView;
	TextView txtTotalConnectionsCount,txtPersentCount;
	ListView lstData;
	Transformation transformation;
	ImageView imgLoading1,imgLoading2,imgLoading3;
	View viewLoading,viewRefreshLoading;
	TextView lblRefresh;
	Animation loadingAnimationOnFirst,loadingAnimationOffFirst,loadingAnimationOnSecond,loadingAnimationOffSecond;
	Animation loadingAnimationOnThird,loadingAnimationOffThird;
	/**
	 * Phase of the pulse loop, always 0 or 1: 0 means the next message plays the zoom-in set, 1
	 * the zoom-out set.
	 */
	private int currentAnimationIndex = 0;
	private Handler mLoadingHandler;
	/**
	 * Set by refreshData and cleared in onCancelled; cancelAllASyncTask cancels whatever task it
	 * holds.
	 */
	GetTotalConnectionsTask mGetTotalConnectionsTask = null;
	ServerAccess sa;
	MyListAdapter adapter;

	AppPreferences pref;

	JSONObject userObject;
	
	/**
	 * Same array instance the adapter displays, so a list position maps straight to an entry here.
	 */
	JSONArray connectionList;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mView = inflater.inflate(R.layout.layout_insights_first, null);
		InitViews();
		pref = new AppPreferences(getActivity());
		try {
			// The stored user detail is parsed as JSON. If that fails, an empty object is used, so
			// the id lookup in the background task throws, both responses stay null, and each
			// result block falls into its generic error toast.
			userObject = new JSONObject(pref.getUserDetail());
		} catch (Exception e) {
			userObject = new JSONObject();
		}
		// Must run before refreshData, because showProgress uses viewLoading and mLoadingHandler
		// set up here.
		setLoadinInit();
		transformation = new RoundedTransformationBuilder()
        .borderColor(Color.WHITE)
        .borderWidthDp(0)
        .scaleType(ImageView.ScaleType.FIT_XY)
        .cornerRadiusDp(5)
        .oval(false)
        .build();
		
		 // The host must be a DashboardActivity whose mInsightContent is an InsightsActivity, or
		 // the casts throw; the back reference lets that activity reach this fragment.
		 final InsightsActivity activityInstance = ((InsightsActivity)((DashboardActivity)getActivity()).mInsightContent);
		 activityInstance.mInsightFirstFragment = this;
		 
		refreshData();

		
		lstData.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				
				try {
					JSONObject dataObject = connectionList.getJSONObject(position);
					Intent i = new Intent(getActivity(), CardsDetailActivity.class);
					i.putExtra("title", "Connections");
					i.putExtra("viewId", 1);
					// Extras come from the tapped row's JSON; account_id and id arrive as strings
					// and are parsed to int.
					i.putExtra("accountId", Integer.parseInt(dataObject.getString("account_id")));
					i.putExtra("cardId", Integer.parseInt(dataObject.getString("id")));
					i.putExtra("index", CommonUtilities.CONNECTION_INDEX);
					int userType = 0;
					
					try {
						// A missing or non-numeric represents_id falls back to user type 0.
						userType = Integer.parseInt(dataObject.getString("represents_id"));
					} catch (Exception e) {
						userType = 0;
					}
					
					i.putExtra("userType", userType);
					startActivity(i);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
		
		return mView;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Stops the loading loop, which would otherwise go on reposting itself once the view is gone.
		showAnimation(false);
	}

	public void cancelAllASyncTask(){
		try {
			// Any exception, including a null field when no task has been started, is ignored.
			mGetTotalConnectionsTask.cancel(true);
		} catch (Exception e) {
		}
	}
	
	public void refreshData(){
		// Without a network only a toast appears; no progress is shown and the existing list stays
		// as it is.
		if (!CommonUtilities.isNetworkAvailable(getActivity())) {
			CommonUtilities.showToast(getResources().getString(R.string.error_no_internet), getActivity());
		} else {
			showProgress(true);
			mGetTotalConnectionsTask = new GetTotalConnectionsTask();
			// On HONEYCOMB and later the task runs on the thread pool, so it does not wait behind
			// other AsyncTasks queued on the serial executor.
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)mGetTotalConnectionsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			else mGetTotalConnectionsTask.execute();
		}
	}
	
	public void InitViews() {
		lstData = (ListView) mView.findViewById(R.id.lstNewConnection);
		txtTotalConnectionsCount = (TextView) mView.findViewById(R.id.txtCountTotalConnections);
		txtPersentCount = (TextView) mView.findViewById(R.id.txtPersent);
		ApplyFont();
	}

	public void ApplyFont() {
		((TextView) mView.findViewById(R.id.txtCountTotalConnections)).setTypeface(CommonUtilities.GetFont(getActivity().getAssets(), CommonUtilities.font_name));
		((TextView) mView.findViewById(R.id.txtNewConnections)).setTypeface(CommonUtilities.GetFont(getActivity().getAssets(), CommonUtilities.font_name));
		((TextView) mView.findViewById(R.id.txtInsightFirst)).setTypeface(CommonUtilities.GetFont(getActivity().getAssets(), CommonUtilities.font_name));
	}

	/**
	 * Fetches both responses in doInBackground and applies them on the main thread. Each of the
	 * two result blocks has its own try, so a failure in the totals still lets the list load.
	 */
	public class GetTotalConnectionsTask extends AsyncTask<Void, Void, Boolean> {

		JSONObject obj;
		JSONObject newObj;

		@Override
		protected Boolean doInBackground(Void... params) {
			sa = new ServerAccess();
			try {
				// Both requests use the same numeric user id taken from the stored user JSON.
				obj = sa.GetInsightTotalConnections(Integer.parseInt(userObject.getString("id")));
				newObj = sa.GetNewConnectionList(Integer.parseInt(userObject.getString("id")));
				
			} catch (Exception e) {
			}
			return false;
		}

		@Override
		protected void onPostExecute(final Boolean success) {
			// Skips all UI work when the fragment has been detached while the request ran.
			if(isAdded()){
				try {
					int status = Integer.parseInt(obj.getString("Status"));
					// A status of "101" shows the no-network message; any other value goes through
					// the numeric check.
					if(obj.getString("Status").equals("101")){
						Toast.makeText(getActivity().getApplicationContext(),getActivity().getResources().getString(R.string.error_no_network), Toast.LENGTH_LONG).show();
					}else{
						 if(status == 1){
								obj = obj.getJSONObject("msg");
								// getString returns the text "null" for a JSON null, hence the
								// string comparison.
								if(obj.getString("total_connection_count")!=null && !obj.getString("total_connection_count").equals("null")){
									txtTotalConnectionsCount.setText(obj.getString("total_connection_count"));
								}
								if(obj.getString("percentage_connection")!=null && !obj.getString("percentage_connection").equals("null")){
									// The percentage is rounded to a whole number, e.g. "66.6"
									// becomes 67.
									int persent = Math.round(Float.valueOf(obj.getString("percentage_connection")));
									txtPersentCount.setText(String.valueOf(persent));
								}
						}else{
							Toast.makeText(getActivity().getApplicationContext(),obj.getString("msg"), Toast.LENGTH_LONG).show();
						}
					}
				} catch (Exception e) {
					Toast.makeText(getActivity().getApplicationContext(),getResources().getString(R.string.error_genric), Toast.LENGTH_LONG).show();
				}
				
				try {
					int status = Integer.parseInt(newObj.getString("Status"));
					if(status == 1){
						newObj = newObj.getJSONObject("msg");
						// When the list key is missing, the previous adapter and connectionList
						// are kept.
						if (newObj.has("connection_list")) {
							connectionList = newObj.getJSONArray("connection_list");
							adapter = new MyListAdapter(getActivity().getApplicationContext(), connectionList);
							lstData.setAdapter(adapter);
						}
					}else{
						Toast.makeText(getActivity().getApplicationContext(),newObj.getString("msg"), Toast.LENGTH_LONG).show();
					}
					
				} catch (Exception e) {
					Toast.makeText(getActivity().getApplicationContext(),getResources().getString(R.string.error_genric), Toast.LENGTH_LONG).show();
				}
				// Hidden only after both blocks run, so the loading view stays up until the list
				// is set.
				showProgress(false);
			}
		}

		@Override
		protected void onCancelled() {
			mGetTotalConnectionsTask = null;
			// Cancellation reaches here instead of onPostExecute, so the loading view is hidden
			// here too.
			showProgress(false);
		}
	}

	/**
	 * Renders each connection JSON object as a card row holding a name, an email, the first phone
	 * number and a rounded photo.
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
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			LayoutInflater inflater = null;
			// Rows are recycled: a new layout is inflated only when no convertView is passed, and
			// every field is rewritten below so a recycled row does not show old data.
			if (convertView == null) {
				inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(R.layout.layout_card_row, null);
			}
			TextView txtUserName, txtUserEmail, txtUserNumber;
			ImageView imgUser;
			View bottomLine;

			txtUserName = (TextView) convertView.findViewById(R.id.txtUserName);
			txtUserEmail = (TextView) convertView.findViewById(R.id.txtUserEmail);
			txtUserNumber = (TextView) convertView.findViewById(R.id.txtUserNumber);
			imgUser = (ImageView) convertView.findViewById(R.id.imgUserImage);
			bottomLine = (View) convertView.findViewById(R.id.bottomLine);

			txtUserName.setTypeface(CommonUtilities.GetFont(getActivity().getAssets(), CommonUtilities.font_name));
			txtUserEmail.setTypeface(CommonUtilities.GetFont(getActivity().getAssets(), CommonUtilities.font_name));
			txtUserNumber.setTypeface(CommonUtilities.GetFont(getActivity().getAssets(), CommonUtilities.font_name));
			try {
				JSONObject obj = dataList.getJSONObject(position);
				
				txtUserName.setText(obj.getString("name"));
				txtUserEmail.setText(obj.getString("email"));
				try {
					if (obj.getString("phone_number") != null && !obj.getString("phone_number").equals("") && !obj.getString("phone_number").equals("null")) {
						// The phone value is read as an array and only its first entry's number is
						// shown; any parse error blanks the field.
						txtUserNumber.setText(obj.getJSONArray("phone_number").getJSONObject(0).getString("number"));
					}else{
						txtUserNumber.setText("");
					}
				} catch (Exception e) {
					e.printStackTrace();
					txtUserNumber.setText("");
				}
				try {
					// Empty or "null" image data falls back to the default no-image path; either
					// way the path is appended to the web service base URL.
					String imagePath = CommonUtilities.getDefaultPathForNoImage;
					if (obj.getString("image_data") != null && !obj.getString("image_data").equals("") && !obj.getString("image_data").equals("null")) {
						imagePath = obj.getString("image_data");
					}
					// no_image shows while loading and on failure; the image is fitted to the view
					// with the 5dp rounded corners built in onCreateView.
					Picasso.with(context).load(CommonUtilities.GetWebServiceURL() + imagePath).placeholder(R.drawable.no_image).error(R.drawable.no_image).transform(transformation).fit().into(imgUser);
				} catch (Exception e) {
					e.printStackTrace();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			// Only the last row shows the bottom divider, e.g. with 4 rows only position 3.
			if (position == dataList.length() - 1) {
				bottomLine.setVisibility(View.VISIBLE);
			} else {
				bottomLine.setVisibility(View.GONE);
			}

			return convertView;
		}
	}

	
    /**
     * Turns a timestamp into a short relative phrase, returning null for future or non-positive
     * times. Values below 10^12 are taken as seconds and scaled to milliseconds. Example: a diff
     * of 3 hours, 10,800,000 ms, passes the 90-minute test and is below 24 hours, so 10,800,000 /
     * 3,600,000 gives "3 h ago"; a diff of 70 minutes gives "an hour ago".
     */
    public static String getTimeAgo(long time, Context ctx) {
		
        if (time < 1000000000000L) {
            // if timestamp given in seconds, convert to millis
            time *= 1000;
        }

        long now = System.currentTimeMillis();
        
        if (time > now || time <= 0) {
            return null;
        }
      
        final long diff = now - time;
        if (diff < MINUTE_MILLIS) {
            return ("just now");
        } else if (diff < 2 * MINUTE_MILLIS) {
            return ("a minute ago");
        } else if (diff < 50 * MINUTE_MILLIS) {
            return (""+diff / MINUTE_MILLIS + " m ago");
        } else if (diff < 90 * MINUTE_MILLIS) {
            return ("an hour ago");
        } else if (diff < 24 * HOUR_MILLIS) {
            return (""+diff / HOUR_MILLIS + " h ago");
        } else if (diff < 48 * HOUR_MILLIS) {
            return ("yesterday");
        } else {
            return (""+diff / DAY_MILLIS + " d ago");
        }
    }
	/**
	 * Durations in milliseconds used by getTimeAgo; the largest, DAY_MILLIS = 86,400,000, still
	 * fits in an int.
	 */
	private static final int SECOND_MILLIS = 1000;
    private static final int MINUTE_MILLIS = 60 * SECOND_MILLIS;
    private static final int HOUR_MILLIS = 60 * MINUTE_MILLIS;
    private static final int DAY_MILLIS = 24 * HOUR_MILLIS;
    
	private int dp2px(int dp) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
	}
	
	private void setLoadinInit(){
		viewLoading = mView.findViewById(R.id.viewLoading);
		loadingAnimationOnFirst = AnimationUtils.loadAnimation(getActivity(), R.anim.zoom_in_first);
		loadingAnimationOffFirst = AnimationUtils.loadAnimation(getActivity(), R.anim.zoom_out_first);
		loadingAnimationOnSecond = AnimationUtils.loadAnimation(getActivity(), R.anim.zoom_in_second);
		loadingAnimationOffSecond = AnimationUtils.loadAnimation(getActivity(), R.anim.zoom_out_seconds);
		loadingAnimationOnThird = AnimationUtils.loadAnimation(getActivity(), R.anim.zoom_in_third);
		loadingAnimationOffThird = AnimationUtils.loadAnimation(getActivity(), R.anim.zomm_out_third);
		// Created on the thread running onCreateView, the main thread, so the callback can touch
		// views. Each message plays the in or out animation on all three images and flips the
		// phase.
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

		// Looked up after the handler exists; no message is handled before showAnimation(true), so
		// these are set in time.
		imgLoading1 = (ImageView) viewLoading.findViewById(R.id.imgLoding1);
		imgLoading2 = (ImageView) viewLoading.findViewById(R.id.imgLoding2);
		imgLoading3 = (ImageView) viewLoading.findViewById(R.id.imgLoding3);

	}

	/**
	 * Reposts itself every animationSpeed ms and sends one message per tick, so the images
	 * alternate in and out until removeCallbacks stops it.
	 */
	private Runnable mEvent = new Runnable() {
		public void run() {
			// Removing first keeps a single pending copy of this runnable in the queue.
			mLoadingHandler.removeCallbacks(mEvent);
			mLoadingHandler.postDelayed(mEvent, CommonUtilities.animationSpeed);
			Message message = mLoadingHandler.obtainMessage();
			mLoadingHandler.sendMessage(message);
		}
	};

	private void showAnimation(boolean show) {
		if (show) {
			try {
				// Clearing any pending copy before posting keeps repeated show calls from starting
				// a second loop.
				mLoadingHandler.removeCallbacks(mEvent);
			} catch (Exception e) {
			}

			mLoadingHandler.post(mEvent);
		} else {
			mLoadingHandler.removeCallbacks(mEvent);
		}
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
	private void showProgress(final boolean show) {
		if(isAdded()){
			// From HONEYCOMB_MR2 the loading view and the list crossfade over the system short
			// animation time; older versions just swap visibility.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
				int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);
				
				// Both views are made visible first so the fade can be seen; the end listeners
				// then set the final visibility.
				viewLoading.setVisibility(View.VISIBLE);
				viewLoading.animate().setDuration(shortAnimTime).alpha(show ? 1 : 0).setListener(new AnimatorListenerAdapter() {
					@Override
					public void onAnimationEnd(Animator animation) {
						viewLoading.setVisibility(show ? View.VISIBLE : View.GONE);
					}
				});
	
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
	
			// Starts or stops the pulse loop together with the crossfade.
			showAnimation(show);
		}
	}
}
