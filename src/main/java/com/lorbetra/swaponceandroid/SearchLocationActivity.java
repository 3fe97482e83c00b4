/*
 * Lets the user type a place name, shows matching place suggestions in a list, and returns the
 * details of the tapped one to the calling activity. Each text change cancels any pending search
 * and shows the progress bar. A timer starts GetLocationTask 1500 ms after the last change, and
 * jsonToAddress fills two parallel lists: resultList holds the row texts read by the adapter, and
 * locationList holds Address entries at the same indexes. A tap starts GetLocationDetailTask for
 * that index, which parses the place detail into country, city and address fields and returns them
 * as a JSON string in the "Location" extra with RESULT_OK.
 */
package com.lorbetra.swaponceandroid;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lorbetra.swaponceandroid.utils.CommonUtilities;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

public class SearchLocationActivity extends Activity {

	EditText txtSearchLocation;
	ListView lstLocation;
	ProgressBar prgLoading;
	/**
	 * Same order and indexes as the rows in resultList, with each place_id stored as the Address
	 * URL. It is left empty when a search returns no JSON, so the placeholder row cannot be looked
	 * up.
	 */
	List<Address> locationList;
	int countryId = -1;
	Double approx_latitude = 0.0;
	Double approx_longitude = 0.0;
	String countryName = "";
	String phoneCode = "";
	PlacesAutoCompleteAdapter mAdapter;
	/**
	 * A cancelled Timer cannot schedule again, so delayCall replaces this one on every text
	 * change.
	 */
	Timer mTimer = new Timer();
	
	ArrayList<String> resultList = new ArrayList<String>();
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search_location);
		getActionBar().setLogo(R.drawable.arrow_black_back);
		setUpActionBar();
		txtSearchLocation = (EditText) findViewById(R.id.txtSearchLocation);
		lstLocation = (ListView) findViewById(R.id.lstLocation);
		approx_latitude = 0.0;
		approx_longitude = 0.0;
		prgLoading = (ProgressBar) findViewById(R.id.prgLoading);
		txtSearchLocation.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Cancels any search still waiting, and afterTextChanged then schedules a new one.
				stopSearchingLocation();
				approx_latitude = 0.0;
				approx_longitude = 0.0;
				prgLoading.setVisibility(ProgressBar.VISIBLE);
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}

			@Override
			public void afterTextChanged(Editable s) {
				delayCall();
			}
		});
		mAdapter = new PlacesAutoCompleteAdapter(getApplicationContext(),
				R.layout.layout_card_spinner_item_map);
		lstLocation.setAdapter(mAdapter);
		lstLocation.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// Stops a tap on the "No Result Found" row when locationList is empty or still
				// null.
				if(locationList.size() > 0)
				{
					// The row position travels as a string and is parsed back to index
					// locationList.
					new GetLocationDetailTask().execute(String.valueOf(position));
				}
				
			} 
		});
	}

	public class GetLocationDetailTask extends AsyncTask<String, Void, Void> {

		JSONObject obj;
		List<String> updated_add_array;
		String textSearch = "";
		String selected_add = "";
		String townName =  "" ;
		String address2 =  "" ;
		String postalCode =  "" ;
		@Override
		protected Void doInBackground(String... params) {
			String placeId = null;
			placeId = locationList.get(Integer.parseInt(params[0])).getUrl();
			selected_add = locationList.get(Integer.parseInt(params[0])).getAddressLine(0);
			updated_add_array = new ArrayList<String>();
			// Returns the detail JSON, whose "result" object is parsed in onPostExecute on the UI
			// thread.
			obj = CommonUtilities.GetLocationDetail(placeId,0);
			return null;
		}

		protected void onCancelled() {

		}

		@Override
		protected void onPostExecute(Void success) {
			// Without a "result" key nothing is returned and the activity stays open.
			boolean has = obj.has("result");
			 
			try {
				if (has) {
					obj = obj.getJSONObject("result");
					JSONArray addCompJsonArray = obj
							.getJSONArray("address_components");

					// Each component's "types" array is read as its JSON text and matched by
					// substring, so a "sublocality_level_1" type also matches "locality". Single
					// fields keep the last match, while route and sublocality names are added to
					// the list in order.
					for (int i = 0; i < addCompJsonArray.length(); i++) {
						if (addCompJsonArray.getJSONObject(i).getString("types")
								.contains("country"))
							countryName = addCompJsonArray
									.getJSONObject(i).getString("long_name");
						
							if (addCompJsonArray.getJSONObject(i).getString("types")
									.contains("route"))
							updated_add_array.add(addCompJsonArray
												.getJSONObject(i).getString("long_name"));
							
						if (addCompJsonArray.getJSONObject(i).getString("types")
								.contains("sublocality_level_1"))
							updated_add_array.add(addCompJsonArray
									.getJSONObject(i).getString("long_name"));
						if (addCompJsonArray.getJSONObject(i).getString("types")
								.contains("locality"))
							address2 = addCompJsonArray
									.getJSONObject(i).getString("long_name");
						if (addCompJsonArray.getJSONObject(i).getString("types")
								.contains("administrative_area_level_1"))
							townName = addCompJsonArray
									.getJSONObject(i).getString("long_name");
						if (addCompJsonArray.getJSONObject(i).getString("types")
								.contains("postal_code"))
							postalCode = addCompJsonArray
									.getJSONObject(i).getString("long_name");
					}
					// This space-joined text is kept only when the selected description has no
					// comma.
					textSearch = TextUtils.join(" ", updated_add_array);
					countryId = CommonUtilities.GetCountryId(countryName);
					// Example: "A St, B City, C State, D Land" is reversed to four parts, giving
					// countryName "D Land", townName "C State", address2 "B City" and LocationName
					// "A St". With three parts the third part goes to the list instead, because
					// count2+1 equals count. Blank parts are skipped but still advance count2.
					List<String> fullAddress = Arrays.asList(selected_add.split(","));
					if(fullAddress.size() > 1){
						// Walk the comma separated parts from the country backwards; the list is
						// rebuilt from those parts alone
						updated_add_array.clear();
						Collections.reverse(fullAddress);
						int count =fullAddress.size();
							int count2 = 0;
						for (String s : fullAddress) {
							String value = s.trim();
					 		if(value.length() > 0)
					 		{
					 			if(count2 == 0)
					 			{
					 				countryName = value;
									address2 =  "" ;
									townName =  "" ;
					 			}
					 			else if(count2 == 1)
					 				townName = value;
					 			else if(count2 == 2 && (count2+1) != count)
					 				address2 = value;
					 			else
							    	updated_add_array.add(value);
					 		}
					 		count2++;
						}
						// Reversing restores front-to-back order.
						Collections.reverse(updated_add_array);
						textSearch = TextUtils.join(", ", updated_add_array);
					}
					
					// Uses the country name taken from the description when that override ran.
					phoneCode = String.valueOf(CommonUtilities
							.GetPhoneCode(countryName));
					obj = obj.getJSONObject("geometry");
					obj = obj.getJSONObject("location");
					approx_latitude = Double.valueOf(obj.getString("lat")
							.toString());
					approx_longitude = Double.valueOf(obj.getString("lng")
							.toString());
					// Shadows the field obj. The caller must read these keys exactly as spelled
					// here.
					JSONObject obj = new JSONObject();
					obj.put("approx_latitude", approx_latitude);
					obj.put("approx_longitude", approx_longitude);
					obj.put("countryId", countryId);
					obj.put("phoneCode", phoneCode);
					obj.put("countryName", countryName);
					obj.put("cityName", townName);
					obj.put("addressSecondLine", address2);
					obj.put("postalCode", postalCode);
					obj.put("LocationName", textSearch);
					obj.put("FortmatedAddress", selected_add);
					Intent resultIntent = new Intent();
					resultIntent.putExtra("Location", obj.toString());
					// The result must be set before finish() for the caller to receive it.
					setResult(Activity.RESULT_OK, resultIntent);
					finish();
				}
			} catch (Exception e) {

			}
		}
	}

	/**
	 * Replaces the title with a centred custom TextView. Home-as-up makes the logo arrow deliver
	 * android.R.id.home to onOptionsItemSelected.
	 */
	private void setUpActionBar() {

		ActionBar.LayoutParams params = new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT,
				ActionBar.LayoutParams.WRAP_CONTENT, android.view.Gravity.CENTER);
		getActionBar().setDisplayShowTitleEnabled(false);
		getActionBar().setDisplayUseLogoEnabled(true);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setDisplayShowCustomEnabled(true);

		titleTextView = (TextView) getLayoutInflater().inflate(
				R.layout.layout_action_bar_title, null)
				.findViewById(R.id.lblActionBarTitle);

		titleTextView.setText(getString(R.string.title_activity_search_location));
		getActionBar().setCustomView(titleTextView, params);

	}

	private TextView titleTextView;

	/**
	 * Errors from cancel or purge are ignored, so this can be called whether or not a search is
	 * pending.
	 */
	public void stopSearchingLocation() {
		try {
			mTimer.cancel();
			mTimer.purge();
		} catch (Exception e) {
		}
	}

	/**
	 * Runs on the Timer's own thread and only starts the search task. On HONEYCOMB and later it
	 * uses the thread pool, so several searches can run at once.
	 */
	class mRunnable extends TimerTask {

		@Override
		public void run() {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				new GetLocationTask().executeOnExecutor(
						AsyncTask.THREAD_POOL_EXECUTOR);
			} else {
				new GetLocationTask().execute();
			}
		}
	}

	/**
	 * Typing "ab" quickly cancels the search scheduled after "a", so a single search runs 1500 ms
	 * after "b".
	 */
	public void delayCall() {
		stopSearchingLocation();
		mTimer = new Timer();
		mTimer.schedule(new mRunnable(), 1500);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.search_location, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle presses on the action bar items
		switch (item.getItemId()) {
		// Leaving by the home arrow returns RESULT_CANCELED with no data.
		case android.R.id.home:
			Intent resultIntent = new Intent();
			setResult(Activity.RESULT_CANCELED, resultIntent);
			finish();
			return super.onOptionsItemSelected(item);
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Ignores the ArrayAdapter's own storage. The count and items come from the outer resultList,
	 * so a change shows only after resultList is replaced and an adapter is set again.
	 */
	public class PlacesAutoCompleteAdapter extends ArrayAdapter<String> {

		public PlacesAutoCompleteAdapter(Context context, int textViewResourceId) {
			super(context, textViewResourceId);
		}

		@Override
		public int getCount() {
			return resultList.size();
		}

		@Override
		public String getItem(int index) {
			return resultList.get(index);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			return getCustomView(position, convertView, parent);
		}

		/**
		 * Inflates a fresh row for each position and applies the shared font to its label.
		 */
		public View getCustomView(int position, View convertView,
				ViewGroup parent) {
			LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View row = inflater.inflate(R.layout.layout_card_spinner_item_map, parent,
					false);

			TextView label = (TextView) row.findViewById(R.id.lblItemName);
			label.setTypeface(CommonUtilities.GetFont(
					getApplicationContext().getAssets(),
					CommonUtilities.font_name));
			label.setText(resultList.get(position));
			return row;
		}

	}

	private class GetLocationTask extends AsyncTask<String, Void, Void> {
		// The new rows, handed to the list in onPostExecute on the UI thread.
		ArrayList<String> newResultList;
		
		/**
		 * Clears the values from any earlier selection before querying. Empty text gives an empty
		 * list, so onPostExecute just clears the rows and hides the progress bar.
		 */
		protected Void doInBackground(String... params) {
			if (!txtSearchLocation.getText().toString()
					.isEmpty()) {
				countryId = -1;
				approx_latitude = 0.0;
				approx_longitude = 0.0;
				countryName = "";				
				JSONObject obj = CommonUtilities.GetLocation(
						txtSearchLocation.getText().toString()
								.toString(),0,false);
				newResultList = jsonToAddress(obj);
			} else {
				newResultList = new ArrayList<String>();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// The adapter reads resultList directly rather than holding its own items, so the new
			// list replaces it only here, and a fresh adapter is set to redraw it.
			resultList = newResultList;
			mAdapter = new PlacesAutoCompleteAdapter(getApplicationContext(),
					R.layout.layout_card_spinner_item_map);
			lstLocation.setAdapter(mAdapter);
			prgLoading.setVisibility(ProgressBar.GONE);
		}
	}

	/**
	 * Builds the row texts and rebuilds locationList from the "predictions" array, index for
	 * index. A null input or zero predictions gives the single "No Result Found" row. A parse
	 * failure returns the current resultList, so the rows shown stay as they were.
	 */
	public ArrayList<String> jsonToAddress(JSONObject jsonObj) {

		ArrayList<String> newResultList = new ArrayList<String>();
		locationList = new ArrayList<Address>();
		if (jsonObj == null) {
			newResultList.add("No Result Found");
			return newResultList;
		} else {
			try {
				JSONArray predsJsonArray = jsonObj.getJSONArray("predictions");
				newResultList = new ArrayList<String>(predsJsonArray.length());
				for (int i = 0; i < predsJsonArray.length(); i++) {
					Address item = new Address(Locale.ENGLISH);
					item.setAddressLine(0, predsJsonArray.getJSONObject(i)
							.getString("description"));
					item.setUrl(predsJsonArray.getJSONObject(i).getString(
							"place_id"));

					locationList.add(item);
					newResultList.add(predsJsonArray.getJSONObject(i)
							.getString("description"));
				}

			} catch (Exception e) {
				return resultList;
			}
			if(newResultList.size() <= 0)	
				newResultList.add("No Result Found");
			return newResultList;
		}
	}

}
