/*
 * Shows a list of the user's top search terms with their counts, fetched from the server.
 * onCreateView inflates the layout, finds the list and loading views, reads the stored user detail
 * as JSON and builds the loading animation, then calls refreshData, which starts GetTermsListTask.
 * The task calls ServerAccess in the background with the user's id. Back on the UI thread it reads
 * the Status field and fills the list through MyListAdapter with the entries getList keeps. While
 * the task runs, showProgress cross-fades the list out and the loading view in, and a
 * self-reposting Runnable drives a three-image pulse through mLoadingHandler until progress is
 * hidden.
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

public class InsightSixthFragment extends Fragment {

	/**
	 * -------------- Variable Declaration -----------------
	 */

	View mView;
	/**
	 * Created anew by each GetTermsListTask on its background thread.
	 */
	ServerAccess sa;
	ListView lstData;
	MyListAdapter adapter;
	AppPreferences pref;
	/**
	 * Parsed from AppPreferences in onCreateView; its "id" value, parsed as an int, is the user id
	 * sent with the request.
	 */
	JSONObject userObject;
	GetTermsListTask mGetTermsListTask;
	InsightFourthFragment.GetConnectionRatioTask mGetConnectionRatioTask;

	View viewLoading;
	ImageView imgLoading1, imgLoading2, imgLoading3;
	TextView lblRefresh;
	View viewRefreshLoading;
	Animation loadingAnimationOnFirst, loadingAnimationOffFirst,
			loadingAnimationOnSecond, loadingAnimationOffSecond,
			loadingAnimationOnThird, loadingAnimationOffThird;
	private Handler mLoadingHandler;
	/**
	 * Phase of the loading pulse: 0 means the next message starts the zoom-in animations, 1 the
	 * zoom-out ones; handleMessage flips it each time.
	 */
	private int currentAnimationIndex = 0;
	/**
	 * Each run first drops any pending copy of itself, then schedules one more run after
	 * CommonUtilities.animationSpeed and sends one message to the handler. So only one copy stays
	 * queued, and a message arrives once per period until removeCallbacks stops it.
	 */
	private Runnable mEvent = new Runnable() {
		public void run() {
			mLoadingHandler.removeCallbacks(mEvent);
			mLoadingHandler.postDelayed(mEvent,
					CommonUtilities.animationSpeed);
			Message message = mLoadingHandler.obtainMessage();
			mLoadingHandler.sendMessage(message);
		}
	};

	/**
	 * -------------- Override Methods -----------------
	 */

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflated with no parent, so no container is used to build the root's layout params.
		mView = inflater.inflate(R.layout.layout_insights_sixth, null);

		InitViews();
		pref = new AppPreferences(getActivity());
		try {
			// An unreadable user detail leaves an empty object; the later getString("id") then
			// throws inside the task, obj stays null, the generic error shows and the list is
			// left empty.
			userObject = new JSONObject(pref.getUserDetail());
		} catch (Exception e) {
			userObject = new JSONObject();
		}
		// Must run before refreshData, because refreshData calls showProgress, which uses
		// viewLoading and mLoadingHandler set up here; InitViews must likewise already have set
		// lstData.
		setLoadinInit();
		((InsightsActivity) ((DashboardActivity) getActivity()).mInsightContent).mInsightSixthFragment = InsightSixthFragment.this;
		refreshData();

		return mView;
	}

	/**
	 * -------------- User Defined Methods -----------------
	 */
	public void InitViews() {
		lstData = (ListView) mView.findViewById(R.id.lstTerms);
		ApplyFont();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Stops the loading loop, which would otherwise go on reposting itself once the view is gone.
		showAnimation(false);
	}

	/**
	 * If refreshData never created a task, the NullPointerException is swallowed; a task cancelled
	 * before finishing hides the progress through onCancelled instead of onPostExecute.
	 */
	public void cancelAllASyncTask() {
		try {
			mGetTermsListTask.cancel(true);
		} catch (Exception e) {

		}
	}

	/**
	 * With no network only a toast shows: no task starts and the list keeps whatever adapter it
	 * had.
	 */
	public void refreshData() {
		if (CommonUtilities.isNetworkAvailable(getActivity())) {
			showProgress(true);
			mGetTermsListTask = new GetTermsListTask();
			// From Honeycomb on, plain execute runs tasks one at a time on a shared serial
			// executor, so the thread pool lets this request run without waiting behind other
			// AsyncTasks.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				mGetTermsListTask.executeOnExecutor(
						AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
			} else {
				mGetTermsListTask.execute(new Void[0]);
			}
		} else {
			CommonUtilities.showToast(getResources().getString(
					R.string.error_no_internet), getActivity());
		}
	}

	/**
	 * Sets the shared app font on the four heading text views of the layout.
	 */
	public void ApplyFont() {
		((TextView) mView.findViewById(R.id.txtInsightSixth))
				.setTypeface(CommonUtilities.GetFont(getActivity().getAssets(),
						CommonUtilities.font_name));
		((TextView) mView.findViewById(R.id.txtTerms))
				.setTypeface(CommonUtilities.GetFont(getActivity().getAssets(),
						CommonUtilities.font_name));
		((TextView) mView.findViewById(R.id.txtTopSerach))
				.setTypeface(CommonUtilities.GetFont(getActivity().getAssets(),
						CommonUtilities.font_name));

		((TextView) mView.findViewById(R.id.txtViews))
				.setTypeface(CommonUtilities.GetFont(getActivity().getAssets(),
						CommonUtilities.font_name));
	}

	private void setLoadinInit() {
		viewLoading = mView.findViewById(R.id.viewLoading);

		loadingAnimationOnFirst = AnimationUtils.loadAnimation(getActivity(),
				R.anim.zoom_in_first);

		loadingAnimationOffFirst = AnimationUtils.loadAnimation(getActivity(),
				R.anim.zoom_out_first);

		loadingAnimationOnSecond = AnimationUtils.loadAnimation(getActivity(),
				R.anim.zoom_in_second);

		loadingAnimationOffSecond = AnimationUtils.loadAnimation(getActivity(),
				R.anim.zoom_out_seconds);

		loadingAnimationOnThird = AnimationUtils.loadAnimation(getActivity(),
				R.anim.zoom_in_third);

		loadingAnimationOffThird = AnimationUtils.loadAnimation(getActivity(),
				R.anim.zomm_out_third);

		// Handles each message from mEvent by alternating phases; with two phases, a full
		// in-and-out cycle takes two animationSpeed periods.
		mLoadingHandler = new Handler(new Handler.Callback() {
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
		// Looked up after the handler is built, which works because no message reaches the handler
		// until showAnimation posts mEvent.
		imgLoading1 = (ImageView) viewLoading.findViewById(R.id.imgLoding1);
		imgLoading2 = (ImageView) viewLoading.findViewById(R.id.imgLoding2);
		imgLoading3 = (ImageView) viewLoading.findViewById(R.id.imgLoding3);

	}

	private void showAnimation(boolean show) {
		if (show) {
			try {
				// Removing first keeps a second show call from starting a second loop alongside
				// the first.
				mLoadingHandler.removeCallbacks(mEvent);
			} catch (Exception ex) {
			}
			mLoadingHandler.post(mEvent);
		} else {
			mLoadingHandler.removeCallbacks(mEvent);
		}
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
	private void showProgress(final boolean show) {
		// Guards calls that arrive from the task after the fragment has been detached, when
		// getResources would throw.
		if (isAdded()) {
			// On Honeycomb MR2 we have the ViewPropertyAnimator APIs, which
			// allow
			// for very easy animations. If available, use these APIs to fade-in
			// the progress spinner.
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB_MR2) {
				int shortAnimTime = getResources().getInteger(
						android.R.integer.config_shortAnimTime);

				// Both views are made visible before fading, so the fade can be seen in either
				// direction; the end listener then sets the final visibility, hiding whichever one
				// faded to alpha 0.
				viewLoading.setVisibility(View.VISIBLE);
				viewLoading.animate().setDuration(shortAnimTime)
						.alpha(show ? 1 : 0)
						.setListener(new AnimatorListenerAdapter() {
							@Override
							public void onAnimationEnd(Animator animation) {
								viewLoading
										.setVisibility(show ? View.VISIBLE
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
				// The ViewPropertyAnimator APIs are not available, so simply
				// show
				// and hide the relevant UI components.
				viewLoading.setVisibility(show ? View.VISIBLE : View.GONE);
				lstData.setVisibility(show ? View.GONE : View.VISIBLE);
			}
			// Starts or stops the pulse loop to match the visibility just set.
			showAnimation(show);
		}
	}

	public class GetTermsListTask extends AsyncTask<Void, Void, Boolean> {
		JSONObject obj;

		@Override
		protected Boolean doInBackground(Void... params) {
			sa = new ServerAccess();
			try {
				// The call's result, or null if anything throws, is kept in obj for onPostExecute,
				// which decides from obj alone and not from the returned flag.
				obj = sa.GetInsightSearchTermsList(Integer.parseInt(userObject
						.getString("id")));
			} catch (Exception e) {

			}
			return false;
		}

		@Override
		protected void onPostExecute(final Boolean success) {
			if (isAdded()) {
				try {
					// Parsed first, so a non-numeric status throws here and goes straight to the
					// generic error and hiding the progress; a null obj from a failed request does
					// the same.
					int status = Integer.parseInt(obj.getString("Status"));
					// Compared as a string after the parse above: "101" means no network, 1 means
					// success, and any other number shows the server's msg text as a toast.
					if (obj.getString("Status").equals("101")) {
						Toast.makeText(
								getActivity().getApplicationContext(),
								getActivity().getResources().getString(
										R.string.error_no_network),
								Toast.LENGTH_LONG).show();
					} else if (status == 1) { // Success

						// On success msg is an object; if it lacks top_search_terms, the list
						// keeps its previous adapter.
						obj = obj.getJSONObject("msg");

						if (obj.has("top_search_terms")) {
							JSONArray searchTermList = obj
									.getJSONArray("top_search_terms");

							int Count = searchTermList.length();
							// Filtered through remove, so entries whose search_term is missing,
							// empty or the string "null" never reach the adapter.
							adapter = new MyListAdapter(getActivity()
									.getApplicationContext(),
									remove(0, searchTermList));
							lstData.setAdapter(adapter);
						}

					} else {

						Toast.makeText(getActivity().getApplicationContext(),
								obj.getString("msg"), Toast.LENGTH_LONG)
								.show();

					}
				} catch (Exception ex) {
					Toast.makeText(getActivity().getApplicationContext(),
							getResources().getString(R.string.error_genric),
							Toast.LENGTH_LONG).show();
				}
				// Runs after every outcome, error toast included, as long as the fragment is still
				// added.
				showProgress(false);
			}
		}

		@Override
		protected void onCancelled() {
			showProgress(false);
		}
	}

	/**
	 * Binds each JSONObject of the filtered array to one row, showing search_term and cnt.
	 */
	class MyListAdapter extends BaseAdapter {

		private Context context;
		private JSONArray dataList;

		public MyListAdapter(Context context, JSONArray items) {
			this.context = context;
			dataList = items;
		}

		public int getCount() {
			return this.dataList.length();
		}

		public Object getItem(int position) {
			JSONObject jsonObject = null;
			try {
				jsonObject = dataList.getJSONObject(position);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return jsonObject;
		}

		/**
		 * Every row reports id 0, so ids cannot tell rows apart.
		 */
		public long getItemId(int position) {

			return 0;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			TextView txtSearchTerms, txtViewsCount;

			// A recycled row is reused as is; its fonts and texts are set again below on every
			// call.
			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater) context
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(
						R.layout.row_item_insights_locationslist, null);
			}

			((TextView) convertView.findViewById(R.id.txtLocationName))
					.setTypeface(CommonUtilities.GetFont(getActivity()
							.getAssets(), CommonUtilities.font_name));

			((TextView) convertView.findViewById(R.id.txtConnectionsCountList))
					.setTypeface(CommonUtilities.GetFont(getActivity()
							.getAssets(), CommonUtilities.font_name));

			txtSearchTerms = (TextView) convertView
					.findViewById(R.id.txtLocationName);

			txtViewsCount = (TextView) convertView
					.findViewById(R.id.txtConnectionsCountList);

			try {
				JSONObject obj = dataList.getJSONObject(position);

				// The org.json getString throws rather than returning null for a missing key, so a
				// missing search_term lands in the catch and skips the cnt line too; a value that
				// is empty or the string "null" shows as blank.
				if (obj.getString("search_term") != null
						&& !obj.getString("search_term").equals("null")
						&& !obj.getString("search_term").equals("")) {
					txtSearchTerms.setText(obj.getString("search_term"));
				} else {
					txtSearchTerms.setText("");
				}
				if (obj.getString("cnt") != null
						&& !obj.getString("cnt").equals("null")
						&& !obj.getString("cnt").equals("")) {
					txtViewsCount.setText(obj.getString("cnt"));
				} else {
					txtViewsCount.setText("");
				}

			} catch (Exception ex) {
				ex.printStackTrace();
			}
			return convertView;
		}
	}

	/**
	 * Returns a new JSONArray holding, in order, the entries getList keeps. For example,
	 * [{"search_term":"shoes","cnt":"4"},{"search_term":""},{"search_term":"null"}] gives
	 * [{"search_term":"shoes","cnt":"4"}].
	 */
	public static JSONArray remove(final int idx, final JSONArray from) {
		final List<JSONObject> objs = getList(from);

		final JSONArray jarray = new JSONArray();
		for (final JSONObject obj : objs) {
			jarray.put(obj);
		}
		return jarray;
	}

	/**
	 * Keeps each object whose search_term is present, not empty and not the string "null"; an
	 * entry without the key makes getString throw JSONException, and it is skipped after the stack
	 * trace prints.
	 */
	public static List<JSONObject> getList(final JSONArray jarray) {
		final int len = jarray.length();
		final ArrayList<JSONObject> result = new ArrayList<JSONObject>(len);
		for (int i = 0; i < len; i++) {
			final JSONObject obj = jarray.optJSONObject(i);

			try {
				if (obj.getString("search_term") != null
						&& !obj.getString("search_term").equals("null")
						&& !obj.getString("search_term").equals("")) {
					result.add(obj);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

		}
		return result;
	}
}
