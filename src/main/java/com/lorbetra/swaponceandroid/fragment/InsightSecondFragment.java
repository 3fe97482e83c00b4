/*
 * Fetches the signed-in user's top insight locations from the server and shows them in a list,
 * with a pulsing three-dot loader while the request runs. onCreateView builds the views and the
 * loader, then calls refreshData, which starts GetTopLocationsTask. The task's background step
 * stores the server reply in the shared obj field, and onPostExecute reads it on the main thread.
 * It filters the location array through remove and getList, then binds it with MyListAdapter.
 * showProgress cross-fades the loader against the list and starts or stops the Handler loop that
 * alternates the zoom animations.
 */
package com.lorbetra.swaponceandroid.fragment;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.app.Fragment;
import android.content.Context;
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
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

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

public class InsightSecondFragment extends Fragment {

	View mView;
	JSONObject userObject;
	AppPreferences pref;
	TextView txtTopLocations;
	TextView lblRefresh;
	/**
	 * Holds the latest request so cancelAllASyncTask can stop it; it is null until refreshData
	 * starts a task and again after a cancel.
	 */
	GetTopLocationsTask mGetTopLocationsTask;
	ServerAccess sa;
	/**
	 * Written by the background thread and read afterwards in onPostExecute, so it carries the
	 * server reply between the two threads.
	 */
	JSONObject obj;
	ListView lstData;
	View viewRefreshLoading;
	private Handler mLoadingHandler;
	View viewLoading;
	/**
	 * Selects the next loader step: 0 plays the zoom-in set and 1 plays the zoom-out set.
	 */
	private int currentAnimationIndex = 0;
	Animation loadingAnimationOnFirst, loadingAnimationOffFirst, loadingAnimationOnSecond, loadingAnimationOffSecond, loadingAnimationOnThird,
			loadingAnimationOffThird;
	MyListAdapter adapter;
	ImageView imgLoading1;
	ImageView imgLoading2;
	ImageView imgLoading3;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mView = inflater.inflate(R.layout.layout_insights_second, null);
		InitViews();
		pref = new AppPreferences(getActivity());
		try {
			// If the stored detail is missing or not valid JSON, the empty fallback has no "id".
			// The background lookup then throws and leaves obj unset, so the generic error path
			// follows.
			userObject = new JSONObject(pref.getUserDetail());
		} catch (Exception ex) {
			userObject = new JSONObject();
		}
		// This must run before refreshData, because showProgress reaches mLoadingHandler through
		// showAnimation.
		setLoadinInit();
		((InsightsActivity) ((DashboardActivity) getActivity()).mInsightContent).mInsightSecondFragment = InsightSecondFragment.this;
		refreshData();
		return mView;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Stops the loading loop, which would otherwise go on reposting itself once the view is gone.
		showAnimation(false);
	}

	public void cancelAllASyncTask() {
		try {
			// The exception is swallowed for the case where no task was ever started, such as when
			// the network was unavailable.
			mGetTopLocationsTask.cancel(true);
		} catch (Exception ex) {
		}
	}

	public void refreshData() {
		if (!CommonUtilities.isNetworkAvailable(getActivity()))
			CommonUtilities.showToast(getResources().getString(R.string.error_no_internet), getActivity());
		else {
			showProgress(true);
			mGetTopLocationsTask = new GetTopLocationsTask();
			// On these versions the executor lets this request run alongside other AsyncTasks
			// rather than queueing behind them.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
				mGetTopLocationsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			else
				mGetTopLocationsTask.execute((Void) null);
		}
	}

	public class GetTopLocationsTask extends AsyncTask<Void, Void, Boolean> {

		@Override
		protected Boolean doInBackground(Void... params) {
			boolean isGetTopLocations = false;
			sa = new ServerAccess();
			try {
				// A failed parse or call is swallowed here, so onPostExecute alone decides what
				// the user sees, based on whatever obj holds.
				obj = sa.GetInsightLocationList(Integer.parseInt(userObject.getString("id")));
			} catch (Exception ex) {

			}
			return isGetTopLocations;
		}

		@Override
		protected void onPostExecute(final Boolean success) {

			// The fragment may have been detached while the request ran; without this guard
			// getActivity() would be null below.
			if (isAdded()) {
				JSONArray locationList = new JSONArray();
				try {
					int Status = Integer.parseInt(obj.getString("Status"));
					// The "101" check has to come before the Status == 1 branch. A non-numeric
					// Status makes parseInt throw, and a null obj throws too. Both fall to the
					// catch, which shows the generic error and leaves the list empty.
					if (obj.getString("Status").equals("101")) {
						Toast.makeText(getActivity().getApplicationContext(), getActivity().getResources().getString(R.string.error_no_network), Toast.LENGTH_LONG)
								.show();
					} else if (Status == 1) {
						obj = obj.getJSONObject("msg");
						if (obj.has("location_list")) {
							locationList = obj.getJSONArray("location_list");
						}
					} else {
						Toast.makeText(getActivity().getApplicationContext(), obj.getString("msg"), Toast.LENGTH_LONG).show();
					}
				} catch (Exception ex) {
					Toast.makeText(getActivity().getApplicationContext(), getResources().getString(R.string.error_genric), Toast.LENGTH_LONG).show();
				}
				// The adapter and progress reset run on every path, including errors, so the list
				// always replaces the loader, possibly empty.
				adapter = new MyListAdapter(getActivity().getApplicationContext(), remove(0, locationList));
				lstData.setAdapter(adapter);
				showProgress(false);
			}
		}

		@Override
		protected void onCancelled() {
			mGetTopLocationsTask = null;
		}
	}

	public void InitViews() {

		txtTopLocations = (TextView) mView.findViewById(R.id.txtTopLocations);
		lstData = (ListView) mView.findViewById(R.id.listLocations);
		// This needs mView to be inflated already, since it looks the text views up inside it.
		ApplyFont();
	}

	public void ApplyFont() {
		((TextView) mView.findViewById(R.id.txtTopLocations)).setTypeface(CommonUtilities.GetFont(getActivity().getAssets(), CommonUtilities.font_name));
		((TextView) mView.findViewById(R.id.txtTopLocationsText)).setTypeface(CommonUtilities.GetFont(getActivity().getAssets(), CommonUtilities.font_name));
		((TextView) mView.findViewById(R.id.txtInsightSecond)).setTypeface(CommonUtilities.GetFont(getActivity().getAssets(), CommonUtilities.font_name));
	}

	private void setLoadinInit() {
		viewLoading = mView.findViewById(R.id.viewLoading);
		loadingAnimationOnFirst = AnimationUtils.loadAnimation(getActivity(), R.anim.zoom_in_first);
		loadingAnimationOffFirst = AnimationUtils.loadAnimation(getActivity(), R.anim.zoom_out_first);
		loadingAnimationOnSecond = AnimationUtils.loadAnimation(getActivity(), R.anim.zoom_in_second);
		loadingAnimationOffSecond = AnimationUtils.loadAnimation(getActivity(), R.anim.zoom_out_seconds);
		loadingAnimationOnThird = AnimationUtils.loadAnimation(getActivity(), R.anim.zoom_in_third);
		loadingAnimationOffThird = AnimationUtils.loadAnimation(getActivity(), R.anim.zomm_out_third);
		// The Handler is created in onCreateView on the main thread, so its callback can start
		// view animations. For example, the first message plays the zoom-in set and sets the index
		// to 1; the second plays the zoom-out set and resets it to 0.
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
		// These lookups come after the Handler is built but before any message can arrive, since
		// messages are only sent once showAnimation posts mEvent.
		imgLoading1 = (ImageView) viewLoading.findViewById(R.id.imgLoding1);
		imgLoading2 = (ImageView) viewLoading.findViewById(R.id.imgLoding2);
		imgLoading3 = (ImageView) viewLoading.findViewById(R.id.imgLoding3);
	}

	// Reschedules itself and triggers the next step of the loading animation
	private Runnable mEvent = new Runnable() {

		@Override
		public void run() {
			// Removing first keeps at most one pending copy of this runnable, so the loop cannot
			// speed up by stacking posts.
			mLoadingHandler.removeCallbacks(mEvent);
			mLoadingHandler.postDelayed(mEvent, CommonUtilities.animationSpeed);
			Message m = mLoadingHandler.obtainMessage();
			mLoadingHandler.sendMessage(m);
		}
	};

	private void showAnimation(boolean flag) {
		if (flag) {
			try {
				// Clearing any queued run before posting means a repeated showProgress(true)
				// restarts the single loop instead of starting a second one.
				mLoadingHandler.removeCallbacks(mEvent);
			} catch (Exception ex) {
			}
			mLoadingHandler.post(mEvent);
		} else
			mLoadingHandler.removeCallbacks(mEvent);
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
	private void showProgress(final boolean show) {
		if (isAdded()) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
				int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);
				// Both views are made visible before fading so that the fade shows; each end
				// listener then hides whichever view faded out.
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
				// Older versions have no ViewPropertyAnimator, so visibility is simply switched.
				viewLoading.setVisibility(show ? View.VISIBLE : View.GONE);
				lstData.setVisibility(show ? View.GONE : View.VISIBLE);
			}
			showAnimation(show);
		}
	}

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
		public View getView(int position, View convertView, ViewGroup viewGroup) {
			View view = convertView;
			// A recycled row is reused as it is, and only its fonts and texts are set again below.
			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				view = inflater.inflate(R.layout.row_item_insights_locationslist, null);
			}
			((TextView) view.findViewById(R.id.txtLocationName)).setTypeface(CommonUtilities.GetFont(getActivity().getAssets(), CommonUtilities.font_name));
			((TextView) view.findViewById(R.id.txtConnectionsCountList)).setTypeface(CommonUtilities.GetFont(getActivity().getAssets(), CommonUtilities.font_name));
			TextView txtLocationName = (TextView) view.findViewById(R.id.txtLocationName);
			TextView txtConnectionsCount = (TextView) view.findViewById(R.id.txtConnectionsCountList);
			try {
				JSONObject obj = dataList.getJSONObject(position);
				// A JSON null read through getString comes back as the text "null", so that text
				// is treated the same as an empty name.
				if (obj.getString("name") != null && !obj.getString("name").equals("null") && !obj.getString("name").equals("")) {
					txtLocationName.setText(obj.getString("name").trim());
				} else {
					txtLocationName.setText("");
				}
				// The connection count is read from the key "0". A missing key throws after the
				// name has been set, and the count view keeps its earlier text.
				if (obj.getString("0") != null && !obj.getString("0").equals("null") && !obj.getString("0").equals("")) {
					txtConnectionsCount.setText(obj.getString("0"));
				} else {
					txtConnectionsCount.setText("");
				}

			} catch (Exception e) {
				e.printStackTrace();
			}

			return view;
		}
	}

	// Returns a copy holding only the entries with a non-empty name; idx is not used
	public static JSONArray remove(final int idx, final JSONArray from) {
		final List<JSONObject> objs = getList(from);

		final JSONArray ja = new JSONArray();
		for (final JSONObject obj : objs) {
			ja.put(obj);
		}

		return ja;
	}

	public static List<JSONObject> getList(final JSONArray ja) {
		final int len = ja.length();
		// The array length is used as the initial capacity because the result can only be the same
		// size or smaller.
		final ArrayList<JSONObject> result = new ArrayList<JSONObject>(len);
		for (int i = 0; i < len; i++) {
			final JSONObject obj = ja.optJSONObject(i);
			try {
				// Entries without "name" throw JSONException and are skipped. For example,
				// [{"name":"A"},{"name":""},{"name":null}] keeps only the first entry.
				if (obj.getString("name") != null && !obj.getString("name").equals("null") && !obj.getString("name").equals("")) {
					result.add(obj);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return result;
	}
}
