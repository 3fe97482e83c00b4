/*
 * Runs the sign-up screen. It collects email, name, password, location, phone, gender and a date
 * of birth, where day, month and year each come from their own picker. It checks the fields in
 * attemptLogin, then runs GetUserRegistrationTask on a background thread. That task gets a GCM
 * registration id, sends everything through ServerAccess, and on status 1 saves the returned user
 * detail and opens OptionalInfoActivity. The location comes back from SearchLocationActivity in
 * onActivityResult, which fills the coordinate, country, town and phone-code fields that the task
 * reads later. showProgress fades a loading overlay in or out, and a Handler loop plays its zoom
 * animations meanwhile.
 */
package com.lorbetra.swaponceandroid;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.location.Address;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.lorbetra.swaponceandroid.utils.AppPreferences;
import com.lorbetra.swaponceandroid.utils.CommonUtilities;
import com.lorbetra.swaponceandroid.webservice.ServerAccess;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class RegisterActivity extends Activity implements
		AdapterView.OnItemClickListener {

	// UI references.
	EditText txtEmailAdress, txtFullName, txtPassword, txtLocation;
	EditText txtPhoneNumber, txtPhoneCode;
	Button btnSignUp, btnDate, btnMonth, btnYear, btnMale, btnFemale;
	/**
	 * Both start at 0.0, and attemptLogin treats 0.0 in either one as "no place picked".
	 * onActivityResult or GetLocationDetailTask must set them before sign-up can pass, and the
	 * adapter's filter resets them to 0.0 on every new query.
	 */
	Double approx_latitude = 0.0, approx_longitude = 0.0;
	/**
	 * countryId is -1 until a place sets it. mAgeRequired is both the default and the upper limit
	 * of the year picker: if the current year is Y, the picker opens at Y - 12 and won't go past
	 * it.
	 */
	int countryId = -1, mAgeRequired = 12;
	List<Address> locationList;
	ArrayAdapter<String> adapter;
	String[] countries;
	AppPreferences pref;
	/**
	 * These are sent to the server exactly as they stand, so they stay empty strings until a
	 * location result fills them.
	 */
	String phoneCode = "", countryName = "", townName = "", address2 = "";
	String approxLocation = "", dateOfBirth, postalCode = "";
	/**
	 * Created anew inside each registration run. On the first run it is still null when
	 * cancelHTTPRequest is called, and the empty catch there swallows the resulting exception.
	 */
	ServerAccess sa;
	GetUserRegistrationTask mAuthTask;
	/* Loading animation start */
	View viewLoading, viewLoadingBack;
	Animation loadingAnimationOnFirst, loadingAnimationOffFirst;
	Animation loadingAnimationOnSecond, loadingAnimationOffSecond;
	Animation loadingAnimationOnThird, loadingAnimationOffThird;

	ImageView imgLoading1, imgLoading2, imgLoading3;
	private Handler mLoadingHandler;

	private Handler m_handler;
	private int m_interval = 2000;
	/**
	 * Each run removes any pending copy of itself, reschedules itself after
	 * CommonUtilities.animationSpeed ms, and sends an empty message so the handler flips the zoom
	 * animations. The loop goes on until showAnimation(false) removes the callback.
	 */
	private Runnable mEvent = new Runnable() {
		@Override
		public void run() {
			mLoadingHandler.removeCallbacks(mEvent);
			mLoadingHandler.postDelayed(mEvent, CommonUtilities.animationSpeed);
			Message message = mLoadingHandler.obtainMessage();
			mLoadingHandler.sendMessage(message);
		}
	};
	/**
	 * Switches between 0 and 1 on each loading tick: 0 plays the three zoom-in animations, 1 plays
	 * the zoom-out ones.
	 */
	private int currentAnimationIndex = 0;

	/** Loading animation end */

	public String mLocation, mFullName, mPassword, mEmail, mPhonenumber;

	GoogleCloudMessaging gcm;

	/**
	 * genderId is 1 for male and 2 for female. fromActivity comes from the "From" extra and sets
	 * where Back leads.
	 */
	int genderId = 1, fromActivity = 0;
	boolean isFromFacebook = false;
	JSONObject objFacebookData;

	boolean isUpdate = false;
	/**
	 * The chosen birth-date parts. Day and year use 0 for "not chosen". The month is 0-based, so a
	 * chosen first month reads the same as unset. The tmp copies keep the value from when a picker
	 * opened, so Cancel can put it back.
	 */
	int storeyear = 0, storemonth = 0, storeday = 0;
	int tmpStoreyear = 0, tmpStoremonth = 0, tmpStoreday = 0;
	/**
	 * Month names indexed by the 0-based month, used for the month button label.
	 */
	TypedArray months_array;

	final static String DATE_FORMAT = "dd-MM-yyyy";

	/**
	 * Order matters here. months_array and InitViews must be ready before setFacebookData, which
	 * writes into the fields and reads month names. setLoadingInit needs viewLoading to have been
	 * found first.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Has to run before setContentView, or the window feature request is rejected.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_register);
		months_array = getResources().obtainTypedArray(R.array.month_array);

		viewLoading = findViewById(R.id.viewLoading);
		viewLoadingBack = viewLoading.findViewById(R.id.viewLoadingBack);
		InitViews();
		fromActivity = getIntent().getIntExtra("From", 0);

		if (getIntent().hasExtra("IsFromFacebook"))
			isFromFacebook = getIntent().getBooleanExtra("IsFromFacebook",
					false);

		if (isFromFacebook) {
			setFacebookData();
		}
		btnDate.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showDate();

			}
		});
		btnMonth.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showMonths();

			}
		});
		btnYear.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showYear();

			}
		});
		btnSignUp.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				attemptLogin();

			}
		});
		btnMale.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				btnMale.setTextColor(getResources().getColor(
						R.color.text_color));
				btnFemale.setTextColor(getResources().getColor(
						R.color.hint_color_2));
				genderId = 1; // MALE
			}
		});
		btnFemale.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				btnFemale.setTextColor(getResources().getColor(
						R.color.text_color));
				btnMale.setTextColor(getResources().getColor(
						R.color.hint_color_2));
				genderId = 2; // FEMALE
			}
		});
		setLoadingInit();
		ApplyFont();
	}

	/**
	 * Loads the same asset font for each listed title, field and button, one view at a time.
	 */
	public void ApplyFont() {
		((TextView) findViewById(R.id.title_1)).setTypeface(CommonUtilities
				.GetFont(this.getAssets(), CommonUtilities.font_name));
		((TextView) findViewById(R.id.title_2)).setTypeface(CommonUtilities
				.GetFont(this.getAssets(), CommonUtilities.font_name));
		((EditText) findViewById(R.id.email_editText)).setTypeface(CommonUtilities
				.GetFont(this.getAssets(), CommonUtilities.font_name));
		((EditText) findViewById(R.id.pass_editText))
				.setTypeface(CommonUtilities.GetFont(this.getAssets(),
						CommonUtilities.font_name));
		((EditText) findViewById(R.id.txtLocation))
				.setTypeface(CommonUtilities.GetFont(this.getAssets(),
						CommonUtilities.font_name));
		((EditText) findViewById(R.id.phone_editText))
				.setTypeface(CommonUtilities.GetFont(this.getAssets(),
						CommonUtilities.font_name));
		((EditText) findViewById(R.id.phonecode_editText))
				.setTypeface(CommonUtilities.GetFont(this.getAssets(),
						CommonUtilities.font_name));
		((Button) findViewById(R.id.male_button)).setTypeface(CommonUtilities
				.GetFont(this.getAssets(), CommonUtilities.font_name));

		((Button) findViewById(R.id.date_button)).setTypeface(CommonUtilities
				.GetFont(this.getAssets(), CommonUtilities.font_name));
		((Button) findViewById(R.id.month_button)).setTypeface(CommonUtilities
				.GetFont(this.getAssets(), CommonUtilities.font_name));
		((Button) findViewById(R.id.year_button)).setTypeface(CommonUtilities
				.GetFont(this.getAssets(), CommonUtilities.font_name));
		((Button) findViewById(R.id.signup_button)).setTypeface(CommonUtilities
				.GetFont(this.getAssets(), CommonUtilities.font_name));
	}

	@Override
	public void onBackPressed() {
		// fromActivity 0 keeps the default Back. 1 opens SplashActivity, and any other value opens
		// LoginActivity; in both cases this screen finishes.
		if (fromActivity == 0)
			super.onBackPressed();
		else {
			Intent mIntent;
			if (fromActivity == 1) {
				mIntent = new Intent(this, SplashActivity.class);
			} else {
				mIntent = new Intent(this, LoginActivity.class);
			}
			startActivity(mIntent);
			finish();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The month names are read until the screen goes, so the pooled array is given back here.
		months_array.recycle();
	}

	/**
	 * Initialized all the object and Views
	 */
	public void InitViews() {
		txtEmailAdress = (EditText) findViewById(R.id.email_editText);
		txtFullName = (EditText) findViewById(R.id.name_editText);
		txtPassword = (EditText) findViewById(R.id.pass_editText);
		txtLocation = (EditText) findViewById(R.id.txtLocation);
		txtPhoneNumber = (EditText) findViewById(R.id.phone_editText);
		txtPhoneCode = (EditText) findViewById(R.id.phonecode_editText);
		btnSignUp = (Button) findViewById(R.id.signup_button);
		btnDate = (Button) findViewById(R.id.date_button);
		btnMonth = (Button) findViewById(R.id.month_button);
		btnYear = (Button) findViewById(R.id.year_button);
		btnMale = (Button) findViewById(R.id.male_button);
		btnFemale = (Button) findViewById(R.id.female_button);

		// Lifting a finger on the location field opens the place search with request code 1030.
		// Returning false lets the EditText still handle the touch itself.
		txtLocation.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_UP) {
					Intent intent = new Intent(RegisterActivity.this,
							SearchLocationActivity.class);
					startActivityForResult(intent, 1030);
				}
				return false;
			}
		});

		setCurrentDate();
	}

	/**
	 * In case of comming from facebook, all the data for registration will get
	 * from facebook Data like Email,Name,Age,Gender . if there is no data of
	 * any parameter, it is required to fill manually. and password is not
	 * required.
	 * 
	 */
	public void setFacebookData() {
		// Facebook sign-ups skip the password, so its view is hidden, and attemptLogin skips the
		// password checks when isFromFacebook is set. Each key is read in its own try, so a
		// missing key blanks only that field.
		findViewById(R.id.passwordView).setVisibility(View.GONE);

		try {
			objFacebookData = new JSONObject(getIntent().getStringExtra("Data"));

			try {
				txtEmailAdress.setText(objFacebookData.getString("email"));
			} catch (Exception e) {
				txtEmailAdress.setText("");
			}
			try {
				txtFullName.setText(objFacebookData.getString("name"));
			} catch (Exception e) {
				txtFullName.setText("");
			}
			try {
				txtPhoneNumber.setText(objFacebookData.getString("phone"));
			} catch (Exception e) {
				txtPhoneNumber.setText("");
			}
			try {

				// Expects day-month-year split by "-". For "07-03-1990" this gives storeday 7,
				// storemonth 2 (0-based), storeyear 1990, and the day button shows "07". Fewer
				// than three parts or a non-number falls through to setCurrentDate.
				String[] arrDate = objFacebookData.getString("dob").split("-");

				storeyear = Integer.parseInt(arrDate[2]);
				storemonth = Integer.parseInt(arrDate[1]) - 1;
				storeday = Integer.parseInt(arrDate[0]);
				if (storeday < 10)
					btnDate.setText("0" + Integer.toString((storeday)));
				else
					btnDate.setText(Integer.toString(storeday));
				isUpdate = true;
				// A month outside 1 to 12 makes this lookup throw, which ends up in the same
				// fallback catch.
				btnMonth.setText(months_array.getString(storemonth));
				btnYear.setText(Integer.toString(storeyear));

			} catch (Exception e) {
				setCurrentDate();
			}

			try {
				// Gender values "1" and "0" both select male (genderId 1), any other value selects
				// female (genderId 2), and a missing key also selects male.
				if (objFacebookData.getString("gender").equals("1")) {
					btnMale.setTextColor(getResources().getColor(
							R.color.text_color));
					btnFemale.setTextColor(getResources().getColor(
							R.color.hint_color_2));
					genderId = 1; // MALE
				} else if (objFacebookData.getString("gender").equals("0")) {
					btnMale.setTextColor(getResources().getColor(
							R.color.text_color));
					btnFemale.setTextColor(getResources().getColor(
							R.color.hint_color_2));
					genderId = 1; // MALE
				} else {
					btnFemale.setTextColor(getResources().getColor(
							R.color.text_color));
					btnMale.setTextColor(getResources().getColor(
							R.color.hint_color_2));
					genderId = 2; // FEMALE

				}

			} catch (Exception e) {
				btnMale.setTextColor(getResources()
						.getColor(R.color.text_color));
				btnFemale.setTextColor(getResources().getColor(
						R.color.hint_color_2));
				genderId = 1; // MALE
			}
		} catch (Exception e) {

		}

	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

	}

	/**
	 * setLenient(false) makes impossible dates such as "31-02-2000" fail instead of rolling over.
	 * DateFormat.parse(String) only needs the start of the text to match.
	 */
	public static boolean isDateValid(String date) {
		boolean valid = false;
		final String DATE_FORMAT = "dd-MM-yyyy";
		try {
			SimpleDateFormat df = new SimpleDateFormat(DATE_FORMAT);
			df.setLenient(false);
			df.parse(date);
			valid = true;
		} catch (ParseException e) {
		}
		return valid;
	}

	/**
	 * Difference between two date in years
	 * 
	 * @param first
	 * @param last
	 * @return
	 */
	public static int getDiffYears(Date first, Date last) {
		// Counts whole years. It subtracts the calendar years, then takes one off if last's month
		// and day fall before first's. For 15 August 2000 to 10 August 2020: 20, same month, 15 >
		// 10, so the result is 19.
		Calendar a = getCalendar(first);
		Calendar b = getCalendar(last);
		int diff = b.get(Calendar.YEAR) - a.get(Calendar.YEAR);
		if (a.get(Calendar.MONTH) > b.get(Calendar.MONTH)
				|| (a.get(Calendar.MONTH) == b.get(Calendar.MONTH) && a.get(Calendar.DATE) > b.get(Calendar.DATE))) {
			diff--;
		}
		return diff;
	}

	/**
	 * Get Calendar object
	 * 
	 * @param date
	 * @return
	 */
	public static Calendar getCalendar(Date date) {
		// A fixed locale keeps the calendar rules the same whatever the device locale is.
		Calendar cal = Calendar.getInstance(Locale.US);
		cal.setTime(date);
		return cal;
	}

	/**
	 * Validates the registration fields and starts the registration task
	 */
	public void attemptLogin() {

		// Reset errors.
		txtEmailAdress.setError(null);
		txtFullName.setError(null);
		txtPassword.setError(null);
		txtLocation.setError(null);
		txtPhoneNumber.setError(null);

		// Store values at the time of the login attempt.
		mEmail = txtEmailAdress.getText().toString();
		mFullName = txtFullName.getText().toString();
		mPassword = txtPassword.getText().toString();
		mLocation = txtLocation.getText().toString();
		mPhonenumber = txtPhoneNumber.getText().toString().trim();
		// Each failed check overwrites msg, so only the last failed check in code order is shown.
		// Full name wins over email, email over password, password over location, and location
		// over phone. With an empty name and a bad email, the full-name message is shown.
		boolean cancel = false;
		String msg = "";

		if (TextUtils.isEmpty(mPhonenumber)) {
			msg = getString(R.string.error_location_not_found);
			cancel = true;
		}

		// Check for a valid phonenumber.
		if (TextUtils.isEmpty(mPhonenumber)) {
			msg = getString(R.string.error_field_required_phone);
			cancel = true;
		}

		// Check for a valid location.
		if (TextUtils.isEmpty(mLocation)) {
			msg = getString(R.string.error_field_required_location);
			cancel = true;
		} else if (approx_latitude.equals(0.0) || approx_longitude.equals(0.0)) {
			msg = getString(R.string.error_location);
			cancel = true;
		}

		if (!isFromFacebook) {
			// Check for a valid password.
			if (TextUtils.isEmpty(mPassword)) {
				msg = getString(R.string.error_field_required_password);
				cancel = true;
			} else if (mPassword.length() < 4) {
				msg = getString(R.string.error_invalid_password);
				cancel = true;
			}
		}
		if (TextUtils.isEmpty(mEmail)) {
			msg = getString(R.string.error_field_required_email);
			cancel = true;
		} else if (!CommonUtilities.isValidEmailAddress(mEmail)) {
			msg = getString(R.string.error_invalid_email);
			cancel = true;
		}

		if (TextUtils.isEmpty(mFullName)) {
			msg = getString(R.string.error_field_required_full_name);
			cancel = true;
		}

		if (cancel) {
			CommonUtilities.AlertDialog(msg, RegisterActivity.this);
		} else {
			CommonUtilities.hideSoftKeyboard(RegisterActivity.this);
			if (!CommonUtilities
					.isNetworkAvailable(getApplicationContext())) {
				CommonUtilities.showToast(
						getResources().getString(R.string.error_no_internet),
						RegisterActivity.this);
			} else {
				showProgress(true);

				mAuthTask = new GetUserRegistrationTask();
				// On HONEYCOMB and later, execute() runs tasks one at a time on a shared serial
				// queue, so the thread pool is asked for here.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
					mAuthTask
							.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				else
					mAuthTask.execute();
			}
		}
	}

	/**
	 * Returns a copy with the character at pos swapped. ("abc", 1, 'x') gives "axc". A null string
	 * or a pos outside 0 to length-1 returns str unchanged.
	 */
	public String getreplace(String str, int pos, char c) {
		if (str != null && pos >= 0 && pos < str.length()) {
			char[] chars = str.toCharArray();
			chars[pos] = c;
			return String.valueOf(chars);
		} else {
			return str;
		}
	}

	public void setCurrentDate() {
	}

	/**
	 * Show list of months in Dialog
	 */
	public void showMonths() {
		// The picker opens on the stored month, or on the current month when storemonth is 0. Only
		// the month from onDateSet is kept; the fixed year 2010 and day 1 are just picker
		// positions.
		int mMonth = Calendar.getInstance().get(Calendar.MONTH);
		int cMonth = mMonth;
		if (storemonth != 0)
			cMonth = storemonth;

		tmpStoremonth = storemonth;
		DatePickerDialog dpd = new DatePickerDialog(this,
				new DatePickerDialog.OnDateSetListener() {

					@Override
					public void onDateSet(DatePicker view, int year,
							int monthOfYear, int dayOfMonth) {

						storemonth = monthOfYear;
						isUpdate = true;
						btnMonth.setText(months_array.getString(storemonth));

					}
				}, 2010, cMonth, 1) {
		};
		dpd.setButton(DialogInterface.BUTTON_NEGATIVE,
				getString(R.string.cancel), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (which == DialogInterface.BUTTON_NEGATIVE) {
							storemonth = tmpStoremonth;
							dialog.dismiss();
						}
					}
				});
		// The platform's own "day" and "year" spinners are found by resource name and hidden, so
		// only the month spinner shows.
		dpd.getDatePicker()
				.findViewById(
						Resources.getSystem().getIdentifier("day", "id",
								"android")).setVisibility(View.GONE);
		dpd.getDatePicker()
				.findViewById(
						Resources.getSystem().getIdentifier("year", "id",
								"android")).setVisibility(View.GONE);
		dpd.show();

	}

	public void showYear() {
		final Calendar c = Calendar.getInstance();

		final int mYear = c.get(Calendar.YEAR); // current year
		// If the current year is Y, the picker opens at Y - 12 unless a year was already stored.
		int cYear = mYear - mAgeRequired;
		if (storeyear != 0)
			cYear = storeyear;
		tmpStoreyear = storeyear;
		DatePickerDialog dpd = new DatePickerDialog(this,
				new DatePickerDialog.OnDateSetListener() {

					@Override
					public void onDateSet(DatePicker view, int year,
							int monthOfYear, int dayOfMonth) {

						storeyear = year;
						isUpdate = true;
						btnYear.setText(Integer.toString(storeyear));

					}
				}, cYear, 0, 1) {
			// Any scroll past the cut-off year snaps back to that year, January 31, so only years
			// at least mAgeRequired before the current one can be set. This overrides the dialog's
			// own onDateChanged.
			@Override
			public void onDateChanged(DatePicker view, int year,
					int monthOfYear, int dayOfMonth) {
				int mY = mYear - mAgeRequired;
				if (year > mY) {
					view.updateDate(mY, 0, 31);
				}
			}
		};
		// Cancel puts back the year from when the dialog opened. A year set inside onDateSet
		// before Cancel is undone this way.
		dpd.setButton(DialogInterface.BUTTON_NEGATIVE,
				getString(R.string.cancel), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (which == DialogInterface.BUTTON_NEGATIVE) {
							storeyear = tmpStoreyear;
							dialog.dismiss();
						}
					}
				});

		dpd.getDatePicker()
				.findViewById(
						Resources.getSystem().getIdentifier("day", "id",
								"android")).setVisibility(View.GONE);
		dpd.getDatePicker()
				.findViewById(
						Resources.getSystem().getIdentifier("month", "id",
								"android")).setVisibility(View.GONE);
		dpd.show();

	}

	public void showDate() {

		// The picker is pinned to January 2010, so it always offers days 1 to 31, whatever month
		// is chosen elsewhere.
		int mDay = Calendar.getInstance().get(
				Calendar.DATE);
		int cDate = mDay;
		if (storeday != 0)
			cDate = storeday;

		tmpStoreday = storeday;
		DatePickerDialog dpd = new DatePickerDialog(this,
				new DatePickerDialog.OnDateSetListener() {

					@Override
					public void onDateSet(DatePicker view, int year,
							int monthOfYear, int dayOfMonth) {

						storeday = dayOfMonth;
						isUpdate = true;
						if (storeday < 10)
							btnDate.setText("0" + Integer.toString((storeday)));
						else
							btnDate.setText(Integer.toString(storeday));
					}
				}, 2010, 0, cDate) {
		};
		dpd.setButton(DialogInterface.BUTTON_NEGATIVE,
				getString(R.string.cancel), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (which == DialogInterface.BUTTON_NEGATIVE) {
							storeday = tmpStoreday;
							dialog.dismiss();
						}
					}
				});
		// Year and month spinners are hidden by their platform resource names, leaving only the
		// day spinner.
		dpd.getDatePicker()
				.findViewById(
						Resources.getSystem().getIdentifier("year", "id",
								"android")).setVisibility(View.GONE);
		dpd.getDatePicker()
				.findViewById(
						Resources.getSystem().getIdentifier("month", "id",
								"android")).setVisibility(View.GONE);
		dpd.show();
	}

	/**
	 * Represents an asynchronous login/registration task used to authenticate
	 * the user.
	 */
	public class GetUserRegistrationTask extends AsyncTask<Void, Void, Boolean> {
		JSONObject obj;

		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				// Cancels whatever request the previous ServerAccess has open before a new one is
				// made below.
				sa.cancelHTTPRequest();
			} catch (Exception e) {
			}
			String fb_id = "";
			if (isFromFacebook)
				try {
					fb_id = objFacebookData.getString("facebookid");
				} catch (Exception e) {

				}
			pref = new AppPreferences(getApplicationContext());

			// /////////// GCM registration
			gcm = GoogleCloudMessaging
					.getInstance(getApplicationContext());

			// The stored GCM id is reused. When it is empty, a new one is requested and saved. If
			// that request fails, an empty id is sent.
			String regid = pref.getRegistrationId();

			// Check if regid is already present
			if (regid.isEmpty() || regid.equals("")) {
				if (gcm == null) {
					gcm = GoogleCloudMessaging
							.getInstance(getApplicationContext());
				}
				try {
					if (regid.equals("")) {
						regid = gcm
								.register(CommonUtilities.SENDER_ID);
						pref.saveRegistrationId(regid);
					}
				} catch (Exception ex) {
					regid = "";
				}
			}
			final String phonenumber = mPhonenumber;
			// Unset day or year gives an empty date. Month 0 is a real month, so it isn't checked.
			// Day 7, month 2, year 1990 gives "07-03-1990", which matches DATE_FORMAT.
			dateOfBirth = storeday == 0 || storeyear == 0 ? "" : String.format(Locale.US, "%02d-%02d-%d", storeday, storemonth + 1, storeyear);
			sa = new ServerAccess();
			obj = sa.GetUserRegistration(mEmail, mFullName, mPassword,
					countryName, phonenumber, genderId, dateOfBirth,
					approxLocation, approx_latitude, approx_longitude, fb_id,
					regid, townName, address2, postalCode);
			// The Boolean result isn't used; onPostExecute reads obj instead.
			return null;
		}

		@Override
		protected void onPostExecute(final Boolean success) {
			try {
				// Status "101" shows the no-network toast. Status 1 saves the "msg" object as the
				// user detail and opens OptionalInfoActivity. Any other status toasts the "msg" text. A
				// null obj or a non-numeric Status leads to the generic error toast.
				int status = Integer.parseInt(obj.getString("Status"));
				if (obj.getString("Status").equals("101")) {
					Toast.makeText(
							getApplicationContext(),
							getResources().getString(R.string.error_no_network),
							Toast.LENGTH_LONG).show();
				} else {
					if (status == 1) {
						pref = new AppPreferences(getApplicationContext());

						obj = obj.getJSONObject("msg");
						pref.saveUserDetail(obj.toString());

						callOptionalMain();
					} else {
						Toast.makeText(getApplicationContext(),
								obj.getString("msg"), Toast.LENGTH_LONG).show();
					}
				}
			} catch (Exception e) {
				Toast.makeText(
						getApplicationContext(),
						getResources().getString(
								R.string.error_genric), Toast.LENGTH_LONG)
						.show();
			}

			// Runs after every outcome, including the catch. On success the activity has already
			// been told to finish.
			showProgress(false);
		}

		@Override
		protected void onCancelled() {

			// On cancel, the task reference is dropped and the overlay is hidden, so a new attempt
			// can start.
			mAuthTask = null;
			showProgress(false);
		}
	}

	/**
	 * Call Main Activity
	 */
	public void callMain() {
		// Clears everything above DashboardActivity in the back stack and finishes this screen.
		// The completion toast below is queued three times in a row.
		Intent parentActivityIntent = new Intent(this, DashboardActivity.class);
		parentActivityIntent.putExtra("index", CommonUtilities.LOGIN_INDEX);
		parentActivityIntent
				.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(parentActivityIntent);
		finish();
		for (int i = 0; i < 3; i++)
			Toast.makeText(
					getApplicationContext(),
					getResources().getString(
							R.string.txt_registration_completed),
					Toast.LENGTH_SHORT).show();
	}

	/**
	 * Call OptionalInfoActivity
	 */
	public void callOptionalMain() {

		Intent parentActivityIntent = new Intent(this,
				OptionalInfoActivity.class);
		parentActivityIntent.putExtra("index", CommonUtilities.LOGIN_INDEX);
		// A Facebook sign-up passes on its flag and raw profile JSON to the next screen.
		if (isFromFacebook) {
			parentActivityIntent.putExtra("IsFromFacebook", true);
			parentActivityIntent.putExtra("Data", objFacebookData.toString());
		}
		parentActivityIntent
				.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(parentActivityIntent);
		finish();
	}

	/**
	 * At the time of search location, it is required to convert from the
	 * Locations into JSON format for further process.
	 * 
	 * @param jsonObj
	 * @return
	 */
	public ArrayList<String> jsonToAddress(JSONObject jsonObj) {
		ArrayList<String> resultList = null;

		locationList = new ArrayList<Address>();
		// A null response, like an empty predictions array further down, gives one "No Result
		// Found" entry.
		if (jsonObj == null) {
			resultList = new ArrayList<String>();
			resultList.add("No Result Found");
			return resultList;
		}

		try {
			JSONArray predsJsonArray = jsonObj.getJSONArray("predictions");
			resultList = new ArrayList<String>(predsJsonArray.length());
			for (int i = 0; i < predsJsonArray.length(); i++) {
				Address item = new Address(Locale.ENGLISH);
				item.setAddressLine(0, predsJsonArray.getJSONObject(i)
						.getString("description"));
				item.setUrl(predsJsonArray.getJSONObject(i).getString(
						"place_id"));
				locationList.add(item);
				resultList.add(predsJsonArray.getJSONObject(i).getString(
						"description"));
			}
		} catch (Exception e) {
			// If "predictions" is missing, this returns null. A failure partway returns the
			// entries read so far.
			return resultList;
		}
		if (resultList.size() <= 0)
			resultList.add("No Result Found");
		return resultList;
	}

	private void setLoadingInit() {

		loadingAnimationOnFirst = AnimationUtils.loadAnimation(this,
				R.anim.zoom_in_first);
		loadingAnimationOffFirst = AnimationUtils.loadAnimation(this,
				R.anim.zoom_out_first);
		loadingAnimationOnSecond = AnimationUtils.loadAnimation(this,
				R.anim.zoom_in_second);
		loadingAnimationOffSecond = AnimationUtils.loadAnimation(this,
				R.anim.zoom_out_seconds);
		loadingAnimationOnThird = AnimationUtils.loadAnimation(this,
				R.anim.zoom_in_third);
		loadingAnimationOffThird = AnimationUtils.loadAnimation(this,
				R.anim.zomm_out_third);
		// Built on the UI thread in onCreate, so the animation callbacks run on the main looper.
		// The image views are found after this, but before any message can arrive.
		mLoadingHandler = new Handler(new Handler.Callback() {
			@Override
			public boolean handleMessage(Message msg) {

				if (currentAnimationIndex == 0) {
					imgLoading1.startAnimation(loadingAnimationOnFirst);
					imgLoading2.startAnimation(loadingAnimationOnSecond);
					imgLoading3.startAnimation(loadingAnimationOnThird);
					currentAnimationIndex += 1;
				} else if (currentAnimationIndex == 1) {
					imgLoading1.startAnimation(loadingAnimationOffFirst);
					imgLoading2.startAnimation(loadingAnimationOffSecond);
					imgLoading3.startAnimation(loadingAnimationOffThird);
					currentAnimationIndex = 0;
				}

				return true;
			}
		});
		// The dim backing stays visible inside the overlay at 60% opacity. Whether the whole
		// overlay shows is left to showProgress.
		viewLoadingBack.setVisibility(View.VISIBLE);
		viewLoadingBack.setAlpha(0.6f);
		imgLoading1 = (ImageView) viewLoading.findViewById(R.id.imgLoding1);
		imgLoading2 = (ImageView) viewLoading.findViewById(R.id.imgLoding2);
		imgLoading3 = (ImageView) viewLoading.findViewById(R.id.imgLoding3);
	}

	/**
	 * Display the Loading animation according its show
	 * 
	 * @param show
	 */
	private void showAnimation(boolean show) {
		if (show) {
			try {
				// Removing first keeps two copies of the loop from running at once if show is
				// requested twice.
				mLoadingHandler.removeCallbacks(mEvent);
			} catch (Exception ex) {
			}
			mLoadingHandler.post(mEvent);
		} else
			mLoadingHandler.removeCallbacks(mEvent);
	}

	/**
	 * Shows the progress UI and hides the login form.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
	private void showProgress(final boolean show) {

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
			int shortAnimTime = getResources().getInteger(
					android.R.integer.config_shortAnimTime);

			// Made visible before fading so a fade-in can be seen. At the end of a fade-out the
			// listener sets it to GONE, so it stops catching touches.
			viewLoading.setVisibility(View.VISIBLE);
			viewLoading.animate().setDuration(shortAnimTime)
					.alpha(show ? 1 : 0).setListener(new AnimatorListenerAdapter() {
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

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The result JSON is read key by key. A missing key or a bad number stops the rest, while
		// values already read stay set. The key "FortmatedAddress" is used as written.
		if (resultCode == RESULT_OK && requestCode == 1030) {
			try {

				JSONObject obj = new JSONObject(
						data.getStringExtra("Location"));
				approx_latitude = Double.parseDouble(obj
						.getString("approx_latitude"));
				approx_longitude = Double.parseDouble(obj
						.getString("approx_longitude"));
				countryId = Integer.parseInt(obj.getString("countryId"));
				countryName = obj.getString("countryName");
				phoneCode = obj.getString("phoneCode");
				townName = obj.getString("cityName");
				address2 = obj.getString("addressSecondLine");
				postalCode = obj.getString("postalCode");

				// Both fields start with "+code" so the user types the number after the country
				// prefix.
				if (!phoneCode.equals("")) {
					txtPhoneCode.setText("+" + phoneCode);
					txtPhoneNumber.setText("+" + phoneCode);
				}
				approxLocation = obj.getString("LocationName");
				txtLocation.setText(obj.getString("FortmatedAddress"));
				txtPhoneNumber.requestFocus();
			} catch (Exception e) {

			}
		}
	}

	// //////////// Adapter Class
	public class PlacesAutoCompleteAdapter extends ArrayAdapter<String> implements
			Filterable {
		private ArrayList<String> resultList;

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

		public View getCustomView(int position, View convertView,
				ViewGroup parent) {
			// A new row is inflated for each call; convertView is not reused.
			LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View row = inflater.inflate(
					R.layout.layout_card_spinner_item_map, parent, false);
			TextView label = (TextView) row.findViewById(R.id.lblItemName);
			label.setTypeface(CommonUtilities.GetFont(
					getApplicationContext().getAssets(),
					CommonUtilities.font_name));
			label.setText(resultList.get(position));
			return row;
		}

		@Override
		public Filter getFilter() {
			Filter filter = new Filter() {
				@Override
				protected FilterResults performFiltering(CharSequence constraint) {
					FilterResults filterResults = new FilterResults();
					// Runs on the Filter's worker thread and writes activity fields from there.
					// Each new query clears the picked country and coordinates, so a place picked
					// earlier does not survive editing the text.
					if (constraint != null) {
						countryId = -1;
						approx_latitude = 0.0;
						approx_longitude = 0.0;
						countryName = "";
						resultList = jsonToAddress(CommonUtilities
								.GetLocation(constraint.toString(), 0, false));

						filterResults.values = resultList;
						filterResults.count = resultList.size();
					}
					return filterResults;
				}

				@Override
				protected void publishResults(CharSequence constraint,
						FilterResults results) {
					// No results invalidates the list; otherwise the views are redrawn from
					// resultList.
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

	// //////////// Async Tasks

	/**
	 * Find the detail of Location with Place_id
	 */
	public class GetLocationDetailTask extends
			AsyncTask<String, Void, Void> {
		JSONObject obj;

		@Override
		protected Void doInBackground(String... params) {

			obj = CommonUtilities.GetLocationDetail(params[0], 0);
			return null;

		}

		@Override
		protected void onPostExecute(final Void success) {

			// Without a "result" key, no field changes. A failure partway leaves the values set up
			// to that point.
			if (obj.has("result")) {
				try {
					obj = obj.getJSONObject("result");
					JSONArray addCompJsonArray = obj
							.getJSONArray("address_components");
					for (int i = 0; i < addCompJsonArray.length(); i++) {
						// getString on the types array returns its JSON text, so contains matches
						// any type string that has "country" in it. Only the first match is used.
						if (addCompJsonArray.getJSONObject(i)
								.getString("types").contains("country")) {
							countryName = addCompJsonArray.getJSONObject(i)
									.getString("long_name");
							break;
						}
					}
					
					countryId = CommonUtilities.GetCountryId(countryName);
					// The phone code comes from the country name. When it isn't empty, both phone
					// fields are prefixed with "+" and the code.
					phoneCode = String.valueOf(CommonUtilities
							.GetPhoneCode(countryName));
					if (!phoneCode.equals("")) {
						txtPhoneCode.setText("+" + phoneCode);
						txtPhoneNumber.setText("+" + phoneCode);
					}

					obj = obj.getJSONObject("geometry");
					obj = obj.getJSONObject("location");
					// These two lines set the coordinates that attemptLogin checks for 0.0.
					approx_latitude = Double.valueOf(obj.getString("lat")
							.toString()); // latitude

					approx_longitude = Double.valueOf(obj.getString("lng")
							.toString()); // longitude

				} catch (Exception e) {

				}
			}
		}

		@Override
		protected void onCancelled() {
			mAuthTask = null;

		}
	}
}
