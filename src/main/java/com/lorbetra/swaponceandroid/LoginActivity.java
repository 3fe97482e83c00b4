/*
 * Runs the login screen. attemptLogin checks the e-mail and password fields and the network, then
 * starts UserLoginTask. That task gets a messaging registration id (cached in AppPreferences),
 * sends the credentials through ServerAccess, and on status 1 saves the user detail and opens
 * DashboardActivity. The forgot-password dialog works the same way: attemptForgotPassword sets the
 * shared isValidate flag, the send button reads it, and ForgotPasswordTask makes the server call.
 * Both tasks show the loading overlay through showProgress. That overlay uses the Handler built in
 * setLoadinInit, so setLoadinInit must run in onCreate before any task starts.
 */
package com.lorbetra.swaponceandroid;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.lorbetra.swaponceandroid.utils.AppPreferences;
import com.lorbetra.swaponceandroid.utils.CommonUtilities;
import com.lorbetra.swaponceandroid.webservice.ServerAccess;

import org.json.JSONObject;

public class LoginActivity extends Activity {

	Button btnLogin;
	EditText txtEmailAddress, txtPassword;
	TextView lblForgotPassword, lblRegistered;
	View viewLoading, viewLoadingBack;
	AppPreferences pref;
	Dialog dialog;
	EditText txtForgotEmailAddress;
	/**
	 * Shared between attemptForgotPassword, which writes it, and the dialog's send listener, which
	 * reads it straight after the call.
	 */
	boolean isValidate = true;
	ImageView imgLoading1, imgLoading2, imgLoading3;
	Animation loadingAnimationOnFirst, loadingAnimationOffFirst,
			loadingAnimationOnSecond, loadingAnimationOffSecond,
			loadingAnimationOnThird, loadingAnimationOffThird;
	/**
	 * Stays null until setLoadinInit runs, so showAnimation and mEvent depend on that call having
	 * happened first.
	 */
	private Handler mLoadingHandler;
	/**
	 * Only ever holds 0 or 1. It picks whether the next handled message plays the zoom-in or the
	 * zoom-out set.
	 */
	private int currentAnimationIndex = 0;
	GoogleCloudMessaging gcm;
	ForgotPasswordTask mForgotPasswordTask;

	/**
	 * Keeps the loading animation going. Each run re-posts itself after
	 * CommonUtilities.animationSpeed ms and sends one message, which handleMessage turns into one
	 * animation phase. The removeCallbacks call first keeps at most one copy of mEvent pending, so
	 * the loop never speeds up.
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

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_login);
		viewLoading = findViewById(R.id.viewLoading);
		viewLoadingBack = viewLoading.findViewById(R.id.viewLoadingBack);
		// Must run before the listeners below, because it assigns lblRegistered, btnLogin and
		// lblForgotPassword.
		InitViews();

		pref = new AppPreferences(getApplicationContext());
		lblRegistered.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent parentActivityIntent = new Intent(LoginActivity.this,
						RegisterActivity.class);

				// Sends a "From" extra of 2. finish() then takes this screen off the back stack.
				parentActivityIntent.putExtra("From", 2);
				startActivity(parentActivityIntent);
				finish();
			}
		});

		btnLogin.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				attemptLogin();
			}
		});
		btnLogin.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				attemptLogin();
			}
		});
		// Builds mLoadingHandler and finds the loading image views before any showProgress call
		// can need them.
		setLoadinInit();
		lblForgotPassword.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				CommonUtilities.hideSoftKeyboard(LoginActivity.this);
				showForgotPasswordDialog();
			}
		});
	}

	public void InitViews() {
		lblForgotPassword = (TextView) findViewById(R.id.forgot_textView);
		lblRegistered = (TextView) findViewById(R.id.register_textView);
		txtEmailAddress = (EditText) findViewById(R.id.username_editText);
		txtPassword = (EditText) findViewById(R.id.password_editText);
		btnLogin = (Button) findViewById(R.id.login_button);
		ApplyFont();
	}

	public void ApplyFont() {

		((EditText) findViewById(R.id.username_editText)).setTypeface(CommonUtilities
				.GetFont(getAssets(), CommonUtilities.font_name));
		((EditText) findViewById(R.id.password_editText)).setTypeface(CommonUtilities
				.GetFont(getAssets(), CommonUtilities.font_name));
		((Button) findViewById(R.id.login_button)).setTypeface(CommonUtilities
				.GetFont(getAssets(), CommonUtilities.font_name));

		((TextView) findViewById(R.id.forgot_textView))
				.setTypeface(CommonUtilities.GetFont(getAssets(),
						CommonUtilities.font_name));
		((TextView) findViewById(R.id.register_textView))
				.setTypeface(CommonUtilities.GetFont(getAssets(),
						CommonUtilities.font_name));

	}

	UserLoginTask mAuthTask = null;

	private String mEmail;
	private String mPassword;

	public void attemptLogin() {

		// Reset errors.
		txtEmailAddress.setError(null);
		txtPassword.setError(null);

		// Stored in fields rather than locals because UserLoginTask.doInBackground reads them on
		// its worker thread.
		mEmail = txtEmailAddress.getText().toString();
		mPassword = txtPassword.getText().toString();

		boolean cancel = false;
		String msg = "";
		if (TextUtils.isEmpty(mPassword)) {
			msg = getString(R.string.error_field_required_password);
			cancel = true;
		} else if (mPassword.length() < 1) {
			msg = getString(R.string.error_invalid_password);
			cancel = true;
		}

		// The e-mail checks run after the password checks and overwrite msg, so only one alert
		// appears. For example, if both fields are empty, the user sees the e-mail-required
		// message.
		if (TextUtils.isEmpty(mEmail)) {
			msg = getString(R.string.error_field_required_email);
			cancel = true;
		} else if (!CommonUtilities.isValidEmailAddress(mEmail)) {
			msg = getString(R.string.error_invalid_email);
			cancel = true;
		}

		if (cancel) {
			CommonUtilities.AlertDialog(msg, this);
		} else {
			CommonUtilities.hideSoftKeyboard(this);

			if (!CommonUtilities.isNetworkAvailable(getApplicationContext())) {
				CommonUtilities.showToast(getResources().getString(
						R.string.error_no_internet), this);
			} else {
				// The overlay shows before the task starts. UserLoginTask hides it again in
				// onPostExecute or onCancelled.
				showProgress(true);
				mAuthTask = new UserLoginTask();
				// From API 11, plain execute runs tasks one at a time on a shared serial executor.
				// The thread pool lets the login start without waiting behind other tasks.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					mAuthTask.executeOnExecutor(
							AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
				} else {
					mAuthTask.execute(new Void[0]);
				}
			}
		}
	}

	// alert for Forgot password
	public void showForgotPasswordDialog() {
		// A new dialog is built on every opening and stored in the field, which ForgotPasswordTask
		// later uses to show or dismiss it.
		dialog = new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.dialog_forgot_password);
		// A fully transparent window background, so only the layout's own background is drawn.
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

		Button btnCancel, btnSend, btnClose;
		btnCancel = (Button) dialog.findViewById(R.id.forgotDialogbtn_cancel);
		btnSend = (Button) dialog.findViewById(R.id.forgotDialogbtn_send);
		btnClose = (Button) dialog.findViewById(R.id.forgotDialogbtn_close);

		txtForgotEmailAddress = (EditText) dialog
				.findViewById(R.id.forgotDialogemail_editText);

		((TextView) dialog.findViewById(R.id.txtForgotPassword))
				.setTypeface(CommonUtilities.GetFont(getAssets(),
						CommonUtilities.font_name));
		txtForgotEmailAddress.setTypeface(CommonUtilities.GetFont(getAssets(),
				CommonUtilities.font_name));
		btnCancel.setTypeface(CommonUtilities.GetFont(getAssets(),
				CommonUtilities.font_name));
		btnSend.setTypeface(CommonUtilities.GetFont(getAssets(),
				CommonUtilities.font_name));

		btnClose.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Each opening builds a new dialog, so a closed one is dismissed.
				dialog.dismiss();
			}
		});
		btnCancel.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		btnSend.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Read before validation and passed to the task as its only parameter.
				String email = txtForgotEmailAddress.getText().toString();
				// attemptForgotPassword validates the e-mail field and
				// sets isValidate accordingly
				attemptForgotPassword();
				if (isValidate) {
					// after text areas are validate check network connectivity
					// and send services to server
					if (!CommonUtilities
							.isNetworkAvailable(getApplicationContext())) {
						CommonUtilities.showToast(getResources().getString(
								R.string.error_no_internet),
								getApplicationContext());
					} else {
						// The dialog is hidden, not dismissed, so ForgotPasswordTask can show it
						// again with the typed address still in place when the request fails.
						dialog.hide();
						CommonUtilities.hideSoftKeyboard(LoginActivity.this);
						showProgress(true);
						mForgotPasswordTask = new ForgotPasswordTask();
						mForgotPasswordTask.execute(email);
					}
				}
			}
		});
		dialog.show();
	}

	/**
	 * doInBackground always returns true, so onPostExecute judges the outcome only from obj. If
	 * obj is null, lacks "Status" or "msg", or Status is not numeric, the catch shows the generic
	 * error and shows the dialog again.
	 */
	public class ForgotPasswordTask extends AsyncTask<String, Void, Boolean> {
		JSONObject obj;

		@Override
		protected Boolean doInBackground(String... params) {
			ServerAccess sa = new ServerAccess();
			obj = sa.ForgotPassword(params[0]);
			return true;
		}

		@Override
		protected void onPostExecute(final Boolean success) {
			try {
				// Parsing comes first, so a non-numeric Status throws into the catch before any
				// branch runs. For Status "1", status is 1 and the second branch runs.
				int status = Integer.parseInt(obj.getString("Status"));
				if (obj.getString("Status").equals("101")) {
					Toast.makeText(
							getApplicationContext(),
							getResources()
									.getString(R.string.error_no_network),
							Toast.LENGTH_LONG).show();
					// Shows the hidden dialog again so the user can retry without retyping.
					dialog.show();
				} else if (status == 1) {
					// On success the field is cleared and the dialog dismissed, so the next
					// opening builds a fresh dialog.
					txtForgotEmailAddress.setText("");
					Toast.makeText(getApplicationContext(),
							obj.getString("msg"), Toast.LENGTH_LONG).show();
					dialog.dismiss();

				} else if (status != 1) {
					Toast.makeText(getApplicationContext(),
							obj.getString("msg"), Toast.LENGTH_LONG).show();

					dialog.show();
				}
			} catch (Exception e) {
				Toast.makeText(
						getApplicationContext(),
						getResources().getString(R.string.error_genric),
						Toast.LENGTH_LONG).show();

				dialog.show();
			}
			// Runs after every branch, including the catch, so the overlay always goes away.
			showProgress(false);
		}

		@Override
		protected void onCancelled() {

		}
	}

	/***********************
	 * Forgot password alert start
	 *****************************/

	public void attemptForgotPassword() {

		// Reset errors.
		txtForgotEmailAddress.setError(null);

		// Checks only the dialog's e-mail field. An empty address gives the required-field
		// message; a malformed one gives the invalid-address message.
		boolean cancel = false;
		View focusView = null;
		String msg = "";

		// Reset on each call so a failure from an earlier tap does not block a later valid one.
		isValidate = true;

		if (TextUtils.isEmpty(txtForgotEmailAddress.getText().toString())) {
			msg = getString(R.string.error_field_required_email);
			isValidate = false;
			cancel = true;
		} else if (!CommonUtilities.isValidEmailAddress(txtForgotEmailAddress
				.getText().toString())) {
			msg = getString(R.string.error_invalid_email);
			isValidate = false;
			focusView = txtForgotEmailAddress;
			cancel = true;
		}

		if (cancel) {

			// Only an alert is shown. The dialog stays open for correction.
			CommonUtilities.AlertDialog(msg, this);
		}
	}

	/**
	 * Runs the login request off the main thread using mEmail and mPassword, and puts the JSON
	 * reply in obj for onPostExecute.
	 */
	public class UserLoginTask extends AsyncTask<Void, Void, Boolean> {
		JSONObject obj;

		@Override
		protected Boolean doInBackground(Void... params) {
			ServerAccess sa = new ServerAccess();
			gcm = GoogleCloudMessaging.getInstance(getApplicationContext());
			// The registration call runs only when the stored id is empty. The new id is then
			// saved, so later logins reuse it.
			String regid = pref.getRegistrationId();

			if (regid.isEmpty() || regid.equals("")) {
				if (gcm == null) {
					gcm = GoogleCloudMessaging
							.getInstance(getApplicationContext());
				}

				try {
					if (regid.equals("")) {
						regid = gcm.register(CommonUtilities.SENDER_ID);
						pref.saveRegistrationId(regid);
					}

				} catch (Exception e) {
					// A failed registration does not stop the login. It goes on with an empty id,
					// and nothing is saved, so the next login tries to register again.
					regid = "";
				}
			}

			obj = sa.GetAuthenticate(mEmail, mPassword, regid);
			return true;
		}

		@Override
		protected void onPostExecute(final Boolean success) {
			// Cleared first so the field no longer points to a finished task.
			mAuthTask = null;
			try {
				int status = Integer.parseInt(obj.getString("Status"));
				if (obj.getString("Status").equals("101")) {
					Toast.makeText(
							getApplicationContext(),
							getResources()
									.getString(R.string.error_no_network),
							Toast.LENGTH_LONG).show();
				} else if (status == 1) {// success
					AppPreferences pref = new AppPreferences(
							getApplicationContext());

					// obj is replaced by the nested "msg" object, and its JSON text is saved as
					// the user detail. If "msg" is not an object, the catch shows the generic
					// error and navigation does not happen.
					obj = obj.getJSONObject("msg");
					pref.saveUserDetail(obj.toString());

					// callMain finishes this activity, but showProgress(false) below still runs,
					// because finish only schedules the close.
					callMain();

				} else if (status != 1) {
					Toast.makeText(getApplicationContext(),
							obj.getString("msg"), Toast.LENGTH_LONG).show();
				}
			} catch (Exception e) {
				Toast.makeText(
						getApplicationContext(),
						getResources().getString(R.string.error_genric),
						Toast.LENGTH_LONG).show();
			}
			showProgress(false);
		}

		@Override
		protected void onCancelled() {
			mAuthTask = null;
			showProgress(false);
		}
	}

	/**
	 * Opens the dashboard with the LOGIN_INDEX "index" extra. FLAG_ACTIVITY_CLEAR_TOP clears any
	 * activities above an existing dashboard instance, and finish removes the login screen.
	 */
	public void callMain() {
		Intent parentActivityIntent = new Intent(LoginActivity.this,
				DashboardActivity.class);
		parentActivityIntent.putExtra("index", CommonUtilities.LOGIN_INDEX);
		parentActivityIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(parentActivityIntent);
		finish();
	}

	@Override
	public void onBackPressed() {
		// Back goes to the splash screen instead of the previous screen. finish runs before the
		// default back handling.
		Intent mIntent = new Intent(LoginActivity.this, SplashActivity.class);
		startActivity(mIntent);
		finish();
		super.onBackPressed();
	}

	/**
	 * Set Animate Image View
	 */
	private void setLoadinInit() {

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

		// The Handler is created on the main thread in onCreate, so handleMessage runs there and
		// may start view animations.
		mLoadingHandler = new Handler(new Handler.Callback() {

			@Override
			public boolean handleMessage(Message msg) {
				// Phases alternate. With index 0, all three images zoom in and the index becomes
				// 1; the next tick zooms them out and resets it to 0.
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
		// The backing view stays visible at 60% opacity while the overlay is shown.
		viewLoadingBack.setAlpha(0.6f);

		// Assigned after the Handler is built but before any message can arrive, because messages
		// only start once showProgress posts mEvent.
		imgLoading1 = (ImageView) viewLoading.findViewById(R.id.imgLoding1);
		imgLoading2 = (ImageView) viewLoading.findViewById(R.id.imgLoding2);
		imgLoading3 = (ImageView) viewLoading.findViewById(R.id.imgLoding3);

	}

	/**
	 * Start and Stop Animation
	 * 
	 * @param show
	 */
	private void showAnimation(boolean show) {

		if (show) {
			try {
				// Clears any running loop before posting, so repeated show calls restart the cycle
				// instead of stacking loops.
				mLoadingHandler.removeCallbacks(mEvent);
			} catch (Exception e) {
			}
			mLoadingHandler.post(mEvent);
		} else {
			mLoadingHandler.removeCallbacks(mEvent);
		}
	}

	/**
	 * Start wait.. setup
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
	private void showProgress(final boolean show) {
		// On API 13 and later the overlay is made visible first, so both the fade-in and the
		// fade-out can be seen. The end listener then sets the final state: VISIBLE when showing,
		// GONE once faded out. Older versions switch visibility at once.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
			int shortAnimTime = getResources().getInteger(
					android.R.integer.config_shortAnimTime);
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
		} else {
			viewLoading.setVisibility(show ? View.VISIBLE : View.GONE);
		}

		// Starts or stops the mEvent loop on every call, whatever the API level.
		showAnimation(show);
	}

}
