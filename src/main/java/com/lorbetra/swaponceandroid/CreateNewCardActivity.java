package com.lorbetra.swaponceandroid;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.lorbetra.swaponceandroid.utils.AppPreferences;
import com.lorbetra.swaponceandroid.utils.CommonUtilities;
import com.lorbetra.swaponceandroid.utils.GetCommonSpinnerAdapter;
import com.lorbetra.swaponceandroid.views.ContactDetail;
import com.lorbetra.swaponceandroid.views.MyCardDetail;
import com.lorbetra.swaponceandroid.webservice.ServerAccess;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Also the click listener for address suggestions, set in InitViews, so selecting a place reaches
 * onItemClick below. The inner tasks and adapters read and write the fields below directly rather
 * than through parameters.
 */
public class CreateNewCardActivity extends Activity  implements AdapterView.OnItemClickListener  {

	/**
	 * Names copied from CommonUtilities.lstAccountType by setCardLevel, in the same order, so a
	 * spinner position equals an index into that JSON array.
	 */
	String[] accountType;
	GetCommonSpinnerAdapter accountTypeArrayAdapter;
	LinearLayout addNumberLinearLayout;
	View addressRelativeLayout;
	AutoCompleteTextView autoCompIndustry;
	AutoCompleteTextView autoCompJobTitle;
	EditText autoCompNumberCodeForFax;
	EditText autoCompNumberCodeForMobile;
	EditText autoCompNumberCodeForPhone;
	LinearLayout backLinearLayout;
	MyCardDetail cardDetail;
	View cardRelativeLayout;
	JSONArray connectionList;
	/**
	 * Current step, 0 to 4. It starts from the intent's "index" extra, grows by one in callNext
	 * after a successful Next and shrinks by one on Back, never below 0.
	 */
	int currentIndex;
	AutoCompleteTextView edtAddress;
	EditText edtCountry;
	EditText edtEmail;
	EditText edtFacebook;
	EditText edtFlatNo;
	EditText edtGoogle;
	EditText edtLabel;
	EditText edtLinkdin;
	EditText edtName;
	EditText edtNumberForFax;
	EditText edtNumberForMobile;
	EditText edtNumberForPhone;
	EditText edtPostalcode;
	EditText edtSecondLine;
	EditText edtSkype;
	EditText edtTownCity;
	EditText edtTwitter;
	EditText edtWebsite;
	Gson gson;
	ImageView imgAddNumber;
	ImageView imgArrow;
	ImageView imgLoading1;
	ImageView imgLoading2;
	ImageView imgLoading3;
	Animation loadingAnimationOffFirst;
	Animation loadingAnimationOffSecond;
	Animation loadingAnimationOffThird;
	Animation loadingAnimationOnFirst;
	Animation loadingAnimationOnSecond;
	Animation loadingAnimationOnThird;
	List<Address> locationList;
	GetCommonSpinnerAdapter locationTypeArrayAdapter;
	/**
	 * The five task fields each hold the most recent task for one step; SaveDetail creates a new
	 * instance per save, since an AsyncTask can be executed only once.
	 */
	UpdateAddressTask mAddressTask;
	private Handler mLoadingHandler;
	UpdatePhoneTask mPhoneTask;
	UpdateProfileTask mProfileTask;
	SaveBasicDetailTask mSaveBasicDetailTask;
	UpdateWorkRelatedTask mWorkRelatedTask;
	Menu optionsMenu;
	View phoneRelativeLayout;
	AppPreferences pref;
	ProgressBar proIndus;
	ProgressBar proJob;
	View profileRelativeLayout;
	RadioButton rdbPrivate;
	RadioButton rdbPublic;
	RadioGroup rdgVisibility;
	/**
	 * Raw JSON of an existing card from the intent's "json" extra. setData reads it twice: once
	 * through Gson into cardDetail, and once as a JSONObject for its "social_data" object.
	 */
	String response;
	/**
	 * Shared by all five save tasks. It is only assigned in their catch blocks, so the first save
	 * finds it null, the cancel call throws, and a new ServerAccess is created then.
	 */
	ServerAccess sa;
	Spinner spinCardLevel;
	private TextView titleTextView;
	TextView txtBack;
	TextView txtNext;
	TextView txtSecondNo;
	/**
	 * Parsed from the stored user detail in onCreate; its "id" goes into every save request,
	 * "name" pre-fills a new card and "phone_code" picks the default dialing code. It stays null
	 * if parsing fails, and each later read then throws into its caller's catch.
	 */
	JSONObject userObject;
	CheckBox viber;
	View viewLoading;
	View viewLoadingBack;
	CheckBox whatApp;
	View workRelativeLayout;
	/**
	 * Kept in step with the radio group, 1 for public and 0 for private; the save tasks read
	 * rdbPublic.isChecked() themselves rather than this field.
	 */
	int visibility = 1;
	/**
	 * True when the intent carries an "isNewCard" extra. It chooses the Create calls over the
	 * Update calls in every task and is cleared once step 0 creates the card.
	 */
	boolean isNewCard = true;
	boolean isFullUpdate = false;
	/**
	 * Output of the attempt methods: each sets it true, clears it on any failed check, and
	 * SaveDetail reads it right after the call.
	 */
	boolean isValidate = true;
	/**
	 * True only when the save was started by Next; each task advances the step only if this is set
	 * and the save succeeded, then clears it so a later menu save stays on its step.
	 */
	boolean isNextCalled = false;
	/**
	 * Kept as the text "true" or "false" because it is sent back as the "MESSAGE" extra when the
	 * activity closes; it turns "true" after the first successful save and never back.
	 */
	String isUpdated = "false";
	/**
	 * Toggles between 0 and 1 on each loading tick, so the three images alternate between their
	 * zoom-in and zoom-out animations.
	 */
	private int currentAnimationIndex = 0;
	/**
	 * Parsed from cardDetail.country_name in setData, falling back to 1 when that value is not a
	 * number.
	 */
	private int addressCountryId = 1;
	/**
	 * Coordinates sent by the basic-detail and address saves. They start at 0.0, take the existing
	 * card's values in setData, and are replaced by the location of any place picked from the
	 * address suggestions.
	 */
	private Double addressApproxLatitude = 0.0;
	private Double addressApproxLongitude = 0.0;

	/**
	 * Saves step 0 (name, label, email, visibility, coordinates). For a new card its response
	 * carries the card_id all later steps need.
	 */
	public class SaveBasicDetailTask extends AsyncTask<String, Void, Boolean> {

		JSONObject obj;

		@Override
		protected Boolean doInBackground(String... params) {

			// Cancels whatever request the shared ServerAccess still has running before reusing it
			// for this save.
			try {
				sa.cancelHTTPRequest();
			} catch (Exception e) {
				sa = new ServerAccess();
			}

			try {
				if (!isNewCard) {

					// The numeric arguments after the visibility flag are passed as fixed values;
					// user id and card_id arrive as strings and are parsed to int here.
					obj = sa.UpdateMySwapCardBasicDetail(
							Integer.parseInt(userObject.getString("id")),
							Integer.parseInt(cardDetail.card_id),
							edtName.getText().toString(),
							edtLabel.getText().toString(),
							edtEmail.getText().toString(),
							cardDetail.approx_location,
							rdbPublic.isChecked() ? 1 : 0,
							1,
							addressApproxLatitude,
							addressApproxLongitude,
							1
					);

				} else {

					obj = sa.CreateMySwapCardBasicDetail(
							Integer.parseInt(userObject.getString("id")),
							edtName.getText().toString(),
							edtLabel.getText().toString(),
							edtEmail.getText().toString(),
							"Test",
							rdbPublic.isChecked() ? 1:0,
							1,
							addressApproxLatitude,
							addressApproxLongitude,
							1
					);
				}
			} catch (Exception e) {
			}

			return false;
		}

		@Override
		protected void onPostExecute(final Boolean success) {

			// Set only on a successful save: a failed one keeps the wizard on its step.
			boolean saved = false;
			try {
				// Parsed first so that a malformed status jumps straight to the catch and never
				// reaches the success branch.
				int status = Integer.parseInt(obj.getString("Status"));

				if (obj.getString("Status").equals("101")) {
					// network is not available
					Toast.makeText(getApplicationContext(),
							getResources()
							.getString(R.string.error_no_network),
							Toast.LENGTH_LONG).show();

				} else if (status == 1) {

					// Mirrors what was just sent into cardDetail, so the later steps and
					// getListViewValues work on the same card data the server now holds.
					cardDetail.name = edtName.getText().toString();
					cardDetail.label = edtLabel.getText().toString();
					cardDetail.email = edtEmail.getText().toString();
					cardDetail.approx_location = "";
					cardDetail.approx_latitude = "0.0";
					cardDetail.approx_longitude = "0.0";
					cardDetail.viewable = rdbPublic.isChecked() ? "1":"0";
					cardDetail.searchable = "1";

					if(isNewCard) {

						// For a create, "msg" is an object carrying the new card_id; for an update
						// it is plain text, shown in the else branch below.
						obj = obj.getJSONObject("msg");
						cardDetail.card_id = obj.getString("card_id");
						// The card exists now, so every later save, this step's included, updates it.
						isNewCard = false;
						Toast.makeText(getApplicationContext(), "Card created successfully", Toast.LENGTH_LONG).show();

					} else {
						Toast.makeText(getApplicationContext(), obj.getString("msg"), Toast.LENGTH_LONG).show();
					}

					isUpdated = "true";
					saved = true;

				} else {
					Toast.makeText(getApplicationContext(), obj.getString("msg"),Toast.LENGTH_LONG).show();
				}

			} catch (Exception e) {
				Toast.makeText(getApplicationContext(),getResources().getString(R.string.error_genric),Toast.LENGTH_LONG).show();
			}

			// Both conditions are needed: a menu save (isNextCalled false) or a failed save leaves
			// currentIndex unchanged.
			if(isNextCalled && saved) {
				callNext();
			}
			// Cleared in every case, so a later save from the menu does not move the wizard
			// forward.
			isNextCalled = false;

			// Also stops the loading animation loop through showAnimation(false).
			showProgress(false);
		}

		@Override
		protected void onCancelled() {

		}
	}

	/**
	 * Saves step 2, the address fields and coordinates, for the card identified by
	 * cardDetail.card_id.
	 */
	public class UpdateAddressTask extends AsyncTask<Void, Void, Boolean> {

		JSONObject obj;

		/**
		 * The Create branch runs only while isNewCard is still true, that is before step 0 has
		 * created the card, in which case it sends the card_id "0" set in onCreate. Exceptions
		 * leave obj null and surface as the generic error.
		 */
		@Override
		protected Boolean doInBackground(Void... params) {

			try {
				sa.cancelHTTPRequest();
			} catch (Exception e) {
				sa = new ServerAccess();
			}

			try {

				if(!isNewCard) {
					obj = sa.UpdateMySwapCardEditAdress(
							Integer.parseInt(userObject.getString("id")),
							Integer.parseInt(cardDetail.card_id),
							edtFlatNo.getText().toString(),
							edtAddress.getText().toString(),
							edtSecondLine.getText().toString(),
							edtTownCity.getText().toString(),
							edtCountry.getText().toString(),
							edtPostalcode.getText().toString(),
							addressApproxLatitude,
							addressApproxLongitude
					);
				} else {

					obj = sa.CreateMySwapCardAddAddresss(
							Integer.parseInt(userObject.getString("id")),
							Integer.parseInt(cardDetail.card_id),
							edtFlatNo.getText().toString(),
							edtAddress.getText().toString(),
							edtSecondLine.getText().toString(),
							edtTownCity.getText().toString(),
							edtCountry.getText().toString(),
							edtPostalcode.getText().toString(),
							addressApproxLatitude,
							addressApproxLongitude
					);
				}
			} catch (Exception e) {
			}

			return false;
		}

		@Override
		protected void onPostExecute(final Boolean success) {

			boolean saved = false;
			try {
				int status = Integer.parseInt(obj.getString("Status"));

				if (obj.getString("Status").equals("101")) {
					// network is not available
					Toast.makeText(getApplicationContext(),
							getResources()
							.getString(R.string.error_no_network),
							Toast.LENGTH_LONG).show();

				} else if (status == 1) {
					// Only the main line, town, region and postal code are copied back; flat
					// number and second line are sent but not mirrored into cardDetail.
					cardDetail.address_1 = edtAddress.getText().toString();
					cardDetail.town_city = edtTownCity.getText().toString();
					cardDetail.county_state = edtCountry.getText().toString();
					cardDetail.post_code = edtPostalcode.getText().toString();

					isUpdated = "true";
					saved = true;
					Toast.makeText(getApplicationContext(),
							obj.getString("msg"), Toast.LENGTH_LONG).show();

				} else {
					Toast.makeText(getApplicationContext(), obj.getString("msg"),Toast.LENGTH_LONG).show();
				}

			} catch (Exception e) {
				Toast.makeText(getApplicationContext(),getResources().getString(R.string.error_genric),Toast.LENGTH_LONG).show();
			}

			if(isNextCalled && saved) {
				callNext();
			}
			isNextCalled = false;

			showProgress(false);
		}

		@Override
		protected void onCancelled() {

		}
	}

	/**
	 * Saves step 1 by sending one ContactDetail per number type built by getListViewValues, so
	 * mobile, phone and fax all go in a single request.
	 */
	public class UpdatePhoneTask extends AsyncTask<Void, Void, Boolean> {

		JSONObject obj;

		@Override
		protected Boolean doInBackground(Void... params) {

			try {
				sa.cancelHTTPRequest();
			} catch (Exception e) {
				sa = new ServerAccess();
			}

			try {

				if(!isNewCard) {
					obj = sa.UpdateMySwapCardEditPhoneNumber(
							Integer.parseInt(userObject.getString("id")),
							Integer.parseInt(cardDetail.card_id),
							getListViewValues()

					);
				} else {
					obj = sa.CreateMySwapCardAddPhoneNumber(
							Integer.parseInt(userObject.getString("id")),
							Integer.parseInt(cardDetail.card_id),
							getListViewValues()
					);
				}
			} catch (Exception e) {
			}

			return false;
		}

		@Override
		protected void onPostExecute(final Boolean success) {

			boolean saved = false;
			try {

				int status = Integer.parseInt(obj.getString("Status"));

				if (obj.getString("Status").equals("101")) {
					// network is not available
					Toast.makeText(
							getApplicationContext(),
							getResources().getString(R.string.error_no_network),
							Toast.LENGTH_LONG).show();

				} else {
					Toast.makeText(getApplicationContext(),
							obj.getString("msg"), Toast.LENGTH_LONG).show();
					isUpdated = "true";
					saved = true;
				}

			} catch (Exception e) {
				Toast.makeText(getApplicationContext(),
						getResources().getString(R.string.error_genric), Toast.LENGTH_LONG).show();
			}

			if(isNextCalled && saved) {
				callNext();
			}
			isNextCalled = false;

			showProgress(false);
		}

		@Override
		protected void onCancelled() {

		}
	}

	/**
	 * Saves step 3, the five online profile texts, as entered.
	 */
	public class UpdateProfileTask extends AsyncTask<String, Void, Boolean> {

		JSONObject obj;

		@Override
		protected Boolean doInBackground(String... params) {

			try {
				sa.cancelHTTPRequest();
			} catch (Exception e) {
				sa = new ServerAccess();
			}

			try {

				if(!isNewCard) {
					obj = sa.UpdateMySwapCardEditProfiles(
							Integer.parseInt(userObject.getString("id")),
							Integer.parseInt(cardDetail.card_id),
							edtLinkdin.getText().toString(),
							edtFacebook.getText().toString(),
							edtTwitter.getText().toString(),
							edtGoogle.getText().toString(),
							edtSkype.getText().toString()
					);
				} else {

					obj = sa.CreateMySwapCardAddProfiles(
							Integer.parseInt(userObject.getString("id")),
							Integer.parseInt(cardDetail.card_id),
							edtLinkdin.getText().toString(),
							edtFacebook.getText().toString(),
							edtTwitter.getText().toString(),
							edtGoogle.getText().toString(),
							edtSkype.getText().toString()
					);
				}
			} catch (Exception e) {
			}

			return false;
		}

		@Override
		protected void onPostExecute(final Boolean success) {

			boolean saved = false;
			try {
				int status = Integer.parseInt(obj.getString("Status"));

				if (obj.getString("Status").equals("101")) {
					// network is not available
					Toast.makeText(getApplicationContext(),
							getResources()
							.getString(R.string.error_no_network),
							Toast.LENGTH_LONG).show();

				} else if (status == 1) {

					isUpdated = "true";
					saved = true;
					Toast.makeText(getApplicationContext(), obj.getString("msg"), Toast.LENGTH_LONG).show();

				} else {
					Toast.makeText(getApplicationContext(), obj.getString("msg"),Toast.LENGTH_LONG).show();
				}

			} catch (Exception e) {
				Toast.makeText(getApplicationContext(),getResources().getString(R.string.error_genric),Toast.LENGTH_LONG).show();
			}

			if(isNextCalled && saved) {
				callNext();
			}
			isNextCalled = false;

			showProgress(false);
		}

		@Override
		protected void onCancelled() {

		}
	}

	/**
	 * Saves step 4: website as typed, job title and industry trimmed.
	 */
	public class UpdateWorkRelatedTask extends AsyncTask<String, Void, Boolean> {

		JSONObject obj;

		@Override
		protected Boolean doInBackground(String... params) {

			try {
				sa.cancelHTTPRequest();
			} catch (Exception e) {
				sa = new ServerAccess();
			}

			try {

				if(!isNewCard) {
					obj = sa.UpdateMySwapCardEditWork(
							Integer.parseInt(userObject.getString("id")),
							Integer.parseInt(cardDetail.card_id),
							edtWebsite.getText().toString(),
							autoCompJobTitle.getText().toString().trim(),
							autoCompIndustry.getText().toString().trim()
					);
				} else {
					obj = sa.CreateMySwapCardAddWork(
							Integer.parseInt(userObject.getString("id")),
							Integer.parseInt(cardDetail.card_id),
							edtWebsite.getText().toString(),
							autoCompJobTitle.getText().toString().trim(),
							autoCompIndustry.getText().toString().trim()
					);
				}
			} catch (Exception e) {
			}

			return false;
		}

		@Override
		protected void onPostExecute(final Boolean success) {

			boolean saved = false;
			try {
				int status = Integer.parseInt(obj.getString("Status"));

				if (obj.getString("Status").equals("101")) {
					// network is not available
					Toast.makeText(getApplicationContext(),
							getResources()
							.getString(R.string.error_no_network),
							Toast.LENGTH_LONG).show();

				} else if (status == 1) {

					// Stores the trimmed values, matching exactly what was sent.
					cardDetail.job_title = autoCompJobTitle.getText().toString().trim();
					cardDetail.industry = autoCompIndustry.getText().toString().trim();

					Toast.makeText(getApplicationContext(), obj.getString("msg"),Toast.LENGTH_LONG).show();
					isUpdated = "true";
					saved = true;

					// Step 0 clears isNewCard once it creates the card, so this keeps it cleared.
					if(isNewCard) {
						isNewCard = false;
					}
				} else {
					Toast.makeText(getApplicationContext(), obj.getString("msg"),Toast.LENGTH_LONG).show();
				}

			} catch (Exception e) {
				Toast.makeText(getApplicationContext(),getResources().getString(R.string.error_genric),Toast.LENGTH_LONG).show();
			}

			if(isNextCalled && saved) {
				callNext();
			}
			isNextCalled = false;

			showProgress(false);
		}

		@Override
		protected void onCancelled() {

		}
	}

	/**  AutoComplete Adapter 
	 *
	 */
	public class PlacesAutoCompleteAdapter extends ArrayAdapter<String>
	implements Filterable {

		/**
		 * Holds the suggestions from the last filter run. getCount and getItem read this list
		 * rather than the ArrayAdapter's own storage, so the dropdown shows whatever the latest
		 * query returned.
		 */
		private ArrayList<String> resultList = new ArrayList<String>();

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
		public Filter getFilter() {

			Filter filter = new Filter() {

				@Override
				protected FilterResults performFiltering(CharSequence constraint) {
					FilterResults filterResults = new FilterResults();
					if (constraint != null) {

						// jsonToAddress also rebuilds locationList, keeping its positions aligned
						// with this list for onItemClick.
						resultList = jsonToAddress(CommonUtilities.GetLocation(constraint.toString(),
								0, true));

						filterResults.values = resultList;
						filterResults.count = resultList.size();
					}
					return filterResults;
				}

				@Override
				protected void publishResults(CharSequence constraint, FilterResults results) {
					// Called on the UI thread; an empty result invalidates the data so the view
					// stops offering old rows.
					if (results != null && results.count > 0) {
						notifyDataSetChanged();
					} else {
						notifyDataSetInvalidated();
					}
				}
			};
			return filter;
		}
	}

	/**  AutoComplete Adapter 
	 *
	 */
	public class JobListAutoCompleteAdapter extends ArrayAdapter<String>
	implements Filterable {
		/**
		 * A new ServerAccess is created for each query; it is separate from the activity's sa
		 * field used by the save tasks.
		 */
		ServerAccess sa;

		/**
		 * jsonToJobList can return null when the reply lacks "jobtitles", which is why getCount
		 * and getItem guard their reads.
		 */
		private ArrayList<String> resultList = new ArrayList<String>();

		public JobListAutoCompleteAdapter(Context context, int textViewResourceId) {
			super(context, textViewResourceId);
		}

		@Override
		public int getCount() {
			// Returns 0 if resultList is null or any read fails, so the dropdown shows no rows
			// instead of crashing.
			int count = 0;
			try {
				count = resultList.size();

			} catch (Exception e) {
			}
			return count;
		}

		@Override
		public String getItem(int index) {
			// Falls back to an empty string when the index is out of range or the list is null.
			String value = "";
			try {
				value = resultList.get(index);
			} catch (Exception e) {
			}
			return value;
		}

		@Override
		public Filter getFilter() {

			Filter filter = new Filter() {

				@Override
				protected FilterResults performFiltering(CharSequence constraint) {
					FilterResults filterResults = new FilterResults();
					if (constraint != null) {

						sa = new ServerAccess();
						resultList = jsonToJobList(sa.GetJobList(constraint.toString()));

						filterResults.values = resultList;
						filterResults.count = resultList.size();
					}
					return filterResults;
				}

				@Override
				protected void publishResults(CharSequence constraint, FilterResults results) {
					if (results != null && results.count > 0) {
						notifyDataSetChanged();
					} else {
						notifyDataSetInvalidated();
					}

					// Hides the spinner the job title text watcher showed once a query was about
					// to run, whatever the result.
					proJob.setVisibility(View.GONE);
				}
			};
			return filter;
		}
	}

	/**  AutoComplete Adapter 
	 *
	 */
	public class IndustryListAutoCompleteAdapter extends ArrayAdapter<String>
	implements Filterable {
		/**
		 * As in the job adapter, a new ServerAccess is made per query.
		 */
		ServerAccess sa;

		/**
		 * Starts null, not empty; getCount and getItem return 0 and "" through their catch blocks
		 * until the first query finishes.
		 */
		private ArrayList<String> resultList;

		public IndustryListAutoCompleteAdapter(Context context, int textViewResourceId) {
			super(context, textViewResourceId);
		}

		@Override
		public int getCount() {
			int count = 0;
			try {
				count = resultList.size();

			} catch (Exception e) {
			}
			return count;
		}

		@Override
		public String getItem(int index) {
			String value = "";
			try {
				value = resultList.get(index);
			} catch (Exception e) {
			}
			return value;
		}

		@Override
		public Filter getFilter() {

			Filter filter = new Filter() {

				@Override
				protected FilterResults performFiltering(CharSequence constraint) {
					FilterResults filterResults = new FilterResults();
					if (constraint != null) {

						sa = new ServerAccess();
						resultList = jsonToIndustryList(sa.GetIndustryList(constraint.toString()));

						filterResults.values = resultList;
						filterResults.count = resultList.size();
					}
					return filterResults;
				}

				@Override
				protected void publishResults(CharSequence constraint, FilterResults results) {
					if (results != null && results.count > 0) {
						notifyDataSetChanged();
					} else {
						notifyDataSetInvalidated();
					}

					// Hides the spinner shown by the industry text watcher.
					proIndus.setVisibility(View.GONE);
				}
			};
			return filter;
		}
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_create_card);

		// The arrow logo stands in as the Up button, which onOptionsItemSelected handles as
		// android.R.id.home.
		getActionBar().setLogo(R.drawable.arrow_black_back);

		setUpActionBar();

		InitViews();

		gson = new Gson();
		pref = new AppPreferences(getApplicationContext());

		try {
			userObject = new JSONObject(pref.getUserDetail());
		}catch(Exception e) {};

		// A new card starts with an empty contact list, so getListViewValues adds one fresh entry
		// per type; for an existing card setData replaces the whole object with the parsed JSON.
		cardDetail = new MyCardDetail();
		cardDetail.contact_numbers = new ArrayList<ContactDetail>();

		Intent intent = getIntent();

		// Lets the caller open the wizard at any step; 0 when no "index" extra is given.
		currentIndex = intent.getIntExtra("index", 0);

		// Only the presence of the extra counts, not its value.
		if(intent.hasExtra("isNewCard")) {

			isNewCard = true;
			// "0" is the card_id sent by any Create call made before step 0 has returned the real
			// one.
			cardDetail.card_id = "0";

		} else {
			isNewCard = false;
		}

		if(!isNewCard) {

			// Load Data
			response = intent.getStringExtra("json");
			setData();

			// rl_bottom is hidden for an existing card, where saves come from the action bar's
			// save item, and shown for a new card.
			findViewById(R.id.rl_bottom).setVisibility(View.GONE);

		} else {
			try {
				// A new card is pre-filled with the user's name; if userObject is missing the
				// field is left empty.
				edtName.setText(userObject.getString("name"));
			} catch (Exception e) {
				edtName.setText("");
			}

			findViewById(R.id.rl_bottom).setVisibility(View.VISIBLE);
		}

		setCardLevel();

		setLocation();

		setPhoneCode();

		setCurrentView();

		// Set On click Event
		txtNext.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Set before the save starts so the task's onPostExecute knows to advance on
				// success.
				isNextCalled = true;
				SaveDetail();
			}
		});

		txtBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Back changes the step without saving the current one.
				currentIndex--;

				if (currentIndex < 0) {
					currentIndex = 0;
				}

				setCurrentView();
			}
		});

		rdgVisibility
		.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {

				// Keeps visibility in step with the buttons; ids other than these two leave it
				// unchanged.
				switch (checkedId) {
				case R.id.public_radioButton:
					visibility = 1;
					break;

				case R.id.private_radioButton:
					visibility = 0;
					break;
				}
			}
		});

		// Init Loading View
		setLoadinInit();
	}

	/**
	 * Navigate to particular view
	 */
	public void setCurrentView() {

		// Shows exactly one of the five panels and sets the matching title; the back control is
		// hidden only on step 0. Only steps 3 and 4 touch the Next label and arrow, so going back
		// from 4 to 3 restores "Next", and steps 0 to 2 keep whatever label was set last. Any
		// index outside 0 to 4 changes nothing.
		switch (currentIndex) {
		case 0:

			setActionBarTitle(getResources().getString(
					R.string.title_personal_information));

			// Enable Visibility
			backLinearLayout.setVisibility(View.GONE);

			cardRelativeLayout.setVisibility(View.VISIBLE);
			phoneRelativeLayout.setVisibility(View.GONE);
			addressRelativeLayout.setVisibility(View.GONE);
			profileRelativeLayout.setVisibility(View.GONE);
			workRelativeLayout.setVisibility(View.GONE);

			break;
		case 1:

			setActionBarTitle(getResources().getString(R.string.title_telephone));

			// Enable Visibility
			backLinearLayout.setVisibility(View.VISIBLE);

			phoneRelativeLayout.setVisibility(View.VISIBLE);
			cardRelativeLayout.setVisibility(View.GONE);
			addressRelativeLayout.setVisibility(View.GONE);
			profileRelativeLayout.setVisibility(View.GONE);
			workRelativeLayout.setVisibility(View.GONE);

			break;
		case 2:
			setActionBarTitle(getResources().getString(R.string.title_address));

			// Enable Visibility
			backLinearLayout.setVisibility(View.VISIBLE);

			phoneRelativeLayout.setVisibility(View.GONE);
			cardRelativeLayout.setVisibility(View.GONE);
			addressRelativeLayout.setVisibility(View.VISIBLE);
			profileRelativeLayout.setVisibility(View.GONE);
			workRelativeLayout.setVisibility(View.GONE);

			break;
		case 3:
			setActionBarTitle(getResources()
					.getString(R.string.title_online_profiles));

			// Enable Visibility
			backLinearLayout.setVisibility(View.VISIBLE);

			phoneRelativeLayout.setVisibility(View.GONE);
			cardRelativeLayout.setVisibility(View.GONE);
			addressRelativeLayout.setVisibility(View.GONE);
			profileRelativeLayout.setVisibility(View.VISIBLE);
			workRelativeLayout.setVisibility(View.GONE);

			// Change Text
			txtNext.setText("Next");

			imgArrow.setVisibility(View.VISIBLE);
			break;
		case 4:
			setActionBarTitle(getResources().getString(R.string.title_work_related));

			// Enabled Visibility
			backLinearLayout.setVisibility(View.VISIBLE);

			phoneRelativeLayout.setVisibility(View.GONE);
			cardRelativeLayout.setVisibility(View.GONE);
			addressRelativeLayout.setVisibility(View.GONE);
			profileRelativeLayout.setVisibility(View.GONE);
			workRelativeLayout.setVisibility(View.VISIBLE);

			// At step 4 a successful Next closes the activity through callNext, so the label
			// changes and the arrow is hidden.
			txtNext.setText("Finish");
			imgArrow.setVisibility(View.GONE);
			break;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.createmyswapcard, menu);

		// action_save is made visible whether the card is new or existing.
		optionsMenu = menu;

		if (isNewCard) {
			optionsMenu.findItem(R.id.action_save).setVisible(true);
		} else {
			optionsMenu.findItem(R.id.action_save).setVisible(true);
		}

		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Loads the three pairs of zoom animations and builds the handler whose callback plays them;
	 * each message the callback receives flips all three images between zoom-in and zoom-out.
	 */
	private void setLoadinInit() {
		// Init Loading
		viewLoading = findViewById(R.id.viewLoading);
		viewLoadingBack = findViewById(R.id.viewLoadingBack);

		loadingAnimationOnFirst = AnimationUtils.loadAnimation(this, R.anim.zoom_in_first);
		loadingAnimationOffFirst = AnimationUtils.loadAnimation(this, R.anim.zoom_out_first);

		loadingAnimationOnSecond = AnimationUtils.loadAnimation(this, R.anim.zoom_in_second);
		loadingAnimationOffSecond = AnimationUtils.loadAnimation(this, R.anim.zoom_out_seconds);

		loadingAnimationOnThird = AnimationUtils.loadAnimation(this, R.anim.zoom_in_third);
		loadingAnimationOffThird = AnimationUtils.loadAnimation(this, R.anim.zomm_out_third);

		// The callback does the animation work; mEvent only schedules the ticks and sends the
		// messages this handler receives.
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

		// Dims the backdrop behind the loading images to 60% opacity.
		viewLoadingBack.setAlpha((float) 0.6);

		// Assigned after the handler is built; the callback only runs once showAnimation posts
		// mEvent, by which time these views are set.
		imgLoading1 = (ImageView) viewLoading.findViewById(R.id.imgLoding1);
		imgLoading2 = (ImageView) viewLoading.findViewById(R.id.imgLoding2);
		imgLoading3 = (ImageView) viewLoading.findViewById(R.id.imgLoding3);
	}

	/**
	 * Starting first removes any pending mEvent so repeated calls never run two loops at once;
	 * stopping removes the pending tick, which ends the loop.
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
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
			int shortAnimTime = getResources().getInteger(
					android.R.integer.config_shortAnimTime);

			// Made visible before the fade even when hiding, so the fade-out runs on a shown view;
			// the end listener then sets the final state.
			viewLoading.setVisibility(View.VISIBLE);
			viewLoading.animate().setDuration(shortAnimTime)
			.alpha(show ? 1 : 0)
			.setListener(new AnimatorListenerAdapter() {
				@Override
				public void onAnimationEnd(Animator animation) {
					// With show false this removes the overlay once its alpha reaches 0; with show
					// true it keeps it visible.
					viewLoading.setVisibility(show ? View.VISIBLE
							: View.GONE);
				}
			});

		} else {
			// Platforms below API 13 get an instant toggle with no fade.
			viewLoading.setVisibility(show ? View.VISIBLE : View.GONE);
		}

		showAnimation(show);
	}

	/**
	 * Ticks the loading animation: it reschedules itself every CommonUtilities.animationSpeed
	 * milliseconds and sends one message per run to the handler, which flips the zoom direction.
	 */
	private Runnable mEvent = new Runnable() {
		@Override
		public void run() {
			// Removing before reposting keeps at most one pending copy in the queue.
			mLoadingHandler.removeCallbacks(mEvent);

			mLoadingHandler.postDelayed(mEvent, CommonUtilities.animationSpeed);
			Message m = mLoadingHandler.obtainMessage();
			mLoadingHandler.sendMessage(m);

		}
	};

	@Override
	public void onBackPressed() {
		Intent returnIntent = new Intent();
		returnIntent.putExtra("MESSAGE", isUpdated);
		setResult(RESULT_OK, returnIntent);

		finish();
	}

	/**
	 * Requires the main address line, town and postal code. Each failing check overwrites
	 * errorMsg, so the dialog shows the last failure in check order: with all three empty it shows
	 * the address message, since that check runs last.
	 */
	public void attemptAddress() {

		edtAddress.setError(null);
		edtTownCity.setError(null);
		edtPostalcode.setError(null);

		String errorMsg = "";
		boolean cancel = false;

		isValidate = true;

		if (TextUtils.isEmpty(edtPostalcode.getText().toString())) {
			isValidate = false;
			errorMsg = getString(R.string.error_field_required_postal_code);
			cancel = true;
		}

		if (TextUtils.isEmpty(edtTownCity.getText().toString())) {
			isValidate = false;
			errorMsg = getString(R.string.error_field_required_town);
			cancel = true;
		}

		if (TextUtils.isEmpty(edtAddress.getText().toString())) {
			isValidate = false;
			errorMsg = getString(R.string.error_field_required_address);
			cancel = true;
		}

		if (cancel) {
			// Show Error
			CommonUtilities.AlertDialog(errorMsg, this);
		}
	}

	public void attemptPhoneTask() {

		edtNumberForMobile.setError(null);
		edtNumberForPhone.setError(null);
		edtNumberForFax.setError(null);

		String errorMsg = "";
		boolean cancel = false;

		isValidate = true;

		String txtPhoneNumber = autoCompNumberCodeForPhone.getText().toString().trim();
		String txtMobileNumber = autoCompNumberCodeForMobile.getText().toString().trim();
		String txtFaxNumber = autoCompNumberCodeForFax.getText().toString().trim();

		if (TextUtils.isEmpty(edtNumberForMobile.getText().toString()) 
				&& TextUtils.isEmpty(edtNumberForPhone.getText().toString())
				&& TextUtils.isEmpty(edtNumberForFax.getText().toString())) {
			isValidate = false;
			errorMsg = getString(R.string.error_field_required_any_one);
			cancel = true;
		}

		if ((!TextUtils.isEmpty(edtNumberForMobile.getText().toString().trim()) && !txtMobileNumber.startsWith("+"))
				|| TextUtils.isEmpty(txtPhoneNumber)) {
			isValidate = false;
			errorMsg = getString(R.string.error_field_mobile_code);
			cancel = true;
		}

		if ((!TextUtils.isEmpty(edtNumberForPhone.getText().toString().trim()) && !txtPhoneNumber.startsWith("+"))
				|| TextUtils.isEmpty(txtPhoneNumber)) {
			isValidate = false;
			errorMsg = getString(R.string.error_field_phonce_code);
			cancel = true;
		}

		if ((!TextUtils.isEmpty(edtNumberForFax.getText().toString().trim()) && !txtFaxNumber.startsWith("+"))
				|| TextUtils.isEmpty(txtFaxNumber)) {
			isValidate = false;
			errorMsg = getString(R.string.error_field_fax_code);
			cancel = true;
		}

		if (cancel) {
			// Show Error
			CommonUtilities.AlertDialog(errorMsg, this);
		}

	}

	/**
	 * Requires name, email and label, and the email must pass CommonUtilities.isValidEmailAddress.
	 * As in attemptAddress the last failing check sets the message: with name and label both
	 * empty, the dialog shows the label message.
	 */
	public void attemptAddBasicDetails() {

		edtName.setError(null);
		edtEmail.setError(null);

		String errorMsg = "";
		boolean cancel = false;

		isValidate = true;

		if (TextUtils.isEmpty(edtName.getText().toString())) {
			isValidate = false;
			errorMsg = getString(R.string.error_field_required);
			cancel = true;
		}

		// The else branch means an empty email reports "required" and never reaches the format
		// check.
		if (TextUtils.isEmpty(edtEmail.getText().toString())) {
			isValidate = false;
			errorMsg = getString(R.string.error_field_required_email);
			cancel = true;

		} else if (!CommonUtilities.isValidEmailAddress(edtEmail.getText()
				.toString())) {
			isValidate = false;
			errorMsg = getString(R.string.error_invalid_email);
			cancel = true;
		}

		if (TextUtils.isEmpty(edtLabel.getText().toString())) {
			isValidate = false;
			errorMsg = getString(R.string.error_field_required_label);
			cancel = true;
		}

		if (cancel) {
			// Show Error
			CommonUtilities.AlertDialog(errorMsg, this);
		}
	}

	/**
	 * Passes when at least one of the five profile fields has text; all five empty gives one "any
	 * one required" dialog.
	 */
	public void attemptAddProfile() {

		edtLinkdin.setError(null);
		edtFacebook.setError(null);
		edtTwitter.setError(null);
		edtGoogle.setError(null);
		edtSkype.setError(null);

		String errorMsg = "";
		boolean cancel = false;

		isValidate = true;

		if (TextUtils.isEmpty(edtLinkdin.getText().toString()) && 
				TextUtils.isEmpty(edtFacebook.getText().toString()) &&
				TextUtils.isEmpty(edtTwitter.getText().toString()) &&
				TextUtils.isEmpty(edtGoogle.getText().toString()) && 
				TextUtils.isEmpty(edtSkype.getText().toString())) {

			isValidate = false;
			errorMsg = getString(R.string.error_field_required_any_one);
			cancel = true;
		}

		if (cancel) {
			// Show Error
			CommonUtilities.AlertDialog(errorMsg, this);
		}
	}

	/**
	 * Has no checks, so step 4 always passes validation and goes straight to the network check in
	 * SaveDetail.
	 */
	public void attemptWorkRelated() {

		autoCompJobTitle.setError(null);
		autoCompIndustry.setError(null);
		edtWebsite.setError(null);

		isValidate = true;

	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

		// Get the Place ID
		String placeId = locationList.get(position).getUrl();
		String[] param = { placeId, locationList.get(position).getAddressLine(0)};

		// Get Place Detail
		new GetLocationDetailTask().execute(param);
	}

	/**  Parsing Location Array
	 *
	 * @param jsonObj
	 * @return
	 */
	public ArrayList<String> jsonToAddress(JSONObject jsonObj){
		// Returns an empty list when no response came, and resets locationList on every call so
		// positions never point into an older result.
		ArrayList<String> resultList = new ArrayList<String>();

		locationList = new ArrayList<Address>();
		try {
			if(jsonObj != null) {
				JSONArray predsJsonArray = jsonObj.getJSONArray("predictions");
				resultList = new ArrayList<String>(predsJsonArray.length());
				for (int i = 0; i < predsJsonArray.length(); i++) {

					Address item = new Address(Locale.ENGLISH);
					item.setAddressLine(0, predsJsonArray.getJSONObject(i).getString("description"));
					item.setUrl(predsJsonArray.getJSONObject(i).getString("place_id"));

					locationList.add(item);
					resultList.add(predsJsonArray.getJSONObject(i).getString("description"));
				}
			}
		} catch (Exception e) {
		}
		return resultList;
	}

	/**
	 * @param jsonObj
	 * @return resultList
	 */
	public ArrayList<String> jsonToJobList(JSONObject jsonObj) {

		ArrayList<String> resultList = null;

		if(jsonObj == null) {
			resultList = new ArrayList<String>();

		} else {

			try {
				// Accepts both a wrapped reply and the inner object itself.
				if(jsonObj.has("msg")) {
					jsonObj = jsonObj.getJSONObject("msg");
				}

				if (jsonObj.has("jobtitles")) {

					JSONArray predsJsonArray = jsonObj.getJSONArray("jobtitles");
					resultList = new ArrayList<String>();

					for (int i = 0; i < predsJsonArray.length(); i++) {

						resultList.add(predsJsonArray.getJSONObject(i).getString("name"));
					}
				}
			} catch (Exception e) {
				resultList = new ArrayList<String>();
			}
		}

		return resultList;
	}

	/**
	 * @param jsonObj
	 * @return resultList
	 */
	public ArrayList<String> jsonToIndustryList(JSONObject jsonObj) {

		ArrayList<String> resultList = null;

		if(jsonObj == null) {
			resultList = new ArrayList<String>();

		} else {

			try {
				if(jsonObj.has("msg")) {
					jsonObj = jsonObj.getJSONObject("msg");
				}

				if (jsonObj.has("industries")) {

					JSONArray predsJsonArray = jsonObj.getJSONArray("industries");
					resultList = new ArrayList<String>(predsJsonArray.length());

					for (int i = 0; i < predsJsonArray.length(); i++) {

						resultList.add(predsJsonArray.getJSONObject(i).getString("name"));
					}
				}
			} catch (Exception e) {
				resultList = new ArrayList<String>();
			}
		}
		return resultList;
	}

	private void setActionBarTitle(String val) {
		titleTextView.setText(val);
	}

	/**
	 * Replaces the built-in title with the centered TextView from layout_action_bar_title, so
	 * setActionBarTitle can change the text per step.
	 */
	private void setUpActionBar() {

		ActionBar.LayoutParams params = new ActionBar.LayoutParams(
				ActionBar.LayoutParams.WRAP_CONTENT,
				ActionBar.LayoutParams.WRAP_CONTENT, Gravity.CENTER);

		getActionBar().setDisplayShowTitleEnabled(false);
		getActionBar().setDisplayUseLogoEnabled(true);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setDisplayShowCustomEnabled(true);

		View cView = getLayoutInflater().inflate(
				R.layout.layout_action_bar_title, null);

		titleTextView = (TextView) cView.findViewById(R.id.lblActionBarTitle);

		// Only the TextView, not its inflated parent, becomes the custom view.
		getActionBar().setCustomView(titleTextView, params);

		((TextView) findViewById(R.id.lblActionBarTitle))
		.setTypeface(CommonUtilities.GetFont(getAssets(), CommonUtilities.font_name));
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
		// Respond to the action bar's Up/Home button
		case android.R.id.home:
			Intent backToActivity = new Intent();
			backToActivity.putExtra("MESSAGE", isUpdated);
			setResult(RESULT_OK, backToActivity);

			finish();
			break;

		case R.id.action_save:

			// Cleared so the save task stays on this step even after success.
			isNextCalled = false;
			SaveDetail();
			break;
		default:
			return super.onOptionsItemSelected(item);
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Dispatches on currentIndex to validate and save only the visible step. Each save shows the
	 * overlay and runs a fresh task; the task's onPostExecute hides it again and decides whether
	 * to advance.
	 */
	public void SaveDetail() {

		if(currentIndex == 0) {
			// Personal Details Validation
			attemptAddBasicDetails();

			if(isValidate) {

				// With no network a toast is shown and no task starts, so the overlay is never
				// shown.
				if (!CommonUtilities.isNetworkAvailable(getApplicationContext())) {
					CommonUtilities.showToast(
							getResources().getString(R.string.error_no_internet), getApplicationContext());

				} else {
					showProgress(true);
					mSaveBasicDetailTask = new SaveBasicDetailTask();

					// From API 11 tasks run serially by default; the thread pool lets this save
					// run alongside other tasks such as the location lookup.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
						mSaveBasicDetailTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					else
						mSaveBasicDetailTask.execute();
				}
			}

		} else if(currentIndex == 1) {

			// Phone details are saved without validation, empty data included
			isValidate = true;

			// Always true here, because of the assignment just above.
			if(isValidate) {
				if (!CommonUtilities
						.isNetworkAvailable(getApplicationContext())) {
					CommonUtilities.showToast(
							getResources().getString(
									R.string.error_no_internet),
									getApplicationContext());

				} else {
					showProgress(true);

					mPhoneTask = new UpdatePhoneTask();

					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
						mPhoneTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					else
						mPhoneTask.execute();
				}
			}
		} else if(currentIndex == 2) {

			// Address Details Validation
			attemptAddress();

			if(isValidate) {
				if (!CommonUtilities
						.isNetworkAvailable(getApplicationContext())) {
					CommonUtilities.showToast(getResources().getString(
							R.string.error_no_internet),
							getApplicationContext());

				} else {
					showProgress(true);

					mAddressTask = new UpdateAddressTask();

					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
						mAddressTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					else
						mAddressTask.execute();
				}
			} else {
				// Clearing it on a failed validation keeps a later menu save from being taken as a
				// Next.
				isNextCalled = false;
			}

		} else if(currentIndex == 3) {

			// Profiles Details Validation
			attemptAddProfile();

			if(isValidate) {
				showProgress(true);

				mProfileTask = new UpdateProfileTask();

				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
					mProfileTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				else
					mProfileTask.execute();

			} else {
				isNextCalled = false;
			}

		} else if(currentIndex == 4) {

			// Work Related Details Validation
			attemptWorkRelated();

			if(isValidate) {

				if (!CommonUtilities
						.isNetworkAvailable(getApplicationContext())) {
					CommonUtilities.showToast(
							getResources().getString(R.string.error_no_internet),
							getApplicationContext());

				} else {
					showProgress(true);

					mWorkRelatedTask = new UpdateWorkRelatedTask();

					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
						mWorkRelatedTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					else
						mWorkRelatedTask.execute();
				}

			} else {
				isNextCalled = false;
			}

		} else {
			// Any index outside 0 to 4 saves nothing.
			isNextCalled = false;
		}
	}

	/**
	 * Fills the card-level spinner from the shared account-type list and, for an existing card,
	 * selects the position CommonUtilities.GetAccountTypeLocation gives for its card_level. Any
	 * failure, such as a missing list, leaves the spinner as it was.
	 */
	public void setCardLevel() {

		try {

			accountType = new String[CommonUtilities.lstAccountType.length()];

			for (int i = 0; i < CommonUtilities.lstAccountType.length(); i++) {
				accountType[i] = CommonUtilities.lstAccountType.getJSONObject(i).getString("name");
			}

			accountTypeArrayAdapter = new GetCommonSpinnerAdapter(this,
					R.layout.layout_card_spinner_item, accountType);
			accountTypeArrayAdapter.setDropDownViewResource(R.layout.layout_card_spinner_item);
			spinCardLevel.setAdapter(accountTypeArrayAdapter);

			if(!isNewCard) {
				spinCardLevel.setSelection(CommonUtilities.GetAccountTypeLocation(cardDetail.card_level), false);
			}

		} catch (Exception e) {
		}
	}

	/**
	 * For an existing card the country field shows cardDetail.country_name; a new card starts
	 * blank and gets its country from a picked address.
	 */
	public void setLocation() {
		try {
			if(!isNewCard) {
				edtCountry.setText(cardDetail.country_name);
			} else {
				edtCountry.setText("");
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Puts the user's default dialing code into all three prefix fields, then, for an existing
	 * card, overwrites each type's prefix, number and messenger flags from
	 * cardDetail.contact_numbers. If userObject or its "phone_code" is missing, the outer catch
	 * skips everything after the checkbox reset, stored numbers included.
	 */
	public void setPhoneCode() {
		try {
			String[] countryCodes = CommonUtilities.CountryCode;

			try {
				// A null CommonUtilities.CountryCode makes length throw, and an empty one fails
				// the test; either way the resource array is used.
				if(countryCodes.length <= 0) {
					countryCodes = getResources().getStringArray(R.array.CountryCodes);
				}
			} catch(Exception e) {
				countryCodes = getResources().getStringArray(R.array.CountryCodes);
			}

			ArrayAdapter<String> numbertypeadapter = new ArrayAdapter<String>(this, R.layout.layout_auto_complete_item, countryCodes);

			whatApp.setChecked(false);
			viber.setChecked(false);

			// Set User Country Code as Default
			int defaultCode = CommonUtilities.GetCountryCodeFromArray(countryCodes, userObject.getString("phone_code"));

			// getItem(defaultCode) takes the code at the index GetCountryCodeFromArray found in
			// countryCodes.
			autoCompNumberCodeForMobile.setText(numbertypeadapter.getItem(defaultCode));
			autoCompNumberCodeForPhone.setText(numbertypeadapter.getItem(defaultCode));
			autoCompNumberCodeForFax.setText(numbertypeadapter.getItem(defaultCode));

			if(!isNewCard) {

				try {
					ContactDetail obj;

					// Several entries of one type overwrite each other, so the last one in the
					// list is what the form shows.
					for(int i=0; i<cardDetail.contact_numbers.size(); i++) {

						obj = cardDetail.contact_numbers.get(i);

						if(obj.type.equals(CommonUtilities.MobilePhoneType)) {

							if(obj.on_whatsapp.equals("1")) {
								whatApp.setChecked(true);
							}

							if(obj.on_viber.equals("1")) {
								viber.setChecked(true);
							}

							// Stored numbers include their prefix, so its length is cut off:
							// number "+441234" with prefix "+44" shows "1234".
							edtNumberForMobile.setText(
									obj.number.toString().substring(obj.prefix_code.length()));

							autoCompNumberCodeForMobile.setText(obj.prefix_code);

						} else if(obj.type.equals(CommonUtilities.PhonePhoneType)) {

							edtNumberForPhone.setText(
									obj.number.toString().substring(obj.prefix_code.length()));

							autoCompNumberCodeForPhone.setText(obj.prefix_code);

						} else if(obj.type.equals(CommonUtilities.FaxPhoneType)) {
							edtNumberForFax.setText(
									obj.number.toString().substring(obj.prefix_code.length()));

							autoCompNumberCodeForFax.setText(obj.prefix_code);
						}

					}
				} catch (Exception ex) {

					ex.printStackTrace();
				}
			}
		} catch(Exception e) {}
	}

	/**
	 * Replaces cardDetail with the card parsed from response and copies it into the form. Text
	 * "null" is treated as missing for the label, job title, industry, website and social links.
	 * An exception in the Gson parse or the social block stops the method there, leaving later
	 * fields unfilled.
	 */
	public void setData() {

		try {

			// The parsed object carries its own contact_numbers, which setPhoneCode and
			// getListViewValues then read.
			cardDetail = gson.fromJson(response, MyCardDetail.class);

			edtName.setText(cardDetail.name);
			edtEmail.setText(cardDetail.email);

			if(cardDetail.label != null && !cardDetail.label.equals("null")) {
				edtLabel.setText(cardDetail.label);
			} else {
				edtLabel.setText("");
			}

			try {
				// A missing viewable value throws here and the catch falls back to public.
				rdbPublic.setChecked(cardDetail.viewable.equals("1"));
				rdbPrivate.setChecked(!cardDetail.viewable.equals("1"));
			} catch(Exception e) {
				rdbPublic.setChecked(true);
				rdbPrivate.setChecked(false);
			}

			try {
				// country_name is used as a numeric country id here; text such as a country name
				// parses to an error and gives 1.
				addressCountryId = Integer.parseInt(cardDetail.country_name);
			} catch (Exception e) {
				addressCountryId = 1;
			}

			// Coordinates are only replaced when present, otherwise the 0.0 defaults stay.
			if(cardDetail.approx_latitude != null && !cardDetail.approx_latitude.equals("null")) {
				addressApproxLatitude = Double.valueOf(cardDetail.approx_latitude);
			}

			if(cardDetail.approx_longitude != null && !cardDetail.approx_longitude.equals("null")) {
				addressApproxLongitude = Double.valueOf(cardDetail.approx_longitude);
			}

			try {
				edtFlatNo.setText(cardDetail.flat_number);
			} catch (Exception e) {
				edtAddress.setText("");
			}

			try {
				edtAddress.setText(cardDetail.address_1);
			} catch (Exception e) {
				edtAddress.setText("");
			}

			try {
				edtSecondLine.setText(cardDetail.address_second_line);
			} catch (Exception e) {
				edtAddress.setText("");
			}

			try {
				edtTownCity.setText(cardDetail.town_city);
			} catch (Exception e) {
				edtTownCity.setText("");
			}

			try {
				edtPostalcode.setText(cardDetail.post_code);
			} catch (Exception e) {
				edtPostalcode.setText("");
			}

			if(cardDetail.job_title != null && !cardDetail.job_title.equals("null")) {
				autoCompJobTitle.setText(cardDetail.job_title);
			}

			if(cardDetail.industry != null && !cardDetail.industry.equals("null")) {
				autoCompIndustry.setText(cardDetail.industry);
			}

			if(cardDetail.website != null && !cardDetail.website.equals("null")) {
				edtWebsite.setText(cardDetail.website);
			}

			// Set Social Links
			JSONObject objSocial = new JSONObject(response).getJSONObject("social_data");
			// has() is checked first because getString throws for a missing key.
			if (objSocial.has("LinkedIn") && objSocial.getString("LinkedIn") != null && !objSocial.getString("LinkedIn").equals("null")) {
				edtLinkdin.setText(objSocial.getString("LinkedIn"));
			}

			if (objSocial.has("Facebook") && objSocial.getString("Facebook") != null && !objSocial.getString("Facebook").equals("null")) {
				edtFacebook.setText(objSocial.getString("Facebook"));
			}

			if (objSocial.has("Twitter") && objSocial.getString("Twitter") != null && !objSocial.getString("Twitter").equals("null")) {
				edtTwitter.setText(objSocial.getString("Twitter"));
			}

			if (objSocial.has("Google+") && objSocial.getString("Google+") != null && !objSocial.getString("Google+").equals("null")) {
				edtGoogle.setText(objSocial.getString("Google+"));
			}

			if (objSocial.has("Skype") && objSocial.getString("Skype") != null && !objSocial.getString("Skype").equals("null")) {
				edtSkype.setText(objSocial.getString("Skype"));
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Looks up every form view, attaches the three suggestion adapters and their spinners, and
	 * applies the custom font. It must run before setData and the other fill methods, which write
	 * into these fields.
	 */
	public void InitViews() {

		txtNext = (TextView)findViewById(R.id.next_textView);
		txtBack = (TextView) findViewById(R.id.back_textView);

		// Initialize Card Details
		edtName = (EditText) findViewById(R.id.name_editText);
		edtEmail = (EditText) findViewById(R.id.email_editText);

		// Initialize Address Details
		txtSecondNo = (TextView) findViewById(R.id.txtSecondLine);

		edtFlatNo = (EditText) findViewById(R.id.flat_no_editText);
		edtAddress = (AutoCompleteTextView) findViewById(R.id.address_editText);
		edtSecondLine = (EditText) findViewById(R.id.second_line_editText);
		edtTownCity = (EditText) findViewById(R.id.town_editText);
		edtPostalcode = (EditText) findViewById(R.id.postal_editText);
		edtWebsite = (EditText) findViewById(R.id.website_editText);
		autoCompJobTitle = (AutoCompleteTextView) findViewById(R.id.job_titile_autocomplete);
		autoCompIndustry = (AutoCompleteTextView) findViewById(R.id.industry_autoComplete);

		autoCompJobTitle.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// AutoCompleteTextView filters from two characters by default, so the spinner
				// appears when a job title query will run; publishResults or a pick hides it.
				if(s.length() >= 2) {
					proJob.setVisibility(View.VISIBLE);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}

		});

		autoCompIndustry.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if(s.length() >= 2) {
					proIndus.setVisibility(View.VISIBLE);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}

		});

		// Picking a suggestion hides the spinner even if a query is still running.
		autoCompIndustry.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				proIndus.setVisibility(View.GONE);
			}
		});

		autoCompJobTitle.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				proJob.setVisibility(View.GONE);
			}
		});

		// Work Related
		autoCompJobTitle.setAdapter(new JobListAutoCompleteAdapter(getApplicationContext(), R.layout.layout_card_spinner_item));
		autoCompIndustry.setAdapter(new IndustryListAutoCompleteAdapter(getApplicationContext(), R.layout.layout_card_spinner_item));

		edtLinkdin = (EditText) findViewById(R.id.linkdin_editText);
		edtFacebook = (EditText) findViewById(R.id.facebook_editText);
		edtTwitter = (EditText) findViewById(R.id.twitter_editText);
		edtGoogle = (EditText) findViewById(R.id.gplus_editText);
		edtSkype = (EditText) findViewById(R.id.skype_editText);

		edtLabel = (EditText) findViewById(R.id.label_editText);
		imgArrow = (ImageView) findViewById(R.id.imgArrow);

		// Visibility
		rdgVisibility = (RadioGroup) findViewById(R.id.radioGroup);
		rdbPublic = (RadioButton) findViewById(R.id.public_radioButton);
		rdbPrivate = (RadioButton) findViewById(R.id.private_radioButton);

		backLinearLayout = (LinearLayout) findViewById(R.id.btnBackConnection);

		// Relative Views
		cardRelativeLayout = (View) findViewById(R.id.rl_createcards);
		phoneRelativeLayout = (View) findViewById(R.id.rl_phonenumber);
		addressRelativeLayout = (View) findViewById(R.id.rl_address);
		profileRelativeLayout = (View) findViewById(R.id.rl_onlineprofiles);
		workRelativeLayout = (View) findViewById(R.id.rl_workrelated);

		// Auto complete Progressbar
		proJob = (ProgressBar) findViewById(R.id.prgLoading1);
		proIndus = (ProgressBar) findViewById(R.id.prgLoading2);

		// Auto Location Detect
		edtCountry = (EditText) findViewById(R.id.country_editText);
		// The places adapter gets the activity as context, and the activity itself handles the
		// pick through onItemClick.
		edtAddress.setAdapter(new PlacesAutoCompleteAdapter(this, R.layout.layout_card_spinner_item));
		edtAddress.setOnItemClickListener(this);

		// Phone Numbers
		edtNumberForMobile = (EditText) findViewById(R.id.edtNumberForMobile);
		whatApp = (CheckBox) findViewById(R.id.whatsapp_checkBox);
		viber = (CheckBox) findViewById(R.id.viber_checkBox);
		autoCompNumberCodeForMobile = (EditText) findViewById(R.id.autoNumberCodeForMobile);

		edtNumberForFax = (EditText) findViewById(R.id.edtNumberForFax);
		autoCompNumberCodeForFax = (EditText) findViewById(R.id.autoNumberCodeForFax);

		edtNumberForPhone = (EditText) findViewById(R.id.edtNumberForPhone);
		autoCompNumberCodeForPhone = (EditText) findViewById(R.id.autoNumberCodeForPhone);

		// These three fields cannot be typed into; GetLocationDetailTask and setData fill them.
		edtSecondLine.setEnabled(false);
		edtTownCity.setEnabled(false);
		edtCountry.setEnabled(false);

		// Font Type
		ApplyFont();
	}

	/**
	 * Apply Font To Text View
	 */
	private void ApplyFont() {

		((TextView) findViewById(R.id.txtCardLevel))
		.setTypeface(CommonUtilities.GetFont(getAssets(), CommonUtilities.font_name));

		((TextView) findViewById(R.id.txtCardLevel2))
		.setTypeface(CommonUtilities.GetFont(getAssets(), CommonUtilities.font_name));

		((TextView) findViewById(R.id.txtname))
		.setTypeface(CommonUtilities.GetFont(getAssets(), CommonUtilities.font_name));

		((EditText) findViewById(R.id.name_editText))
		.setTypeface(CommonUtilities.GetFont(getAssets(), CommonUtilities.font_name));

		((EditText) findViewById(R.id.label_editText))
		.setTypeface(CommonUtilities.GetFont(getAssets(), CommonUtilities.font_name));

		((TextView) findViewById(R.id.txEmail))
		.setTypeface(CommonUtilities.GetFont(getAssets(), CommonUtilities.font_name));

		((TextView) findViewById(R.id.email_editText))
		.setTypeface(CommonUtilities.GetFont(getAssets(), CommonUtilities.font_name));

		((TextView) findViewById(R.id.txtVisibility))
		.setTypeface(CommonUtilities.GetFont(getAssets(), CommonUtilities.font_name));

		((RadioButton) findViewById(R.id.private_radioButton))
		.setTypeface(CommonUtilities.GetFont(getAssets(), CommonUtilities.font_name));

		((RadioButton) findViewById(R.id.public_radioButton))
		.setTypeface(CommonUtilities.GetFont(getAssets(), CommonUtilities.font_name));

		((TextView) findViewById(R.id.txtNumberForMobile))
		.setTypeface(CommonUtilities.GetFont(getAssets(), CommonUtilities.font_name));

		((EditText) findViewById(R.id.edtNumberForMobile))
		.setTypeface(CommonUtilities.GetFont(getAssets(), CommonUtilities.font_name));

		((CheckBox) findViewById(R.id.whatsapp_checkBox))
		.setTypeface(CommonUtilities.GetFont(getAssets(), CommonUtilities.font_name));

		((CheckBox) findViewById(R.id.viber_checkBox))
		.setTypeface(CommonUtilities.GetFont(getAssets(), CommonUtilities.font_name));

		((TextView) findViewById(R.id.txtNumberForFax))
		.setTypeface(CommonUtilities.GetFont(getAssets(), CommonUtilities.font_name));

		((EditText) findViewById(R.id.edtNumberForFax))
		.setTypeface(CommonUtilities.GetFont(getAssets(), CommonUtilities.font_name));

		((TextView) findViewById(R.id.txtNumberForPhone))
		.setTypeface(CommonUtilities.GetFont(getAssets(), CommonUtilities.font_name));

		((EditText) findViewById(R.id.edtNumberForPhone))
		.setTypeface(CommonUtilities.GetFont(getAssets(), CommonUtilities.font_name));

		((EditText) findViewById(R.id.autoNumberCodeForPhone))
		.setTypeface(CommonUtilities.GetFont(getAssets(), CommonUtilities.font_name));

		((EditText) findViewById(R.id.autoNumberCodeForMobile))
		.setTypeface(CommonUtilities.GetFont(getAssets(), CommonUtilities.font_name));

		((EditText) findViewById(R.id.autoNumberCodeForFax))
		.setTypeface(CommonUtilities.GetFont(getAssets(), CommonUtilities.font_name));

		// Address Details
		((TextView) findViewById(R.id.txtFlatno))
		.setTypeface(CommonUtilities.GetFont(getAssets(), CommonUtilities.font_name));

		((TextView) findViewById(R.id.txtSecondLine))
		.setTypeface(CommonUtilities.GetFont(getAssets(), CommonUtilities.font_name));

		((TextView) findViewById(R.id.txtAddress))
		.setTypeface(CommonUtilities.GetFont(getAssets(), CommonUtilities.font_name));

		((TextView) findViewById(R.id.address_editText))
		.setTypeface(CommonUtilities.GetFont(getAssets(), CommonUtilities.font_name));

		((TextView) findViewById(R.id.txtcity))
		.setTypeface(CommonUtilities.GetFont(getAssets(), CommonUtilities.font_name));

		((EditText) findViewById(R.id.town_editText))
		.setTypeface(CommonUtilities.GetFont(getAssets(), CommonUtilities.font_name));

		((TextView) findViewById(R.id.txtCountry))
		.setTypeface(CommonUtilities.GetFont(getAssets(), CommonUtilities.font_name));

		((TextView) findViewById(R.id.txtPcode))
		.setTypeface(CommonUtilities.GetFont(getAssets(), CommonUtilities.font_name));

		((EditText) findViewById(R.id.flat_no_editText))
		.setTypeface(CommonUtilities.GetFont(getAssets(), CommonUtilities.font_name));

		((EditText) findViewById(R.id.second_line_editText))
		.setTypeface(CommonUtilities.GetFont(getAssets(), CommonUtilities.font_name));

		((EditText) findViewById(R.id.country_editText))
		.setTypeface(CommonUtilities.GetFont(getAssets(), CommonUtilities.font_name));

		((EditText) findViewById(R.id.postal_editText))
		.setTypeface(CommonUtilities.GetFont(getAssets(), CommonUtilities.font_name));

		// Profile Details
		((TextView) findViewById(R.id.linkdin_textView))
		.setTypeface(CommonUtilities.GetFont(getAssets(), CommonUtilities.font_name));

		((EditText) findViewById(R.id.linkdin_editText))
		.setTypeface(CommonUtilities.GetFont(getAssets(), CommonUtilities.font_name));

		((TextView) findViewById(R.id.facebook_textView))
		.setTypeface(CommonUtilities.GetFont(getAssets(), CommonUtilities.font_name));

		((EditText) findViewById(R.id.facebook_editText))
		.setTypeface(CommonUtilities.GetFont(getAssets(), CommonUtilities.font_name));

		((TextView) findViewById(R.id.twitter_textView))
		.setTypeface(CommonUtilities.GetFont(getAssets(), CommonUtilities.font_name));

		((EditText) findViewById(R.id.twitter_editText))
		.setTypeface(CommonUtilities.GetFont(getAssets(), CommonUtilities.font_name));

		((TextView) findViewById(R.id.google_textView))
		.setTypeface(CommonUtilities.GetFont(getAssets(), CommonUtilities.font_name));

		((EditText) findViewById(R.id.gplus_editText))
		.setTypeface(CommonUtilities.GetFont(getAssets(), CommonUtilities.font_name));

		((TextView) findViewById(R.id.skype_textView))
		.setTypeface(CommonUtilities.GetFont(getAssets(), CommonUtilities.font_name));

		((EditText) findViewById(R.id.skype_editText))
		.setTypeface(CommonUtilities.GetFont(getAssets(), CommonUtilities.font_name));

		// Work Related
		((TextView) findViewById(R.id.website_textView))
		.setTypeface(CommonUtilities.GetFont(getAssets(), CommonUtilities.font_name));

		((EditText) findViewById(R.id.website_editText))
		.setTypeface(CommonUtilities.GetFont(getAssets(), CommonUtilities.font_name));

		((TextView) findViewById(R.id.job_title_textView))
		.setTypeface(CommonUtilities.GetFont(getAssets(), CommonUtilities.font_name));

		((TextView) findViewById(R.id.industry_textView))
		.setTypeface(CommonUtilities.GetFont(getAssets(), CommonUtilities.font_name));

		((AutoCompleteTextView) findViewById(R.id.job_titile_autocomplete))
		.setTypeface(CommonUtilities.GetFont(getAssets(), CommonUtilities.font_name));

		((AutoCompleteTextView) findViewById(R.id.industry_autoComplete))
		.setTypeface(CommonUtilities.GetFont(getAssets(), CommonUtilities.font_name));
	}

	/**  Loads the details of a selected place and fills the address fields
	 */
	public class GetLocationDetailTask extends AsyncTask<String, Void, Void> {

		/**
		 * Response of the place detail lookup; doInBackground fills it and onPostExecute walks
		 * down into it.
		 */
		JSONObject obj;
		/**
		 * Full description of the chosen suggestion, split on commas in onPostExecute.
		 */
		String selected_add = "";
		String townName = "";
		List<String> fullAddress;
		/**
		 * Collects the parts that make up the main address line, first from the components and
		 * then from the split description.
		 */
		List<String> updated_add_array;

		@Override
		protected Void doInBackground(String... params) {

			obj = CommonUtilities.GetLocationDetail(params[0], 0);
			selected_add = params[1];
			updated_add_array = new ArrayList<String>();

			return null;
		}

		@Override
		protected void onPostExecute(final Void success) {

			try {

				if(obj.has("result")) {

					townName = "";
					// Cleared first so a place with no postal code does not keep the previous one.
					edtPostalcode.setText("");

					obj = obj.getJSONObject("result");
					JSONArray addCompJsonArray = obj.getJSONArray("address_components");

					for (int i = 0; i < addCompJsonArray.length(); i++) {

						// "types" is read as the JSON text of the array and tested with
						// contains(), so one component can feed several fields.
						if (addCompJsonArray.getJSONObject(i).getString("types").contains("country")) {
							edtCountry.setText(addCompJsonArray.getJSONObject(i).getString("long_name"));
						}

						if (addCompJsonArray.getJSONObject(i).getString("types").contains("route")) {
							updated_add_array.add(addCompJsonArray.getJSONObject(i).getString("long_name"));
						}

						if (addCompJsonArray.getJSONObject(i).getString("types").contains("sublocality_level_1")) {
							updated_add_array.add(addCompJsonArray.getJSONObject(i).getString("long_name"));
						}

						if (addCompJsonArray.getJSONObject(i).getString("types").contains("locality")) {
							edtSecondLine.setText(addCompJsonArray.getJSONObject(i).getString("long_name"));
						}

						if (addCompJsonArray.getJSONObject(i).getString("types").contains("administrative_area_level_1")) {
							edtTownCity.setText(addCompJsonArray.getJSONObject(i).getString("long_name"));
						}

						if (addCompJsonArray.getJSONObject(i).getString("types").contains("postal_code")) {
							edtPostalcode.setText(addCompJsonArray.getJSONObject(i).getString("long_name"));
						}
					}

					// Route and sublocality parts, in response order, are joined by spaces: "High
					// Street" and "Old Town" give "High Street Old Town".
					edtAddress.setText(TextUtils.join(" ", updated_add_array));

					// Split the selected description from the end: country, town, second line, rest
					fullAddress = Arrays.asList(selected_add.split(","));
					// Runs only when the description has a comma, and then overrides what the
					// components set. Example: "A, B, C, D" reversed is D, C, B, A: D becomes the
					// country, C the town, B the second line and A the address. With "A, B, C", A
					// sits at index 2 but is the last part, so it goes to the address instead.
					if(fullAddress.size() > 1) {

						updated_add_array = new ArrayList<String>();
						Collections.reverse(fullAddress);

						int count = fullAddress.size();
						for (int partIndex = 0; partIndex < count; partIndex++) {
							String value = fullAddress.get(partIndex).trim();
							if (value.length() > 0) {

								if (partIndex == 0) {
									// Clears the second line and town too, so any of them the
									// description lacks ends up blank rather than kept from the
									// components.
									edtCountry.setText("");
									edtSecondLine.setText("");
									edtTownCity.setText("");

									edtCountry.setText(value);

								} else if (partIndex == 1) {
									edtTownCity.setText(value);

								} else if (partIndex == 2 && (partIndex + 1) != count) {
									edtSecondLine.setText(value);

								} else {
									updated_add_array.add(value);
								}
							}
						}
						// Restores the description's original order before joining the leftover
						// parts with ", ".
						Collections.reverse(updated_add_array);
						edtAddress.setText(TextUtils.join(", ", updated_add_array));
					}

					// Runs whether or not the description was split; the coordinates are kept for
					// the next basic-detail or address save.
					obj = obj.getJSONObject("geometry");
					obj = obj.getJSONObject("location");

					addressApproxLatitude = Double.valueOf(obj.getString("lat").toString());
					addressApproxLongitude = Double.valueOf(obj.getString("lng").toString());
				}
			} catch(Exception e) {
			}

		}

		@Override
		protected void onCancelled() {
			mAddressTask = null;
		}
	}

	/**
	 * Builds the mobile entry from the form, keeping the id of the existing entry when one is
	 * given and using "0" for a new one. The WhatsApp and Viber flags become "1" or "0".
	 */
	public ContactDetail GetMobileDetail(ContactDetail cardData) {

		ContactDetail item = new ContactDetail();

		item.card_id = cardDetail.card_id;

		if(cardData == null) {
			item.id = "0";

		} else {
			item.id = cardData.id;
		}

		item.prefix_code = autoCompNumberCodeForMobile.getText().toString().trim();
		item.number = edtNumberForMobile.getText().toString();
		item.on_whatsapp = whatApp.isChecked() ? "1":"0";
		item.on_viber = viber.isChecked() ? "1":"0";
		item.type = CommonUtilities.MobilePhoneType;

		return item;
	}

	/**
	 * Same as GetMobileDetail for the fax fields, with both messenger flags fixed at "0".
	 */
	public ContactDetail GetFaxDetail(ContactDetail cardData) {

		// Get Fax Type Data

		ContactDetail item = new ContactDetail();

		item.card_id = cardDetail.card_id;

		if(cardData == null) {
			item.id = "0";

		} else {
			item.id = cardData.id;
		}

		item.prefix_code = autoCompNumberCodeForFax.getText().toString().trim();

		item.number = edtNumberForFax.getText().toString();

		item.on_whatsapp = "0";
		item.on_viber = "0";
		item.type = CommonUtilities.FaxPhoneType;

		return item;
	}

	/**
	 * Same as GetFaxDetail for the landline fields.
	 */
	public ContactDetail GetPhoneDetail(ContactDetail cardData) {

		// Get Phone Type Data
		ContactDetail item = new ContactDetail();

		item.card_id = cardDetail.card_id;

		if(cardData == null) {
			item.id = "0";

		} else {
			item.id = cardData.id;
		}

		item.prefix_code = autoCompNumberCodeForPhone.getText().toString().trim();

		item.number = edtNumberForPhone.getText().toString();

		item.on_whatsapp = "0";
		item.on_viber = "0";
		item.type = CommonUtilities.PhonePhoneType;

		return item;
	}

	/**
	 * Builds the list UpdatePhoneTask sends: each stored entry of a known type is rebuilt from the
	 * form with its id kept, then each type not found is added with id "0". Example: a card with
	 * only mobile id "7" gives [mobile 7, phone 0, fax 0]. Types other than the three are dropped,
	 * and a new card always gets all three, empty or not.
	 */
	public List<ContactDetail> getListViewValues() {

		List<ContactDetail> finalList = new ArrayList<ContactDetail>();

		// Update existing numbers, then add any missing type as a new entry
		ContactDetail newItem;
		boolean isPhone = false, isFax = false, isMobile = false;

		for (int i = 0; i < cardDetail.contact_numbers.size(); i++) {

			newItem = new ContactDetail();

			if(cardDetail.contact_numbers.get(i).type.equals(CommonUtilities.MobilePhoneType)) {

				isMobile = true;
				newItem = GetMobileDetail(cardDetail.contact_numbers.get(i));
				finalList.add(newItem);

			} else if(cardDetail.contact_numbers.get(i).type.equals(CommonUtilities.PhonePhoneType)) {

				isPhone = true;
				newItem = GetPhoneDetail(cardDetail.contact_numbers.get(i));
				finalList.add(newItem);

			} else if(cardDetail.contact_numbers.get(i).type.equals(CommonUtilities.FaxPhoneType)) {

				isFax = true;
				newItem = GetFaxDetail(cardDetail.contact_numbers.get(i));
				finalList.add(newItem);
			}
		}

		newItem = new ContactDetail();

		if (isPhone == false) {
			newItem = GetPhoneDetail(null);
			finalList.add(newItem);
		}

		if (isMobile == false) {
			newItem = GetMobileDetail(null);
			finalList.add(newItem);
		}

		if (isFax == false) {
			newItem = GetFaxDetail(null);
			finalList.add(newItem);
		}

		return finalList;
	}

	/**
	 * Called only after a successful save started by Next. Below step 4 it shows the next panel;
	 * at step 4 it returns RESULT_OK with isUpdated and closes, as the back key does.
	 */
	private void callNext() {

		if (currentIndex != 4) {
			currentIndex++;
			setCurrentView();
		} else {
			Intent returnIntent = new Intent();
			returnIntent.putExtra("MESSAGE", isUpdated);
			setResult(RESULT_OK, returnIntent);

			finish();
		}
	}

}
