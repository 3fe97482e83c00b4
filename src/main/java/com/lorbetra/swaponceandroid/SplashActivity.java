/*
 * Launch screen that either forwards a user with stored details straight to the dashboard or
 * offers Facebook sign-in, app login and sign-up. Facebook login runs through the LoginButton and
 * UiLifecycleHelper into SessionStatusCallback, then onSessionStateChange, then updateView, which
 * reads the Graph profile into the fb_ fields. CheckFacebookUserTask then asks the server whether
 * that Facebook id is known. A known user's details are saved and DashboardActivity opens; a new
 * user goes either to SignUpWithFacebookTask or to RegisterActivity with the profile prefilled.
 * The callOnce counter is shared by these callbacks so that one login triggers a single profile
 * fetch, and showProgress drives the loading overlay while requests run.
 */
package com.lorbetra.swaponceandroid;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.model.GraphUser;
import com.facebook.widget.LoginButton;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.lorbetra.swaponceandroid.utils.AppPreferences;
import com.lorbetra.swaponceandroid.utils.CommonUtilities;
import com.lorbetra.swaponceandroid.utils.GetCommonDetails;
import com.lorbetra.swaponceandroid.webservice.ServerAccess;

import java.util.Arrays;

import org.json.JSONObject;

public class SplashActivity extends Activity {

    /**
     * Zoom-in ("On") and zoom-out ("Off") animations for the three loading dots; the loading
     * handler plays one set or the other on each tick.
     */
    Animation loadingAnimationOnFirst;
    Animation loadingAnimationOnSecond;
    Animation loadingAnimationOnThird;
    Animation loadingAnimationOffFirst;
    Animation loadingAnimationOffSecond;
    Animation loadingAnimationOffThird;

    ServerAccess sa;
    AppPreferences pref;

    private UiLifecycleHelper uiHelper;
    private Session.StatusCallback statusCallback = new SessionStatusCallback();

    /**
     * Profile values filled by updateView from the Graph user; an empty string or a gender of 0
     * marks a value that could not be read.
     */
    String fb_token;
    String fb_name;
    String fb_email;
    /**
     * 1 for "male", 2 for any other gender value present, 0 when the profile has none.
     */
    int fb_gender;
    String fb_dateOfBirth;
    String fb_userId;
    String fb_country;
    String fb_phone;
    /**
     * Stored user JSON from AppPreferences; an empty string means no user has signed in on this
     * device.
     */
    String userDetail;
    GoogleCloudMessaging gcm;
    ImageView imgLoading1;
    ImageView imgLoading2;
    ImageView imgLoading3;
    View viewLoading;
    View viewLoadingBack;
    TextView txtFbSignin;
    TextView txtSwpSignin;

    /**
     * Opens the dashboard when the common-details broadcast reports INITVALUEUPDATED, but only if
     * a user is already stored.
     */
    BroadcastReceiver recieve = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(CommonUtilities.broadcastName)) {
                if (!userDetail.equals("")) {
                    if (intent.hasExtra("Status") && intent.getStringExtra("Status").equals(CommonUtilities.INITVALUEUPDATED)) {
                        callMain();
                    }
                }
            }
        }
    };

    /**
     * Gate shared by the session callbacks and the Facebook click handler: a profile fetch starts
     * only while it is 0, and it is then moved off 0 so that repeated session callbacks do not
     * start a second fetch.
     */
    Integer callOnce = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_splash);

        pref = new AppPreferences(getApplicationContext());
        userDetail = pref.getUserDetail();

        // The request sends "ALL" plus the stored user id; parsing an empty or invalid userDetail
        // throws, so the id falls back to "0".
        String[] param = new String[2];
        param[0] = "ALL";
        try {
            JSONObject obj = new JSONObject(userDetail);
            param[1] = obj.getString("id");
        } catch (Exception e) {
            param[1] = "0";
        }
        GetCommonDetails commonDetails = new GetCommonDetails(getApplicationContext(), param);
        // A stored user skips the sign-in choices entirely; only when none is stored are the
        // social buttons shown and the common details fetched.
        if (!userDetail.equals("")) {
            callMain();
        } else {
            findViewById(R.id.socialView).setVisibility(View.VISIBLE);
            commonDetails.call();
        }

        // The helper must get onCreate, onResume and onActivityResult, because it delivers
        // Facebook session changes to statusCallback.
        uiHelper = new UiLifecycleHelper(this, statusCallback);
        uiHelper.onCreate(savedInstanceState);

        final LoginButton authButton = (LoginButton) findViewById(R.id.authButton);
        // These permissions make birthday, location and email available to updateView; without
        // them those fields stay empty.
        authButton.setReadPermissions(Arrays.asList("user_location", "user_birthday", "email", "basic_info"));

        authButton.setSessionStatusCallback(new com.facebook.Session.StatusCallback() {
            @Override
            public void call(com.facebook.Session session, com.facebook.SessionState state, Exception exception) {
            }
        });


        txtFbSignin = (TextView) findViewById(R.id.txtFacebook);
        txtSwpSignin = (TextView) findViewById(R.id.txtLorbeTra);
        txtFbSignin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reset so the check below passes and this click can start a fetch.
                callOnce = 0;
                Session session = Session.getActiveSession();
                if (session != null && session.isOpened()) {
                    if (callOnce.equals(0)) {
                        updateView(session);
                        callOnce++;
                    } else {
                        callOnce = 0;
                    }
                } else {
                    // No open session, so the hidden LoginButton starts the Facebook login; its
                    // result comes back through onActivityResult and then statusCallback.
                    authButton.performClick();
                }
            }
        });
        txtSwpSignin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent parentActivityIntent = new Intent(SplashActivity.this, LoginActivity.class);
                startActivity(parentActivityIntent);
                finish();
            }
        });
        findViewById(R.id.txtSignUP).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent parentActivityIntent = new Intent(SplashActivity.this, RegisterActivity.class);
                parentActivityIntent.putExtra("From", 1);
                startActivity(parentActivityIntent);
                finish();
            }
        });

        setLoadingInit();
        ApplyFont();

        // Set after all setup so that the first session callback only resets the gate to 0 instead
        // of fetching. For example, at -1 the callback takes the else branch and sets 0, and the
        // next callback can then fetch.
        callOnce = -1;
    }

    @Override
    public void onPause() {
        super.onPause();
        // unregisterReceiver throws IllegalArgumentException if the receiver is not registered;
        // that case is ignored here.
        try{
            unregisterReceiver(recieve);
        } catch (Exception e){

        }
    }

    @Override
    public void onResume() {
        // Registered again on every resume to match the unregister in onPause.
        registerReceiver(recieve, new IntentFilter(CommonUtilities.broadcastName));
        uiHelper.onResume();
        super.onResume();
    }

    /**
     * All labels use the app font; only the sign-up link uses the bold variant.
     */
    public void ApplyFont() {
        ((TextView) findViewById(R.id.lblSplashText1)).setTypeface(CommonUtilities.GetFont(getAssets(), CommonUtilities.font_name));
        ((TextView) findViewById(R.id.lblSplashText2)).setTypeface(CommonUtilities.GetFont(getAssets(), CommonUtilities.font_name));
        ((TextView) findViewById(R.id.txtFacebook)).setTypeface(CommonUtilities.GetFont(getAssets(), CommonUtilities.font_name));
        ((TextView) findViewById(R.id.txtLorbeTra)).setTypeface(CommonUtilities.GetFont(getAssets(), CommonUtilities.font_name));
        ((TextView) findViewById(R.id.lblNoAccount)).setTypeface(CommonUtilities.GetFont(getAssets(), CommonUtilities.font_name));
        ((TextView) findViewById(R.id.txtSignUP)).setTypeface(CommonUtilities.GetFont(getAssets(), CommonUtilities.font_name_bold));
    }

    /**
     * CLEAR_TOP with NEW_TASK, plus finish(), keeps this screen out of the back stack, so Back
     * from the dashboard does not return here.
     */
    public void callMain() {
        Intent parentActivityIntent = new Intent(this, DashboardActivity.class);
        parentActivityIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(parentActivityIntent);
        finish();
    }

    public void callLogin() {
    }

    /**
     * Returns true only when every profile value needed for direct sign-up is present. updateView
     * sets fb_phone to "" just before the server check, so after that path this check stops at the
     * phone test and the user is sent to RegisterActivity.
     */
    public boolean checkAllFacebookDataValid() {
        if (fb_name.equals("")) {
            return false;
        } else if (fb_dateOfBirth.equals("")) {
            return false;
        } else if (fb_email.equals("")) {
            return false;
        } else if (fb_gender == 0) {
            return false;
        } else if (fb_name.equals("")) {
            return false;
        } else if (fb_country.equals("")) {
            return false;
        } else if (fb_phone.equals("")) {
            return false;
        } else {
            return true;
        }
    }

    private class SessionStatusCallback implements Session.StatusCallback {
        @Override
        public void call(Session session, SessionState state, Exception exception) {
            // While callOnce is 0, onSessionStateChange sees it still at 0 and fetches, which
            // raises it to 1; the ++ here then makes it 2. The next callback resets it to 0, so
            // callbacks alternate between fetching and resetting.
            if (callOnce.equals(0)) {
                onSessionStateChange(session, session.getState(), exception);
                callOnce++;
            } else {
                callOnce = 0;
            }
        }
    }

    private void onSessionStateChange(Session session, com.facebook.SessionState state, Exception exception) {
        if (session != null && session.isOpened()) {
            if (callOnce.equals(0)) {
                updateView(session);
                callOnce++;
            } else {
                callOnce = 0;
            }
        } else if (state.isClosed()) {
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Reset before the helper processes the login result, so the session callback it triggers
        // is allowed to fetch the profile.
        callOnce = 0;
        super.onActivityResult(requestCode, resultCode, data);
        uiHelper.onActivityResult(requestCode, resultCode, data);
    }

    private void updateView(Session session) {
        // The overlay stays up until the server check finishes, or is hidden right away if the
        // profile request brings no user.
        showProgress(true);
        Request request = Request.newMeRequest(session, new Request.GraphUserCallback() {
            @Override
            public void onCompleted(GraphUser me, Response response) {
                // Responses are only handled for the session that issued the request, and only
                // when it brought a user. Otherwise (a failed request gives none) the spinner is
                // just hidden.
                if (response.getRequest().getSession() == session && me != null) {
                    String bDate;
                    String bLocaion;
                    fb_name = "";
                    try {
                        fb_name = me.getFirstName() + " " + me.getLastName();
                    } catch (Exception e) {
                        fb_name = "";
                    }
                    fb_dateOfBirth = "";
                    try {
                        // A missing key makes get() return null and toString() throw, so the catch
                        // leaves the date empty.
                        if (me.asMap().get("birthday").toString() != null && !me.asMap().get("birthday").toString().equals("null")) {
                            bDate = me.asMap().get("birthday").toString();
                            String[] dob = bDate.split("/");
                            // Reorders the first two slash-separated parts, e.g. "04/23/1990"
                            // becomes "23-04-1990"; fewer than three parts throws and leaves the
                            // date empty.
                            fb_dateOfBirth = dob[1] + "-" + dob[0] + "-" + dob[2];
                        }
                    } catch (Exception e) {
                        fb_dateOfBirth = "";
                    }
                    fb_gender = 0;
                    try {
                        // "male" maps to 1 and any other present value to 2; a missing key throws
                        // and leaves 0.
                        if (me.asMap().get("gender").toString() != null && !me.asMap().get("gender").toString().equals("null")) {
                            if (me.asMap().get("gender").toString().equals("male")) {
                                fb_gender = 1;
                            } else {
                                fb_gender = 2;
                            }
                        }
                    } catch (Exception e) {
                        fb_gender = 0;
                    }
                    fb_country = "";
                    try {
                        if (me.getLocation().getName() != null && !me.getLocation().getName().equals("null")) {
                            bLocaion = me.getLocation().getName();
                            // Takes the text after the first ", " as the country, e.g. "Paris,
                            // France" gives "France"; a name without a comma throws and leaves the
                            // country empty.
                            String[] location = bLocaion.split(", ");
                            fb_country = location[1].trim();
                        }
                    } catch (Exception e) {
                        fb_country = "";
                    }
                    fb_userId = me.getId();
                    fb_email = "";
                    String email = "";
                    try {
                        email = me.asMap().get("email").toString();
                        fb_email = email;
                    } catch (Exception e) {
                        email = "";
                    }
                    fb_token = "";
                    // The access token is kept only when an email was read.
                    if (!email.toString().equals("")) {
                        fb_token = session.getAccessToken();
                    }
                    fb_phone = "";
                    // Kept in a field so that SignUpWithFacebookTask.onCancelled can clear it.
                    mFacebookUserTask = new CheckFacebookUserTask();
                    mFacebookUserTask.execute(me.getId());
                } else {
                    showProgress(false);
                }
            }
        });
        request.executeAsync();
    }

    CheckFacebookUserTask mFacebookUserTask;

    /**
     * Asks the server whether the Facebook id passed to execute() already has an account, and
     * routes the user based on the returned Status.
     */
    public class CheckFacebookUserTask extends AsyncTask<String, Void, Void> {
        JSONObject obj;

        @Override
        protected Void doInBackground(String... params) {
            try {
                // Cancels any request still pending on the shared ServerAccess; if sa is still
                // null the call throws and a new instance is created instead.
                sa.cancelHTTPRequest();
            } catch (Exception e) {
                sa = new ServerAccess();
            }
            try {
                // On failure obj stays null, so onPostExecute throws and shows the generic error.
                obj = sa.CheckForNewUser(params[0]);
            } catch (Exception e) {

            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            try {
                // Parsed before the branches, so a non-numeric Status lands in the catch. "101"
                // means no network, 0 an unknown Facebook id and 1 an existing user whose "msg"
                // object is stored.
                int status = Integer.parseInt(obj.getString("Status"));
                if (obj.getString("Status").equals("101")) {
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_no_network), Toast.LENGTH_LONG).show();
                    showProgress(false);
                } else if (status == 0) {
                    if (checkAllFacebookDataValid()) {
                        // From Honeycomb on, execute() runs tasks one after another, so the thread
                        // pool is used so that sign-up does not wait behind other queued tasks.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                            new SignUpWithFacebookTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        } else {
                            new SignUpWithFacebookTask().execute();
                        }
                    } else {
                        Intent mIntent = new Intent(SplashActivity.this, RegisterActivity.class);
                        mIntent.putExtra("From", 1);
                        mIntent.putExtra("IsFromFacebook", true);
                        try {
                            // Prefilled registration data, including the country id looked up from
                            // the country name and the Facebook id and token.
                            JSONObject obj = new JSONObject();
                            obj.put("name", fb_name);
                            obj.put("email", fb_email);
                            obj.put("dob", fb_dateOfBirth);
                            obj.put("gender", fb_gender);
                            obj.put("country", CommonUtilities.GetCountryId(fb_country));
                            obj.put("location", fb_country);
                            obj.put("phone", fb_phone);
                            obj.put("facebookid", fb_userId);
                            obj.put("facebooktoken", fb_token);
                            mIntent.putExtra("Data", obj.toString());
                            startActivity(mIntent);
                            finish();
                        } catch (Exception e) {

                        }
                        showProgress(false);
                    }
                } else if (status == 1) {
                    AppPreferences pref = new AppPreferences(getApplicationContext());
                    obj = obj.getJSONObject("msg");
                    pref.saveUserDetail(obj.toString());
                    callMain();
                    showProgress(false);
                }

            } catch (Exception e) {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_genric), Toast.LENGTH_LONG).show();
                showProgress(false);
            }
        }
    }

    /**
     * Registers the Facebook user on the server, first getting a messaging registration id when
     * none is stored; its Boolean result is always null and is ignored.
     */
    public class SignUpWithFacebookTask extends AsyncTask<Void, Void, Boolean> {
        JSONObject obj;

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                sa.cancelHTTPRequest();
            } catch (Exception e) {
                sa = new ServerAccess();
            }
            try {
                gcm = GoogleCloudMessaging.getInstance(getApplicationContext());
                String regid = pref.getRegistrationId();
                // A failed GCM registration leaves regid empty, and the server call still runs
                // with that empty id.
                if (regid.isEmpty() || regid.equals("")) {
                    if (gcm == null) {
                        gcm = GoogleCloudMessaging.getInstance(getApplicationContext());
                    }
                    try {
                        if (regid.equals("")) {
                            regid = gcm.register(CommonUtilities.SENDER_ID);
                            pref.saveRegistrationId(regid);
                        }
                    } catch (Exception e) {
                        regid = "";
                    }
                }
                obj = sa.GetUserRegistration(fb_email, fb_name, "", fb_country, "", fb_gender, fb_dateOfBirth, "", 0.0d, 0.0d, fb_userId, regid, "", "", "");
                Log.i("tag", "tag=" + CommonUtilities.GetCountryId(fb_country));
            } catch (Exception e) {

            }
            return null;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            try {
                // Status 1 saves the returned "msg" user and opens the dashboard; any other status
                // except "101" shows the server's "msg" text.
                int status = Integer.parseInt(obj.getString("Status"));
                if (obj.getString("Status").equals("101")) {
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_no_network), Toast.LENGTH_LONG).show();
                } else if (status == 1) {
                    AppPreferences pref = new AppPreferences(getApplicationContext());
                    obj = obj.getJSONObject("msg");
                    pref.saveUserDetail(obj.toString());
                    callMain();
                } else {
                    Toast.makeText(getApplicationContext(), obj.getString("msg"), Toast.LENGTH_LONG).show();
                }
            } catch (Exception e) {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_genric), Toast.LENGTH_LONG).show();
            }
            showProgress(false);
        }

        @Override
        protected void onCancelled() {
            mFacebookUserTask = null;
        }
    }

    /**
     * Loads the dot animations and builds the handler that plays them; the image views are looked
     * up after the handler is built because it only uses them when a message arrives.
     */
    private void setLoadingInit() {
        viewLoading = findViewById(R.id.viewLoading);
        viewLoadingBack = viewLoading.findViewById(R.id.viewLoadingBack);
        loadingAnimationOnFirst = AnimationUtils.loadAnimation(this, R.anim.zoom_in_first);
        loadingAnimationOffFirst = AnimationUtils.loadAnimation(this, R.anim.zoom_out_first);
        loadingAnimationOnSecond = AnimationUtils.loadAnimation(this, R.anim.zoom_in_second);
        loadingAnimationOffSecond = AnimationUtils.loadAnimation(this, R.anim.zoom_out_seconds);
        loadingAnimationOnThird = AnimationUtils.loadAnimation(this, R.anim.zoom_in_third);
        loadingAnimationOffThird = AnimationUtils.loadAnimation(this, R.anim.zomm_out_third);

        mLoadingHandler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                // currentAnimationIndex alternates between 0 and 1, so successive ticks zoom the
                // dots in and then out.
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

        viewLoadingBack.setVisibility(View.VISIBLE);
        // A 0.6 alpha lets the screen show dimmed through the overlay background.
        viewLoadingBack.setAlpha(0.6f);
        imgLoading1 = (ImageView) viewLoading.findViewById(R.id.imgLoding1);
        imgLoading2 = (ImageView) viewLoading.findViewById(R.id.imgLoding2);
        imgLoading3 = (ImageView) viewLoading.findViewById(R.id.imgLoding3);
    }

    private Handler mLoadingHandler;
    private int currentAnimationIndex = 0;
    // Events
    private Runnable mEvent = new Runnable() {
        public void run() {
            // Removing a pending copy first keeps a single repeating chain running.
            mLoadingHandler.removeCallbacks(mEvent);
            mLoadingHandler.postDelayed(mEvent, CommonUtilities.animationSpeed);
            Message m = mLoadingHandler.obtainMessage();
            mLoadingHandler.sendMessage(m);
        }
    };

    private void showAnimation(final boolean show) {
        if (show) {
            try {
                // Clears any chain already running, so that calling this twice in a row does not
                // double the tick rate.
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
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

            // Made visible before fading in, since alpha changes have no visible effect on a GONE
            // view.
            viewLoading.setVisibility(View.VISIBLE);

            viewLoading.animate().setDuration(shortAnimTime).alpha((show ? 1 : 0))
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            // Only after the fade ends is the overlay set to GONE when hiding, so
                            // it stops covering the controls beneath it.
                            viewLoading.setVisibility(show ? View.VISIBLE : View.GONE);
                        }
                    });
        } else {
            // Before HONEYCOMB_MR2 the overlay is simply shown or hidden, with no fade.
            viewLoading.setVisibility(show ? View.VISIBLE : View.GONE);
        }
        showAnimation(show);
    }

}
