/*
 * Loads a user's connection breakdown from the server and shows it as an account-type pie, a
 * gender pie and an age-range bar chart, with a three-dot loading animation while the request
 * runs. onCreateView finds the views, sets up the loader and the charts' styling, registers the
 * fragment with the insights screen, then calls refreshData, which starts GetConnectionRatioTask.
 * The task fetches the data off the main thread; its onPostExecute splits the response into three
 * JSON arrays, feeds them to the chart setters and hides the loader. TotalConnection is shared
 * between setters: the account-type setter sums into it and the age setter reads it for the bar
 * axis height, so that call order must hold.
 */
package com.lorbetra.swaponceandroid.fragment;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.app.Fragment;
import android.graphics.Color;
import android.graphics.Typeface;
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
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.utils.ColorTemplate;
import com.github.mikephil.charting.utils.PercentFormatter;
import com.lorbetra.swaponceandroid.DashboardActivity;
import com.lorbetra.swaponceandroid.InsightsActivity;
import com.lorbetra.swaponceandroid.R;
import com.lorbetra.swaponceandroid.utils.AppPreferences;
import com.lorbetra.swaponceandroid.utils.CommonUtilities;
import com.lorbetra.swaponceandroid.utils.CustomMarkerView;
import com.lorbetra.swaponceandroid.utils.MyValueFormatter;
import com.lorbetra.swaponceandroid.webservice.ServerAccess;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class InsightFourthFragment extends Fragment {

	View mView;
	PieChart mChartType, mChartGender;
	BarChart mChartAge;
	HorizontalScrollView mScrollAccountType, mScrollGenderType;
	LayoutInflater li;
	AppPreferences pref;
	ServerAccess sa;
	JSONObject userObject;
	private static final String[] mParties = null;
	private Typeface tf;
	TextView lblRefresh;
	ListView lstData;
	/**
	 * Sum of the account-type counts from the latest response; onPostExecute zeroes it before
	 * setDataTypeChart adds to it, and setAgeData reads it to size the bar chart's left axis.
	 */
	int TotalConnection=0;
	GetConnectionRatioTask mGetConnectionRatioTask;
	RelativeLayout pieRelativeLayout;
	// For Loading Animation
	View viewLoading;
	View viewRefreshLoading;
	Animation loadingAnimationOnFirst, loadingAnimationOnSecond,
	loadingAnimationOnThird, loadingAnimationOffFirst,
	loadingAnimationOffSecond, loadingAnimationOffThird;
	ImageView imgLoading1, imgLoading2, imgLoading3;
	private Handler mLoadingHandler;
	/**
	 * Which half of the loading cycle runs next: 0 zooms the three dots in, 1 zooms them out, and
	 * the handler flips it after each step.
	 */
	private int currentAnimationIndex = 0;
	/**
	 * Self-repeating tick: it drops any pending copy of itself, schedules the next run after
	 * CommonUtilities.animationSpeed, then sends the handler one message that plays one half of
	 * the cycle. Removing first keeps a single copy queued, so repeated starts don't speed the
	 * loop up.
	 */
	private Runnable mEvent = new Runnable() {
		public void run() {
			mLoadingHandler.removeCallbacks(mEvent);
			mLoadingHandler.postDelayed(mEvent, CommonUtilities.animationSpeed);
			Message m = mLoadingHandler.obtainMessage();
			mLoadingHandler.sendMessage(m);
		}
	};

	// End For Loading Animation

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mView = inflater
				.inflate(R.layout.layout_insights_fourth, null);
		mChartType = (PieChart) mView.findViewById(R.id.chartType);
		
		mChartGender = (PieChart) mView.findViewById(R.id.chartGender);
		
		mChartAge = (BarChart) mView.findViewById(R.id.chartAge);

		mScrollAccountType = (HorizontalScrollView) mView
				.findViewById(R.id.scrollAccountType);
		mScrollGenderType= (HorizontalScrollView) mView
				.findViewById(R.id.scrollGenderType);
		// Legend rows in setAccountTypeLegend and setGenderLegend are inflated with this
		// application-context inflater.
		li = LayoutInflater.from(getActivity().getApplicationContext());
		pref = new AppPreferences(getActivity());
		try {
			// If the stored user detail isn't valid JSON, an empty object is used; the task's
			// getString("id") then throws, obj stays null, and the charts end up filled from empty
			// arrays.
			userObject = new JSONObject(pref.getUserDetail());
		} catch (Exception e) {
			userObject = new JSONObject();
		}

		// Must run before refreshData, since showProgress needs viewLoading and mLoadingHandler
		// set up here.
		setLoadinInit();

		ApplyFont();

		// These only set chart styling; the data arrives later from GetConnectionRatioTask.
		TypeChart();
		GenderChart();
		BarChart();
		
		// Stores this fragment on the InsightsActivity held by the host; the casts assume the host
		// is a DashboardActivity and throw otherwise.
		InsightsActivity activity = (InsightsActivity) ((DashboardActivity) getActivity())
				.mInsightContent;
		activity.mInsightFourthFragment = InsightFourthFragment.this;
		refreshData();

		return mView;

	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Stops the loading loop, which would otherwise go on reposting itself once the view is gone.
		showAnimation(false);
	}

	/**
	 * cancel(true) may interrupt the background request; the catch covers a task that was never
	 * created because refreshData found no network. Once cancelled, AsyncTask skips onPostExecute,
	 * so the charts aren't filled.
	 */
	public void cancelAllASyncTask() {
		try {
			mGetConnectionRatioTask.cancel(true);
		} catch (Exception e) {
		}
	}

	public void refreshData() {
		// Without a network only a toast is shown; the charts keep whatever they last displayed.
		if (!CommonUtilities.isNetworkAvailable(getActivity())) {
			CommonUtilities.showToast(getResources().getString(
					R.string.error_no_internet), getActivity());
		} else {
			showProgress(true);
			mGetConnectionRatioTask = new GetConnectionRatioTask();
			// From HONEYCOMB on, plain execute() runs tasks one at a time on a shared serial
			// executor, so the thread pool lets this request run without waiting behind other
			// tasks.
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
				mGetConnectionRatioTask.executeOnExecutor(
						AsyncTask.THREAD_POOL_EXECUTOR, new Void[] {});
			} else {
				mGetConnectionRatioTask.execute(new Void[] {});
			}
		}
	}

	public void ApplyFont() {
		((TextView) mView.findViewById(R.id.txtInsightfourth))
				.setTypeface(CommonUtilities.GetFont(getActivity().getAssets(),
						CommonUtilities.font_name));
		((TextView) mView.findViewById(R.id.txtConnections))
		.setTypeface(CommonUtilities.GetFont(getActivity().getAssets(),
				CommonUtilities.font_name));
		((TextView) mView.findViewById(R.id.txtType))
		.setTypeface(CommonUtilities.GetFont(getActivity().getAssets(),
				CommonUtilities.font_name));
		((TextView) mView.findViewById(R.id.txtGender))
		.setTypeface(CommonUtilities.GetFont(getActivity().getAssets(),
				CommonUtilities.font_name));
		((TextView) mView.findViewById(R.id.txtAge))
		.setTypeface(CommonUtilities.GetFont(getActivity().getAssets(),
				CommonUtilities.font_name));
	}

	// ////////////////////HORIZONTAL LOADING
	// ANIMATION////////////////////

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

		// Built on the main thread, so its messages are handled there and startAnimation runs on
		// the UI thread. From index 0 the first message zooms all three dots in and sets the index
		// to 1; the next zooms them out and sets it back to 0.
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
		// These lookups come after the handler is built but before anything posts to it, so the
		// images are set before the first message is handled.
		imgLoading1 = (ImageView) viewLoading.findViewById(R.id.imgLoding1);
		imgLoading2 = (ImageView) viewLoading.findViewById(R.id.imgLoding2);
		imgLoading3 = (ImageView) viewLoading.findViewById(R.id.imgLoding3);
		
		
	}

	/**
	 * true restarts the loop at once from a clean state; false removes the pending tick so no
	 * further steps are scheduled, though a message already sent is still handled.
	 */
	private void showAnimation(boolean show) {
		if (show) {
			try {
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
		// Skipped when the fragment is detached, since getResources needs an attached activity.
		if (isAdded()) {
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB_MR2) {
				int shortAnimTime = getResources().getInteger(
						android.R.integer.config_shortAnimTime);

				// Made visible before the fade so a fade-in from GONE can be seen; the end
				// listener sets GONE only after a fade-out finishes.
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

			} else {
				viewLoading.setVisibility(show ? View.VISIBLE : View.GONE);

			}
			showAnimation(show);
		}
	}

	// ///////////////////////////////END/////////////////////////////////
	public void TypeChart() {
		// Slices show each count's share of the whole; with counts 3 and 1 the PercentFormatter
		// labels read 75% and 25%.
		mChartType.setUsePercentValues(true);
		mChartType.setHoleColorTransparent(true);
		mChartType.setHoleRadius(40f);
		mChartType.setDescription("");
		mChartType.setDrawHoleEnabled(true);
		mChartType.setTouchEnabled(false);
	}

	/**
	 * Each row of objType gives one slice: its cnt is the value and its row position the x index,
	 * its represents_id becomes a legend label through CommonUtilities.GetAccountType, and colours
	 * cycle through ColorTemplate.TYPE_COLORS.
	 */
	private void setDataTypeChart(JSONArray objType) {
		try {

			ArrayList<Entry> yVals1 = new ArrayList<Entry>();
			String[] lblLenged = new String[objType.length()];
			ArrayList<Integer> colors = new ArrayList<Integer>();
			int i = 0, colorLenght = 0;
			for (i = 0; i < objType.length(); i++) {
				lblLenged[i] = CommonUtilities.GetAccountType(objType
						.getJSONObject(i).getString("represents_id"));
				yVals1.add(new Entry(Float.valueOf(objType.getJSONObject(i)
						.getString("cnt")), i));
				// colorLenght wraps to 0 after the last colour; with three colours, five rows get
				// colours 0, 1, 2, 0, 1.
				colors.add(ColorTemplate.TYPE_COLORS[colorLenght]);
				if (colorLenght >= ColorTemplate.TYPE_COLORS.length - 1) {
					colorLenght = 0;
				} else
					colorLenght++;
			}

			// The x labels are the raw cnt strings, in the same order as the entries.
			ArrayList<String> xVals = new ArrayList<String>();

			for (i = 0; i < objType.length(); i++)
				xVals.add(objType.getJSONObject(i).getString("cnt"));

			// Adds every row's count into TotalConnection; with counts 4 and 6 it reaches 10,
			// which setAgeData later uses for the axis height.
			for (i = 0; i < objType.length(); i++)
				TotalConnection+=Integer.parseInt(objType
						.getJSONObject(i).getString("cnt"));
			PieDataSet dataSet = new PieDataSet(yVals1, "");

			dataSet.setColors(colors);

			// instantiate pie data object now

			PieData data = new PieData(xVals, dataSet);
			data.setValueFormatter(new PercentFormatter());
			data.setValueTextSize(11f);
			data.setValueTextColor(Color.WHITE);
			data.setValueTypeface(tf);
			mChartType.setData(data);
			setAccountTypeLegend(colors, lblLenged);
			mChartType.highlightValues(null);
			mChartType.animateXY(1500, 1500);
			// updating data
			mChartType.invalidate();

		} catch (Exception ex) {
			// A missing key or non-numeric cnt aborts the method before setData, so the chart
			// keeps its earlier state.
			ex.printStackTrace();
		}
	}

	public void GenderChart() {
		mChartGender.setUsePercentValues(true);
		mChartGender.setHoleColorTransparent(true);
		mChartGender.setHoleRadius(40f);
		mChartGender.setDescription("");
		mChartGender.setDrawHoleEnabled(true);
		mChartGender.setTouchEnabled(false);
	}

	/**
	 * Clears the scroll view and fills it with one horizontal strip of two layout_legend_type
	 * rows, whatever the number of slices.
	 */
	public void setAccountTypeLegend(ArrayList<Integer> colors, String[] mArray) {
		this.mScrollAccountType.removeAllViews();
		LinearLayout rows = new LinearLayout(getActivity());
		mScrollAccountType.addView(rows);

		int lenght = 2;
		for (int i = 0; i < lenght; i++) {
			View row = li.inflate(R.layout.layout_legend_type, null, false);
			rows.addView(row);
		}

	}
	/**
	 * Builds the gender pie like setDataTypeChart, but colours cycle through
	 * ColorTemplate.GENDER_COLORS and only kept rows advance the colour index; it doesn't add to
	 * TotalConnection. Rows with gender "0", "1", "2" give two slices with colours 0 and 1, and
	 * lblLenged holds null, Male, Female.
	 */
	private void setDataGenderChart(JSONArray objGender) {
		try {

			ArrayList<Entry> yVals1 = new ArrayList<Entry>();
			String[] lblLenged = new String[objGender.length()];
			int i = 0, colorLenght = 0;
			ArrayList<Integer> colors = new ArrayList<Integer>();
			for (i = 0; i < objGender.length(); i++) {
				// Rows with gender "0" get no slice and leave a null in lblLenged. "1" is labelled
				// Male, and any other value is labelled Female. Each entry's x index is its place
				// among the kept rows, which is where its label lands in xVals below.
				if (!objGender.getJSONObject(i).getString("gender").equals("0")) {
					lblLenged[i] = objGender.getJSONObject(i).getString("gender").equals("1")?"Male":"Female";
					yVals1.add(new Entry(Float.valueOf(objGender
							.getJSONObject(i).getString("cnt")), yVals1.size()));
					colors.add(ColorTemplate.GENDER_COLORS[colorLenght]);
					if (colorLenght >= ColorTemplate.GENDER_COLORS.length - 1) {
						colorLenght = 0;
					} else
						colorLenght++;
				}
			}

			ArrayList<String> xVals = new ArrayList<String>();

			for (i = 0; i < objGender.length(); i++){
				if (!objGender.getJSONObject(i).getString("gender").equals("0")) 
					xVals.add(objGender.getJSONObject(i).getString("cnt"));
			}

			PieDataSet dataSet = new PieDataSet(yVals1, "");

			dataSet.setColors(colors);

			// instantiate pie data object now

			PieData data = new PieData(xVals, dataSet);
			data.setValueFormatter(new PercentFormatter());
			data.setValueTextSize(11f);
			data.setValueTextColor(Color.WHITE);
			data.setValueTypeface(tf);
			mChartGender.setData(data);
			// lblLenged keeps the raw row positions, nulls included, while colors only has the
			// kept rows.
			setGenderLegend(colors, lblLenged);
			mChartGender.highlightValues(null);
			mChartGender.animateXY(1500, 1500);
			// updating data
			mChartGender.invalidate();

		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	/**
	 * Adds one layout_legend row per colour, so one per slice drawn in the gender pie.
	 */
	public void setGenderLegend(ArrayList<Integer> colors, String[] lblLenged) {
		this.mScrollGenderType.removeAllViews();
		LinearLayout rows = new LinearLayout(getActivity());
		mScrollGenderType.addView(rows);

		for (int i = 0; i < colors.size(); i++) {
			View row = li.inflate(R.layout.layout_legend, null,
					false);
			rows.addView(row);
		}

	}
	public void BarChart() {
		mChartAge.setDrawBarShadow(false);
		mChartAge.setDrawValueAboveBar(true);
		mChartAge.setDescription("");

		// no values will be drawn on the bars
		mChartAge.setMaxVisibleValueCount(0);

		// scaling can now only be done on x- and y-axis separately
		mChartAge.setPinchZoom(false);
		// Highlighting and scaling are off, so taps neither select bars nor zoom the chart.
		mChartAge.setHighlightEnabled(false);
		mChartAge.setScaleEnabled(false);

		mChartAge.setDrawGridBackground(false);

		mChartAge.setTouchEnabled(true);
		// Fixed offsets replace the chart's automatic padding; the 50f bottom leaves room for the
		// x labels drawn at BOTTOM.
		mChartAge.setViewPortOffsets(10f, 10f, 10f, 50f);

		MyValueFormatter custom = new MyValueFormatter();

		XAxis xAxis = mChartAge.getXAxis();
		xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
		xAxis.setDrawGridLines(false);
		xAxis.setDrawAxisLine(false);
		xAxis.setTextSize(10f);

		xAxis.setTextColor(Color.rgb(170, 185, 188));
		xAxis.setSpaceBetweenLabels(0);

		YAxis leftAxis = mChartAge.getAxisLeft();
		leftAxis.setDrawGridLines(false);
		leftAxis.setDrawLabels(false);
		leftAxis.setDrawAxisLine(false);

		YAxis rightAxis = mChartAge.getAxisRight();
		rightAxis.setDrawGridLines(false);
		rightAxis.setDrawLabels(false);
		rightAxis.setDrawAxisLine(false);

	}
	/**
	 * The server's agerange is an index into ageRanges, so slot 0 is 13-17 and slot 5 is 65+. For
	 * rows {agerange "1", cnt "4"} and {agerange "3", cnt "2"}, ageValue becomes 0,4,0,2,0,0 and
	 * total 6. Rows with a non-numeric or out-of-range agerange are dropped by the inner catch; a
	 * repeated index keeps the last cnt, but both counts go into total.
	 */
	private void setAgeData(JSONArray objAge) {
		try {
			
			int total=0;

			ArrayList<String> xVals = new ArrayList<String>();

			final String[] ageRanges = new String[] { "13-17", "18-24", "25-34",
					"35-54", "55-64", "65+" };
			String[] ageValue = new String[ageRanges.length];
			int i;
			// Every range starts at "0" so ranges absent from the response still get a bar of
			// height zero.
			for(i=0;i<ageRanges.length;i++)
				ageValue[i]="0";
			for(i=0;i<objAge.length();i++)
				try {
					ageValue[Integer.parseInt(objAge.getJSONObject(i).getString("agerange"))]=objAge.getJSONObject(i).getString("cnt");
					total+=Integer.parseInt(objAge.getJSONObject(i).getString("cnt"));
				} catch (Exception e) {
					
				}
			// ageRanges has six labels, so i % 6 is simply i.
			for (i = 0; i < ageRanges.length; i++)
				xVals.add(ageRanges[i % 6]);

			
			// The marker view is given the summed age count from the loop above.
			CustomMarkerView mv = new CustomMarkerView(
					getActivity(), R.layout.layout_barchart_markerview,total);
			mChartAge.setMarkerView(mv);
			
			ArrayList<BarEntry> yVals1 = new ArrayList<BarEntry>();
			for (i = 0; i < ageRanges.length; i++)
				yVals1.add(new BarEntry(Float.valueOf(ageValue[i]), i));
			BarDataSet set1 = new BarDataSet(yVals1, "DataSet");
			set1.setBarSpacePercent(55f);
			set1.setColors(ColorTemplate.Age_COLORS);

			ArrayList<BarDataSet> dataSets = new ArrayList<BarDataSet>();
			dataSets.add(set1);

			BarData data = new BarData(xVals, dataSets);
			data.setValueTextSize(3f);
			
			// The axis top is at least 5, so an empty or tiny dataset still has a scale:
			// TotalConnection 3 gives 5, 12 gives 17. It uses the account-type total, not the age
			// total, so setDataTypeChart must run first.
			float totalConnection = TotalConnection < 5 ? 5
					: TotalConnection+5;
			
			YAxis leftAxis = mChartAge.getAxisLeft();
			leftAxis.setAxisMaxValue(totalConnection);
			mChartAge.setData(data);
			mChartAge.animateXY(1500, 1500);
			mChartAge.invalidate();
		} catch (Exception e) {
		}
	}
	/**
	 * Fetches the insight data for the stored user id off the main thread; onPostExecute then
	 * turns it into chart data on the main thread.
	 */
	public class GetConnectionRatioTask extends AsyncTask<Void, Void, Boolean> {
		JSONObject obj;

		@Override
		protected Boolean doInBackground(Void... params) {
			sa = new ServerAccess();
			try {
				// Any failure here, such as a missing or non-numeric id or a failed request,
				// leaves obj null; the returned value isn't read, since onPostExecute works from
				// obj.
				obj = sa.GetInsightConnectionsRatio(Integer.parseInt(userObject
						.getString("id")));
			} catch (Exception e) {

			}
			return false;
		}

		@Override
		protected void onPostExecute(final Boolean success) {
			// Skipped once the fragment is detached, since the rest needs the activity and its
			// resources.
			if (isAdded()) {
				JSONArray objType = new JSONArray(), objGender = new JSONArray(), objAge = new JSONArray();
				// Reset here so counts from an earlier refresh don't pile up.
				TotalConnection=0;
				try {
					// Parsed first, so a missing or non-numeric Status, or a null obj, throws into
					// the catch with all three arrays still empty.
					int status = Integer.parseInt(obj.getString("Status"));
					// Status "101" shows the no-network error; 1 carries the data under msg; any
					// other status shows msg as the error text.
					if (obj.getString("Status").equals("101")) {
						Toast.makeText(
								getActivity().getApplicationContext(),
								getActivity().getResources().getString(
										R.string.error_no_network),
								Toast.LENGTH_LONG).show();
					} else if (status == 1)
					{
						obj=obj.getJSONObject("msg");
						// A missing section stays an empty array, and its chart gets empty data.
						if(obj.has("gender_type_result"))
							objGender = obj.getJSONArray("gender_type_result");
						if(obj.has("account_type_result"))
							objType = obj.getJSONArray("account_type_result");
						if(obj.has("age_result"))
							objAge = obj.getJSONArray("age_result");
					}
					else {
						Toast.makeText(getActivity().getApplicationContext(),
								obj.getString("msg"), Toast.LENGTH_LONG)
								.show();
					}
				} catch (Exception e) {

				}
				
				// Charts are filled even after an error, from empty arrays; setDataTypeChart must
				// come before setAgeData because it builds TotalConnection.
				setDataTypeChart(objType);
				setDataGenderChart(objGender);
				setAgeData(objAge);
				showProgress(false);

			}
		}

		/**
		 * Nothing runs on cancel; the charts and loader are left as they are.
		 */
		@Override
		protected void onCancelled() {

		}
	}

}
