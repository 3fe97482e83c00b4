/*
 * Collects an optional date of birth and gender after sign-up, checks that the user is at least
 * mAgeRequired years old, sends both to the server and then opens the dashboard. Day, month and
 * year are each picked in their own DatePickerDialog with the other spinners hidden, and each
 * choice is kept in the store* fields and shown on its button. A launch marked as coming from
 * Facebook pre-fills these fields from the intent's JSON. Confirm runs attemptLogin, which
 * validates and starts SignUpBirthDateTask behind a fading overlay of three pulsing images driven
 * by mLoadingHandler and mEvent; success or Skip ends in callMain.
 */
package com.lorbetra.swaponceandroid;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.lorbetra.swaponceandroid.utils.AppPreferences;
import com.lorbetra.swaponceandroid.utils.CommonUtilities;
import com.lorbetra.swaponceandroid.webservice.ServerAccess;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class OptionalInfoActivity extends Activity {

    Button btnDate;
    Button btnMonth;
    Button btnYear;
    Button btnMale;
    Button btnFemale;
    Button btnConfirm;
    /**
     * Becomes true once any date part is picked or a Facebook birth date parses; attemptLogin
     * reports the date as missing while it is false.
     */
    boolean isUpdate = false;
    /**
     * Gender code sent to the server: 1 when the male button is highlighted (the default), 2 for
     * female.
     */
    int genderId = 1;
    TextView txtSkip;
    String dateOfBirth;
    /**
     * Month names indexed 0 to 11, matching the zero-based storemonth.
     */
    TypedArray months_array;
    boolean isFromFacebook = false;
    JSONObject objFacebookData;
    View viewLoading;
    View viewLoadingBack;
    AppPreferences pref;
    /**
     * Stored user record whose "id" field SignUpBirthDateTask sends; it falls back to an empty
     * object when the stored detail cannot be parsed.
     */
    JSONObject userObject;
    Animation loadingAnimationOnFirst, loadingAnimationOffFirst;
    Animation loadingAnimationOnSecond, loadingAnimationOffSecond;
    Animation loadingAnimationOnThird, loadingAnimationOffThird;
    ImageView imgLoading1, imgLoading2, imgLoading3;
    /**
     * Runs handleMessage from setLoadingInit on the main thread, so the loading images are only
     * touched there.
     */
    private Handler mLoadingHandler;
    private int currentAnimationIndex = 0;

    /**
     * Loop tick: it reposts itself after CommonUtilities.animationSpeed and sends one message, so
     * the images switch between zoom-in and zoom-out once per tick until showAnimation(false)
     * removes it.
     */
    private Runnable mEvent = new Runnable() {

        @Override
        public void run() {
            // Removing any pending copy first keeps at most one tick queued, so the cycle speed
            // does not double.
            mLoadingHandler.removeCallbacks(mEvent);
            mLoadingHandler.postDelayed(mEvent, CommonUtilities.animationSpeed);
            Message message = mLoadingHandler.obtainMessage();
            mLoadingHandler.sendMessage(message);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_optional_info);
        viewLoading = findViewById(R.id.viewLoading);
        viewLoadingBack = viewLoading.findViewById(R.id.viewLoadingBack);
        months_array = getResources().obtainTypedArray(R.array.month_array);
        InitViews();
        // The flag is read only when the extra exists; otherwise the manual-entry path stays in
        // force.
        if (getIntent().hasExtra("IsFromFacebook")) {
            isFromFacebook = getIntent().getBooleanExtra("IsFromFacebook", false);
        }
        if (isFromFacebook) {
            setFacebookData();
        }

        pref = new AppPreferences(this);
        // A missing or malformed stored record leaves an empty object; the task then fails to read
        // "id" and the user sees the generic error toast.
        try {
            userObject = new JSONObject(pref.getUserDetail());
        } catch (Exception e) {
            userObject = new JSONObject();
        }

        ApplyFont();
        setLoadingInit();
    }

    /**
     * Pre-fills date and gender from the "Data" extra, so it must run after InitViews has bound
     * the buttons and months_array is loaded.
     */
    public void setFacebookData() {
        try {
            objFacebookData = new JSONObject(getIntent().getStringExtra("Data"));
            try {
                // The "dob" value is split on "-" and read as day, month, year; any missing or
                // non-numeric part jumps to the empty catch and leaves the date buttons unchanged,
                // while the fields set before the failure keep their values.
                String dateofbrith[] = objFacebookData.getString("dob").split("-");
                storeyear = Integer.parseInt(dateofbrith[2]);
                // The month is moved to zero-based form to index months_array and to match
                // DatePicker; attemptLogin adds the 1 back.
                storemonth = Integer.parseInt(dateofbrith[1]) - 1;
                storeday = Integer.parseInt(dateofbrith[0]);

                if (storeday < 10) {
                    btnDate.setText("0" + Integer.toString(storeday));
                } else {
                    btnDate.setText(Integer.toString(storeday));
                }

                isUpdate = true;
                btnMonth.setText(months_array.getString(storemonth));
                btnYear.setText(Integer.toString(storeyear));
            } catch (Exception ex) {
            }

            try {
                // Both "1" and "0" map to male (genderId 1); any other value maps to female.
                if (objFacebookData.getString("gender").equals("1")) {
                    btnMale.setTextColor(getResources().getColor(R.color.text_color));
                    btnFemale.setTextColor(getResources().getColor(R.color.hint_color_2));
                    genderId = 1;
                } else if (objFacebookData.getString("gender").equals("0")) {
                    btnMale.setTextColor(getResources().getColor(R.color.text_color));
                    btnFemale.setTextColor(getResources().getColor(R.color.hint_color_2));
                    genderId = 1;
                } else {
                    btnFemale.setTextColor(getResources().getColor(R.color.text_color));
                    btnMale.setTextColor(getResources().getColor(R.color.hint_color_2));
                    genderId = 2;
                }
            } catch (Exception e) {
                // A missing "gender" key falls back to the male default.
                btnMale.setTextColor(getResources().getColor(R.color.text_color));
                btnFemale.setTextColor(getResources().getColor(R.color.hint_color_2));
                genderId = 1;
            }

        } catch (JSONException e1) {
            e1.printStackTrace();
        }
    }

    /**
     * Applies the shared font to the title, skip text and the buttons; the female button is not in
     * this list.
     */
    public void ApplyFont() {
        ((TextView) findViewById(R.id.txt_title)).setTypeface(CommonUtilities.GetFont(getAssets(), CommonUtilities.font_name));
        ((TextView) findViewById(R.id.txtSkip)).setTypeface(CommonUtilities.GetFont(getAssets(), CommonUtilities.font_name));
        ((Button) findViewById(R.id.male_button)).setTypeface(CommonUtilities.GetFont(getAssets(), CommonUtilities.font_name));
        ((Button) findViewById(R.id.date_button)).setTypeface(CommonUtilities.GetFont(getAssets(), CommonUtilities.font_name));
        ((Button) findViewById(R.id.month_button)).setTypeface(CommonUtilities.GetFont(getAssets(), CommonUtilities.font_name));
        ((Button) findViewById(R.id.year_button)).setTypeface(CommonUtilities.GetFont(getAssets(), CommonUtilities.font_name));
        ((Button) findViewById(R.id.btnConfirm)).setTypeface(CommonUtilities.GetFont(getAssets(), CommonUtilities.font_name));
    }

    /**
     * Loads the three zoom-in and zoom-out pairs and builds the handler that alternates between
     * them; currentAnimationIndex 0 plays the zoom-ins and moves to 1, and 1 plays the zoom-outs
     * and goes back to 0.
     */
    private void setLoadingInit() {

        loadingAnimationOnFirst = AnimationUtils.loadAnimation(this, R.anim.zoom_in_first);
        loadingAnimationOffFirst = AnimationUtils.loadAnimation(this, R.anim.zoom_out_first);

        loadingAnimationOnSecond = AnimationUtils.loadAnimation(this, R.anim.zoom_in_second);
        loadingAnimationOffSecond = AnimationUtils.loadAnimation(this, R.anim.zoom_out_seconds);

        loadingAnimationOnThird = AnimationUtils.loadAnimation(this, R.anim.zoom_in_third);
        loadingAnimationOffThird = AnimationUtils.loadAnimation(this, R.anim.zomm_out_third);

        // The ImageViews are assigned below, after this callback is built; it only runs once
        // showProgress posts mEvent, by which time they are set.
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

        // The dim backing is made visible at 60% opacity once here; showProgress only changes the
        // outer overlay.
        viewLoadingBack.setVisibility(View.VISIBLE);
        viewLoadingBack.setAlpha(0.6f);

        imgLoading1 = (ImageView) viewLoading.findViewById(R.id.imgLoding1);
        imgLoading2 = (ImageView) viewLoading.findViewById(R.id.imgLoding2);
        imgLoading3 = (ImageView) viewLoading.findViewById(R.id.imgLoding3);
    }

    /**
     * Starts or stops the image loop; removing first on start means repeated calls never stack
     * several ticks.
     */
    private void showAnimation(boolean show) {
        if (show) {
            try {
                mLoadingHandler.removeCallbacks(mEvent);
            } catch (Exception ex) {
            }
            mLoadingHandler.post(mEvent);
        } else
            mLoadingHandler.removeCallbacks(mEvent);
    }

    /**
     * Shows or hides the loading overlay.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    private void showProgress(final boolean show) {
        // On Honeycomb MR2 and later the ViewPropertyAnimator APIs are used
        // to fade the loading overlay in or out.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            // On these versions the overlay fades to full or zero opacity over the system short
            // animation time.
            int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

            // Made visible before fading so that a fade-in can be seen; a fade-out starts from the
            // current state.
            viewLoading.setVisibility(View.VISIBLE);
            viewLoading.animate().setDuration(shortAnimTime).alpha(show ? 1 : 0).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    // After a fade-out the overlay is removed from layout so it no longer covers
                    // the screen.
                    viewLoading.setVisibility(show ? View.VISIBLE : View.GONE);
                }
            });
        } else {
            viewLoading.setVisibility(show ? View.VISIBLE : View.GONE);
        }
        showAnimation(show);
    }

    /**
     * Binds the buttons and wires each to its picker, its gender choice, confirm or skip; gender
     * taps swap the two highlight colours and set genderId.
     */
    public void InitViews() {
        btnDate = (Button) findViewById(R.id.date_button);
        btnMonth = (Button) findViewById(R.id.month_button);
        btnYear = (Button) findViewById(R.id.year_button);
        btnMale = (Button) findViewById(R.id.male_button);
        btnFemale = (Button) findViewById(R.id.female_button);

        btnConfirm = (Button) findViewById(R.id.btnConfirm);
        txtSkip = (TextView) findViewById(R.id.txtSkip);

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

        btnMale.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                btnMale.setTextColor(getResources().getColor(R.color.text_color));
                btnFemale.setTextColor(getResources().getColor(R.color.hint_color_2));
                genderId = 1;
            }
        });

        btnFemale.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                btnFemale.setTextColor(getResources().getColor(R.color.text_color));
                btnMale.setTextColor(getResources().getColor(R.color.hint_color_2));
                genderId = 2;
            }
        });

        btnConfirm.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                attemptLogin();
            }
        });

        txtSkip.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                callMain();
            }
        });

    }

    /**
     * Minimum age in years, used both to cap the year picker and in the age check in attemptLogin.
     */
    int mAgeRequired = 12;
    /**
     * Chosen date parts; 0 means not chosen, so a January (month 0) choice cannot be told apart
     * from no month.
     */
    int storeyear = 0;
    int storemonth = 0;
    int storeday = 0;

    /**
     * Value saved when a picker opens, which Cancel puts back.
     */
    int tmpStoreyear = 0;
    int tmpStoremonth = 0;
    int tmpStoreday = 0;

    /**
     * Shows a picker with only the month spinner visible and stores the zero-based month chosen.
     */
    public void showMonths() {
        final Calendar c = Calendar.getInstance();
        int mMonth = c.get(Calendar.MONTH);
        int cMonth = mMonth;

        // Starts on the stored month, or on the current month when storemonth is 0.
        if (storemonth != 0) {
            cMonth = storemonth;
        }
        tmpStoremonth = storemonth;

        // The year is fixed at 2010 and the day at 1 so that every month can be chosen; only the
        // month value is used.
        DatePickerDialog dpd = new DatePickerDialog(OptionalInfoActivity.this, new DatePickerDialog.OnDateSetListener() {

            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                storemonth = monthOfYear;
                isUpdate = true;
                btnMonth.setText(months_array.getString(storemonth));
            }
        }, 2010, cMonth, 1) {
        };
        dpd.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == DialogInterface.BUTTON_NEGATIVE) {
                    storemonth = tmpStoremonth;
                    dialog.dismiss();
                }
            }
        });
        dpd.setTitle("");
        // The system ids "day" and "year" locate the built-in spinners so they can be hidden.
        dpd.getDatePicker().findViewById(Resources.getSystem().getIdentifier("day", "id", "android")).setVisibility(View.GONE);
        dpd.getDatePicker().findViewById(Resources.getSystem().getIdentifier("year", "id", "android")).setVisibility(View.GONE);

        dpd.show();
    }

    /**
     * Shows a year-only picker that opens at the stored year, or at mAgeRequired years before the
     * current year.
     */
    public void showYear() {
        final Calendar c = Calendar.getInstance();
        final int mYear = c.get(Calendar.YEAR);

        // For a current year of N the default is N - 12, the latest year allowed.
        int cYear = mYear - mAgeRequired;

        if (storeyear != 0) {
            cYear = storeyear;
        }
        tmpStoreyear = storeyear;
        DatePickerDialog dpd = new DatePickerDialog(OptionalInfoActivity.this, new DatePickerDialog.OnDateSetListener() {

            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                storeyear = year;
                isUpdate = true;
                btnYear.setText(Integer.toString(storeyear));
            }
        }, cYear, 0, 1) {

            @Override
            public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                // Any year past N - 12 is pushed back to January 31 of N - 12, so the spinner
                // cannot pass the age limit.
                int mY = mYear - mAgeRequired;

                if (year > mY) {
                    view.updateDate(mY, 0, 31);
                }
            }

        };
        dpd.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == DialogInterface.BUTTON_NEGATIVE) {
                    storeyear = tmpStoreyear;
                    dialog.dismiss();
                }
            }
        });

        dpd.setTitle("");
        dpd.getDatePicker().findViewById(Resources.getSystem().getIdentifier("day", "id", "android")).setVisibility(View.GONE);
        dpd.getDatePicker().findViewById(Resources.getSystem().getIdentifier("month", "id", "android")).setVisibility(View.GONE);
        dpd.show();
    }

    /**
     * Shows a day-only picker; the year 2010 and January are fixed, and January's 31 days make
     * every day from 1 to 31 selectable.
     */
    public void showDate() {
        final Calendar c = Calendar.getInstance();
        final int mDay = c.get(Calendar.DAY_OF_MONTH);
        int cDate = mDay;
        if (storeday != 0) {
            cDate = storeday;
        }

        tmpStoreday = storeday;

        // Days below 10 are shown with a leading zero, e.g. 5 becomes "05", which attemptLogin
        // then reads back from the button text.
        DatePickerDialog dpd = new DatePickerDialog(OptionalInfoActivity.this, new DatePickerDialog.OnDateSetListener() {

            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                storeday = dayOfMonth;
                isUpdate = true;
                if (storeday < 10) {
                    btnDate.setText("0" + Integer.toString(storeday));
                } else {
                    btnDate.setText(Integer.toString(storeday));
                }
            }
        }, 2010, 0, cDate) {
        };
        dpd.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == DialogInterface.BUTTON_NEGATIVE) {
                    storeday = tmpStoreday;
                    dialog.dismiss();
                }
            }
        });
        dpd.setTitle("");
        dpd.getDatePicker().findViewById(Resources.getSystem().getIdentifier("year", "id", "android")).setVisibility(View.GONE);
        dpd.getDatePicker().findViewById(Resources.getSystem().getIdentifier("month", "id", "android")).setVisibility(View.GONE);

        dpd.show();
    }

    /**
     * Opens the dashboard at the login tab, clearing activities above it, and closes this screen.
     */
    public void callMain() {
        Intent parentActivityIntent = new Intent(this, DashboardActivity.class);
        parentActivityIntent.putExtra("index", CommonUtilities.LOGIN_INDEX);
        parentActivityIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(parentActivityIntent);
        finish();

        // The three toasts are queued one after another, keeping the completion message on screen
        // longer than a single short toast.
        for (int j = 0; j < 3; j++) {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.txt_registration_completed), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Day-month-year pattern shared by isDateValid, attemptLogin and the server value.
     */
    static final String DATE_FORMAT = "dd-MM-yyyy";

    /**
     * This method is used to check date is valid or not.
     * 
     * @param date
     * @return boolean value,true if date is valid else false.
     */
    public static boolean isDateValid(String date) {
        // Non-lenient parsing rejects impossible dates, so "31-2-2010" fails instead of rolling
        // into March; a single-digit month such as "3" still parses.
        boolean valid = false;
        try {
            SimpleDateFormat df = new SimpleDateFormat(DATE_FORMAT);
            df.setLenient(false);
            df.parse(date);
            valid = true;
        } catch (ParseException e) {
            valid = false;
        }
        return valid;
    }

    /**
     * This method is used to get different between two date objects.
     * 
     * @param first First Date
     * @param last Last Date
     * @return year difference between two dates.
     */
    public static int getDiffYears(Date first, Date last) {
        // Whole years from first to last, reduced by one when last has not yet reached first's
        // month and day.
        Calendar a = getCalendar(first);
        Calendar b = getCalendar(last);
        int diff = b.get(Calendar.YEAR) - a.get(Calendar.YEAR);
        // Example: day 15 of month 6 against day 14 of month 6 twelve years later gives 12, then
        // the day test lowers it to 11.
        if (a.get(Calendar.MONTH) > b.get(Calendar.MONTH) || (a.get(Calendar.MONTH) == b.get(Calendar.MONTH) && a.get(Calendar.DATE) > b.get(Calendar.DATE))) {
            diff--;
        }
        return diff;
    }

    /**
     * This method is used to get calender instance from date.
     * 
     * @param date
     * @return Calender instance of given date.
     */
    public static Calendar getCalendar(Date date) {
        // A US-locale Gregorian calendar so the YEAR, MONTH and DATE fields used by getDiffYears
        // are read consistently.
        Calendar cal = Calendar.getInstance(Locale.US);
        cal.setTime(date);
        return cal;
    }

    /**
     * Validates the chosen date and age, then sends the data if the network is available; a
     * failure shows the last error message set.
     */
    public void attemptLogin() {
        boolean cancel = false;

        String message = "";

        // The check does not stop here; a later invalid-date or age message replaces this one.
        if (!isUpdate) {
            message = getString(R.string.error_field_required_date_of_birth);
            cancel = true;
        }
        // Builds e.g. "05-3-1999" from day button "05", storemonth 2 and storeyear 1999; the month
        // has no leading zero, which the pattern accepts.
        String DOB = btnDate.getText() + "-" + (storemonth + 1) + "-" + storeyear;

        if (!isDateValid(DOB)) {
            message = getString(R.string.error_field_valid_date);
            cancel = true;
        } else {
            SimpleDateFormat format = new SimpleDateFormat(DATE_FORMAT);
            try {
                Date date = format.parse(DOB);

                Date today = new Date();
                // Users younger than mAgeRequired years on today's date are rejected.
                if (getDiffYears(date, today) < mAgeRequired) {
                    message = getString(R.string.error_field_valid_age);
                    cancel = true;
                }

            } catch (ParseException e) {
                message = getString(R.string.error_field_valid_date);
                cancel = true;
            }
        }

        if (cancel) {
            CommonUtilities.AlertDialog(message, this);
        } else {

            // The same string as DOB is kept in a field for SignUpBirthDateTask to read off the
            // main thread.
            dateOfBirth = btnDate.getText() + "-" + (storemonth + 1) + "-" + storeyear;

            CommonUtilities.hideSoftKeyboard(this);

            if (!CommonUtilities.isNetworkAvailable(getApplicationContext())) {
                CommonUtilities.showToast(getResources().getString(R.string.error_no_internet), this);
            } else {
                showProgress(true);
                mAuthTask = new SignUpBirthDateTask();
                // On Honeycomb and later the task runs on the thread pool instead of the default
                // serial executor.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    mAuthTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
                } else {
                    mAuthTask.execute(new Void[0]);
                }
            }
        }
    }

    /**
     * The running sign-up task; only assigned here, never cancelled.
     */
    SignUpBirthDateTask mAuthTask = null;

    /**
     * Sends the user id, genderId and dateOfBirth in the background, then acts on the server's
     * "Status" on the main thread.
     */
    public class SignUpBirthDateTask extends AsyncTask<Void, Void, Boolean> {
        JSONObject obj;

        @Override
        protected Boolean doInBackground(Void... params) {

            ServerAccess sa = new ServerAccess();

            try {
                // A missing or non-numeric "id" is logged and leaves obj null.
                obj = sa.SignUpBirthDate(Integer.parseInt(userObject.getString("id")), genderId, dateOfBirth);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // The result is always null; onPostExecute decides only from obj.
            return null;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            try {
                // Parsing comes first, so a null obj or non-numeric "Status" reaches the catch and
                // shows the generic error.
                int status = Integer.parseInt(obj.getString("Status"));

                // "101" means no network; status 1 completes the flow, and any other status shows
                // the server's "msg" text.
                if (obj.getString("Status").equals("101")) {
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_no_network), Toast.LENGTH_LONG).show();
                } else {
                    if (status == 1) {
                        callMain();
                    } else {
                        Toast.makeText(getApplicationContext(), obj.getString("msg"), Toast.LENGTH_LONG).show();
                    }
                }
            } catch (Exception e) {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_genric), Toast.LENGTH_LONG).show();
            }
            // The overlay is hidden after every outcome, even after callMain has finished the
            // activity.
            showProgress(false);
        }

        @Override
        protected void onCancelled() {
            // Cancellation also hides the overlay and stops the image loop.
            showProgress(false);
        }
    }

}
