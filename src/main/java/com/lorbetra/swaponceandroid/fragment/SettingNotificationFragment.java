/*
 * Builds the settings screen: the account, password, notification, policy, licence and logout
 * rows, plus a full-screen loading overlay. Row clicks open dialogs whose Save buttons check the
 * input and then start one of three AsyncTasks that call ServerAccess off the main thread. Each
 * task turns the server's Status and msg fields into a toast, writes accepted changes back into
 * the user JSON held by AppPreferences, and hides the overlay. Fields shared across methods are
 * objUser, which is re-read from preferences at many points, and the loading Handler, which must
 * be set up in onCreateView before showProgress is first called.
 */
package com.lorbetra.swaponceandroid.fragment;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.lorbetra.swaponceandroid.ContentActivity;
import com.lorbetra.swaponceandroid.DashboardActivity;
import com.lorbetra.swaponceandroid.R;
import com.lorbetra.swaponceandroid.utils.AppPreferences;
import com.lorbetra.swaponceandroid.utils.CommonUtilities;
import com.lorbetra.swaponceandroid.utils.GetCommonSpinnerAdapter;
import com.lorbetra.swaponceandroid.webservice.ServerAccess;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment whose UI state is split between views found in onCreateView, text fields reassigned
 * each time a dialog opens, and the overlay animation fields.
 */
public class SettingNotificationFragment  extends Fragment{
	
	ListView lstData;
	TextView txtVersionNo;
	/**
	 * Only ever set to null in this file, when the user detail task finishes or is cancelled.
	 */
	com.lorbetra.swaponceandroid.fragment.ConnectionFragment.GetListTask  mAuthTask =null;
	View mView;
	GetCommonSpinnerAdapter accountTypeArrayAdapter;
	/**
	 * Account type names in the same order as CommonUtilities.lstAccountType, so spinner position
	 * i maps to entry i of that JSON array.
	 */
	String[] accountType;
	EditText txtEmail;
	EditText txtName;
	EditText txtCurrentPassword;
	EditText txtNewPassword;
	EditText txtConfirmPassword;
	View viewLoading;
	View viewLoadingBack;
	AppPreferences pref;
    View viewUser;
    View viewChangePassword;
    ToggleButton notificationToggle;
    Spinner spnAccountType;
	static final int MENU_DISABLE_SCROLL = 1; 
    static final int MENU_SET_MODE = 2;
    static final int MENU_DEMO    = 3;

	private Handler mLoadingHandler;
	/**
	 * Flips between 0 (play the zoom-in set next) and 1 (play the zoom-out set next) each time the
	 * loading handler gets a message.
	 */
	private int currentAnimationIndex = 0;
	Animation loadingAnimationOnFirst;
	Animation loadingAnimationOnSecond;
	Animation loadingAnimationOnThird;
	Animation loadingAnimationOffFirst;
	Animation loadingAnimationOffSecond;
	Animation loadingAnimationOffThird;
	ImageView imgLoading1;
	ImageView imgLoading2;
	ImageView imgLoading3;
	com.lorbetra.swaponceandroid.fragment.ConnectionFragment.MyListAdapter adapter;
	GoogleCloudMessaging gcm;
	/**
	 * Cached parse of the stored user JSON; most handlers re-read it from preferences before use,
	 * so edits made by a task show up in the next dialog.
	 */
	public JSONObject objUser;
	
    /**
     * Holds the most recent notification task; a new one is created on every toggle tap.
     */
    UpdateNotificationStatusTask mUpdateNotificationStatusTask;

	/**
	 * Self-repeating overlay tick: each run queues the next run after
	 * CommonUtilities.animationSpeed and sends one message, so the handler alternates zoom-in and
	 * zoom-out until the callbacks are removed.
	 */
	private Runnable mEvent = new Runnable() {
		@Override
		public void run() {
			// Removing any queued copy first keeps at most one pending run, even if this runnable
			// is posted again while already looping.
			mLoadingHandler.removeCallbacks(mEvent);
			mLoadingHandler.postDelayed(mEvent, CommonUtilities.animationSpeed);
			Message msg = mLoadingHandler.obtainMessage();
			mLoadingHandler.sendMessage(msg);
		}
	};
	 
	
    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflated without a parent; the Fragment framework attaches the returned view to the
		// container.
		mView = inflater.inflate(R.layout.activity_setting, null);

		viewLoading = mView.findViewById(R.id.viewLoading);
		viewLoadingBack = viewLoading.findViewById(R.id.viewLoadingBack);
		// Preferences hold the logged-in user as one JSON string, read and written through
		// getUserDetail and saveUserDetail.
		pref = new AppPreferences(getActivity());
		  
		 txtVersionNo = (TextView) mView.findViewById(R.id.txtVersionNo);
		 txtVersionNo.setText(getString(R.string.version_no));
		 
		 viewUser = mView.findViewById(R.id.viewUser);
		 notificationToggle =(ToggleButton)mView.findViewById(R.id.toggleNotification);
		 
		 // The account and password rows each open a fresh dialog on every tap.
		 viewUser.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showUserDialog();
			}
			
		});   
		 viewChangePassword = mView.findViewById(R.id.viewChangePassword);
		 
		 viewChangePassword.setOnClickListener(new OnClickListener() {
				
			@Override
			public void onClick(View v) {
				showChangePassword();
			}
			
		});   

		 // ContentActivity gets a display title and a key name; here both carry the same text.
		 mView.findViewById(R.id.viewPolicy).setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent mContent = new Intent(getActivity(), ContentActivity.class);
					 mContent.putExtra("PageTitle", "Privacy Policy");
					 mContent.putExtra("PageKeyName", "Privacy Policy");
					 getActivity().startActivity( mContent );
				}
				
			});  
		 // The title shown differs from the key name passed, so the page content is looked up
		 // under the terms and conditions key.
		 mView.findViewById(R.id.viewEndUserLic).setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent mContent = new Intent(getActivity(), ContentActivity.class);
					 mContent.putExtra("PageTitle", "End User License Agreement");
					 mContent.putExtra("PageKeyName", "Terms and Conditions");
					 getActivity().startActivity( mContent );
				}
				
			});  
		 mView.findViewById(R.id.btnLogout).setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					SetLogout();
				}
				
			});   
		// By the time onClick runs, the ToggleButton has already flipped, so isChecked is the
		// state the user asked for. Checked sends "1" and unchecked sends "0". When offline, the
		// toggle is flipped back and no task starts.
		notificationToggle.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				try {
					// A parse failure is only printed; the branches below do not use objUser.
					objUser = new JSONObject(pref.getUserDetail());
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
				if(notificationToggle.isChecked())
				{
				    if (!CommonUtilities.isNetworkAvailable(getActivity())) {
						CommonUtilities.showToast(getResources().getString(R.string.error_no_internet),
								getActivity());
						notificationToggle.setChecked(false);
                    }
                    else
                    {
		        		// The overlay goes up before the task starts, and the task's onPostExecute
		        		// or onCancelled takes it down.
		        		showProgress(true);			        		
    					mUpdateNotificationStatusTask = new UpdateNotificationStatusTask();
    					mUpdateNotificationStatusTask.execute("1");
                    }
				}
				else
				{
				    if (!CommonUtilities.isNetworkAvailable(getActivity())) {
                        CommonUtilities.showToast(getResources().getString(R.string.error_no_internet),
                                getActivity());
                        notificationToggle.setChecked(true);
                    }
                    else
                    {
                        showProgress(true);
                        mUpdateNotificationStatusTask = new UpdateNotificationStatusTask();
                        mUpdateNotificationStatusTask.execute("0");
                    }
				}
				
			}
		});
		// Sets the toggle's starting state from the stored user JSON, and writes the default into
		// preferences when the key is missing so later reads find it.
		try {
			objUser = new JSONObject(pref.getUserDetail());
			if(objUser.has("send_notification"))
			{
			}
			else
			{
				// Notifications default to enabled when no setting is stored yet
				objUser.put("send_notification", "1");
				pref.saveUserDetail(objUser.toString());
			}
			// Only the exact string "1" checks the toggle; any other stored value unchecks it. A
			// parse or key error leaves the layout's default state.
			if(objUser.getString("send_notification").equals("1"))
			{
				notificationToggle.setChecked(true);
			}
			else
			{
				notificationToggle.setChecked(false);
			}
		} catch (Exception e) {
			}
		
		// setAccountTypeList must run before the account dialog can bind its spinner, and
		// setLoadinInit must run before any showProgress call, because showAnimation uses
		// mLoadingHandler.
		ApplyFont();
		setAccountTypeList();
		setLoadinInit();
		return  mView;
	}
	
	/**
	 * Applies the shared app font to each label on the settings layout; every ID must exist in
	 * activity_setting or the cast call fails.
	 */
	public void ApplyFont()
	{	
					
		((TextView) mView.findViewById(R.id.lblAccount)).setTypeface(CommonUtilities.GetFont(getActivity().getAssets(), CommonUtilities.font_name));
		((TextView) mView.findViewById(R.id.txtUser)).setTypeface(CommonUtilities.GetFont(getActivity().getAssets(), CommonUtilities.font_name));
		((TextView) mView.findViewById(R.id.txtPass)).setTypeface(CommonUtilities.GetFont(getActivity().getAssets(), CommonUtilities.font_name));
		((TextView) mView.findViewById(R.id.txtNotification)).setTypeface(CommonUtilities.GetFont(getActivity().getAssets(), CommonUtilities.font_name));
		((TextView) mView.findViewById(R.id.txtabout)).setTypeface(CommonUtilities.GetFont(getActivity().getAssets(), CommonUtilities.font_name));
		((TextView) mView.findViewById(R.id.txtVersion)).setTypeface(CommonUtilities.GetFont(getActivity().getAssets(), CommonUtilities.font_name));
		((TextView) mView.findViewById(R.id.txtVersionNo)).setTypeface(CommonUtilities.GetFont(getActivity().getAssets(), CommonUtilities.font_name));
		((TextView) mView.findViewById(R.id.txtPrivacy)).setTypeface(CommonUtilities.GetFont(getActivity().getAssets(), CommonUtilities.font_name));
		((TextView) mView.findViewById(R.id.txtLicenseAgreement)).setTypeface(CommonUtilities.GetFont(getActivity().getAssets(), CommonUtilities.font_name));
		((TextView) mView.findViewById(R.id.lblLogout)).setTypeface(CommonUtilities.GetFont(getActivity().getAssets(), CommonUtilities.font_name));
		
	}
	
	 /**
	  * Confirms with a non-cancelable Yes/No dialog, then hands logout to the host, which must be
	  * a DashboardActivity for the cast to work.
	  */
	 public void SetLogout()
		{	 AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
			alertDialogBuilder.setTitle(getString(R.string.app_name));
			alertDialogBuilder.setMessage("Are you sure?")
			.setCancelable(false)
			.setPositiveButton("Yes",new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,int id) {
					
					((DashboardActivity) getActivity()).Logout();
				}
			  })
			.setNegativeButton("No",new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,int id) {
					// No dismisses the dialog, and nothing else happens.
					dialog.cancel();
				}
			});
			alertDialogBuilder.show();
		}
	 /**
	  * Copies only the name field of each account type into a plain array for the spinner adapter.
	  * An exception here is swallowed and leaves the adapter unset, so the spinner would show no
	  * items.
	  */
	 public void setAccountTypeList()
		{
			try {
				accountType = new String[CommonUtilities.lstAccountType.length()];

				for (int i = 0; i < CommonUtilities.lstAccountType.length(); i++) {
					accountType[i] = CommonUtilities.lstAccountType.getJSONObject(i).getString("name");
				}
				accountTypeArrayAdapter = new GetCommonSpinnerAdapter(getActivity(),
						R.layout.layout_dialog_spinner_item, accountType, 1);
				accountTypeArrayAdapter
						.setDropDownViewResource(R.layout.layout_dialog_spinner_item);

			} catch (Exception e) {
			}
		}
	    /**
	     * Fills the account dialog from the stored user JSON. Any exception while building it,
	     * such as a missing email or name key, is swallowed, and the dialog is then never shown.
	     */
	    public void showUserDialog()
		{
			try {
				 objUser = new JSONObject(pref.getUserDetail());
				final Dialog dialog = new Dialog(getActivity());
				dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				dialog.setContentView(R.layout.dialog_account_detail);
				dialog.getWindow().setBackgroundDrawable(new ColorDrawable(
						Color.TRANSPARENT));

				Button btnSave = (Button) dialog.findViewById(R.id.btn_save);
				Button btnCancel = (Button) dialog
						.findViewById(R.id.btn_cancel);
				Button btnClose = (Button) dialog
						.findViewById(R.id.btnClose);
			
				txtEmail = (EditText) dialog
						.findViewById(R.id.txtEmail);
				txtName = (EditText) dialog.findViewById(R.id.txtName);
				txtEmail.setText(objUser.getString("email"));
				txtName.setText(objUser.getString("name"));
				spnAccountType = (Spinner) dialog.findViewById(R.id.spnAccountType);
				spnAccountType.setAdapter(accountTypeArrayAdapter);
				// optString yields an empty string when account_type_id is absent, and
				// CommonUtilities.GetAccountTypeLocation maps the stored id to a spinner position.
				spnAccountType.setSelection(CommonUtilities.GetAccountTypeLocation(objUser.optString("account_type_id")));
				
				((TextView) dialog.findViewById(R.id.lblAccountDetail))
				.setTypeface(CommonUtilities.GetFont(getActivity()
						.getAssets(), CommonUtilities.font_name));
				((TextView) dialog.findViewById(R.id.lblemail))
				.setTypeface(CommonUtilities.GetFont(getActivity()
						.getAssets(), CommonUtilities.font_name));
				txtEmail
						.setTypeface(CommonUtilities.GetFont(getActivity()
								.getAssets(), CommonUtilities.font_name));
				((TextView) dialog.findViewById(R.id.lblName))
									.setTypeface(CommonUtilities.GetFont(getActivity()
											.getAssets(), CommonUtilities.font_name));
				txtName
				.setTypeface(CommonUtilities.GetFont(getActivity()
						.getAssets(), CommonUtilities.font_name));
				((TextView) dialog.findViewById(R.id.lblAccountType))
									.setTypeface(CommonUtilities.GetFont(getActivity()
											.getAssets(), CommonUtilities.font_name));	
				
				btnCancel
				.setTypeface(CommonUtilities.GetFont(getActivity()
						.getAssets(), CommonUtilities.font_name));
				btnSave
				.setTypeface(CommonUtilities.GetFont(getActivity()
						.getAssets(), CommonUtilities.font_name));
				
				btnClose.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						dialog.dismiss();
					}
				});
				
				btnCancel.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						dialog.dismiss();
					}
				});
				
				btnSave.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						try 
						{
							
							// The array order is email, name, type id, type name, which
							// UserDetailUpdateTask reads as params 0 to 3. The id and name come
							// from the lstAccountType entry at the selected spinner position.
							String[] userDetail = new String[] {txtEmail.getText().toString() ,
									txtName.getText().toString(),
									CommonUtilities.lstAccountType.getJSONObject(spnAccountType.getSelectedItemPosition()).getString("id"),
									CommonUtilities.lstAccountType.getJSONObject(spnAccountType.getSelectedItemPosition()).getString("name")
									};
							// Validation reads the text fields directly and shows its own alert on
							// failure, so the dialog stays open.
							if(ValidateUserDetails(userDetail))
							{
								if (!CommonUtilities.isNetworkAvailable(getActivity())) {
									CommonUtilities.showToast(getResources().getString(R.string.error_no_internet),
											getActivity());
		                        }
		                        else
		                        {
								showProgress(true);			        		
								new UserDetailUpdateTask().execute(userDetail);
								// The dialog is closed only once the task has started. On a
								// validation failure or when offline, it stays open so the input
								// can be corrected.
								dialog.dismiss();
		                        }
							}
						} catch (Exception e) {
							// Reached if the selected position has no matching lstAccountType
							// entry or lacks id or name.
							CommonUtilities.showToast(getResources().getString(R.string.error_genric), getActivity());
						}
						
					}
				});
				dialog.show();
			} catch (Exception e) {
			}
		}
		

		/**
		 * Checks the email and then the name, and alerts only the last failing message. For
		 * example, with both fields empty only the name-required message appears, though check is
		 * false either way. The userDetail argument is not read.
		 */
		public boolean ValidateUserDetails(String[] userDetail)
		{
		

			boolean check = true;
			boolean cancel = false;
			String message = "";

			// An empty email skips the format check, so only one email message can be set.
			if (TextUtils.isEmpty(txtEmail.getText().toString())) {
				check = false;
				message = getString(R.string.error_field_required_email);
				cancel = true;
			} else if (!CommonUtilities.isValidEmailAddress(txtEmail.getText().toString())) {
				check = false;
				message = getString(R.string.error_invalid_email);
				cancel = true;

			}
            // A separate if, not else-if, so a name error replaces any email message.
            if (TextUtils.isEmpty(txtName.getText().toString())) {
				check = false;
				message = getString(R.string.error_field_required_name);
				cancel = true;
			}
			if (cancel) {
				CommonUtilities.AlertDialog(message, getActivity());
			}
			return check;
		}
		
		/**
		 * Builds the change-password dialog. Each field has a show/hide checkbox that appears only
		 * while that field is the one last touched.
		 */
		public void showChangePassword()
		{
			try {
				 objUser = new JSONObject(pref.getUserDetail());
				final Dialog dialog = new Dialog(getActivity());
				dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				dialog.setContentView(R.layout.dialog_change_password);
				dialog.getWindow().setBackgroundDrawable(new ColorDrawable(
						Color.TRANSPARENT));

				Button btnSave = (Button) dialog.findViewById(R.id.btn_save);
				Button btnCancel = (Button) dialog
						.findViewById(R.id.btn_cancel);
				Button btnClose = (Button) dialog
						.findViewById(R.id.btnClose);
				 CheckBox imgViewPassword = (CheckBox) dialog.findViewById(R.id.imgViewPassword);
				 txtCurrentPassword = (EditText) dialog
						.findViewById(R.id.txtCurrentPassword);
				 txtNewPassword = (EditText) dialog.findViewById(R.id.txtNewPassword);
				 txtConfirmPassword = (EditText) dialog.findViewById(R.id.txtConfirmPassword);
					
				 // All three eye checkboxes start hidden; a touch listener below reveals one at a
				 // time.
				 dialog.findViewById(R.id.imgViewPassword).setVisibility(View.GONE);
				 dialog.findViewById(R.id.imgViewNewPassword).setVisibility(View.GONE);
				 dialog.findViewById(R.id.imgViewConfirmPassword).setVisibility(View.GONE);
				 
					// Returning false leaves the touch unconsumed, so the EditText still takes
					// focus and places the cursor.
					txtCurrentPassword.setOnTouchListener(new View.OnTouchListener() {
						 
						@Override
						public boolean onTouch(View arg0, MotionEvent arg1) {
						  
						  dialog.findViewById(R.id.imgViewPassword).setVisibility(View.VISIBLE);
						  dialog.findViewById(R.id.imgViewNewPassword).setVisibility(View.GONE);
						  dialog.findViewById(R.id.imgViewConfirmPassword).setVisibility(View.GONE);
						  
						  return false;
						}
					});
					txtNewPassword.setOnTouchListener(new View.OnTouchListener() {
						 
						@Override
						public boolean onTouch(View arg0, MotionEvent arg1) {
						  
						  dialog.findViewById(R.id.imgViewPassword).setVisibility(View.GONE);
						  dialog.findViewById(R.id.imgViewNewPassword).setVisibility(View.VISIBLE);
						  dialog.findViewById(R.id.imgViewConfirmPassword).setVisibility(View.GONE);
						  
						  return false;
						}
					});
					txtConfirmPassword.setOnTouchListener(new View.OnTouchListener() {
						 
						@Override
						public boolean onTouch(View arg0, MotionEvent arg1) {
						  
						  dialog.findViewById(R.id.imgViewPassword).setVisibility(View.GONE);
						  dialog.findViewById(R.id.imgViewNewPassword).setVisibility(View.GONE);
						  dialog.findViewById(R.id.imgViewConfirmPassword).setVisibility(View.VISIBLE);
						  return false;
						}
					});
				((TextView) dialog.findViewById(R.id.lblChangePassword))
				.setTypeface(CommonUtilities.GetFont(getActivity()
						.getAssets(), CommonUtilities.font_name));
				((TextView) dialog.findViewById(R.id.lblCurrentPass))
				.setTypeface(CommonUtilities.GetFont(getActivity()
						.getAssets(), CommonUtilities.font_name));
				((TextView) dialog.findViewById(R.id.lblNewpass))
				.setTypeface(CommonUtilities.GetFont(getActivity()
						.getAssets(), CommonUtilities.font_name));
				((TextView) dialog.findViewById(R.id.lblConfirmPass))
					.setTypeface(CommonUtilities.GetFont(getActivity()
							.getAssets(), CommonUtilities.font_name));
				
				txtCurrentPassword
				.setTypeface(CommonUtilities.GetFont(getActivity()
						.getAssets(), CommonUtilities.font_name));
				txtNewPassword
				.setTypeface(CommonUtilities.GetFont(getActivity()
						.getAssets(), CommonUtilities.font_name));
				txtConfirmPassword
				.setTypeface(CommonUtilities.GetFont(getActivity()
						.getAssets(), CommonUtilities.font_name));
				
				btnCancel
				.setTypeface(CommonUtilities.GetFont(getActivity()
						.getAssets(), CommonUtilities.font_name));
				btnSave
				.setTypeface(CommonUtilities.GetFont(getActivity()
						.getAssets(), CommonUtilities.font_name));

				// Swaps between masked and plain display, then moves the cursor back to the end of
				// the text.
				imgViewPassword.setOnCheckedChangeListener(new OnCheckedChangeListener() {
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			            if (!isChecked) {
			                // hide password
			            	txtCurrentPassword.setTransformationMethod(PasswordTransformationMethod.getInstance());
			            	txtCurrentPassword.setSelection(txtCurrentPassword.getText().length());
			            } else {
			                // show password
			            	txtCurrentPassword.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
			            	txtCurrentPassword.setSelection(txtCurrentPassword.getText().length());
			            }
			        }
			    });
				 CheckBox imgViewNewPassword = (CheckBox) dialog.findViewById(R.id.imgViewNewPassword);
				 
				imgViewNewPassword.setOnCheckedChangeListener(new OnCheckedChangeListener() {
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			            if (!isChecked) {
			                // hide password
			                txtNewPassword.setTransformationMethod(PasswordTransformationMethod.getInstance());
			                txtNewPassword.setSelection(txtNewPassword.getText().length());
			            } else {
			                // show password
			                txtNewPassword.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
			                txtNewPassword.setSelection(txtNewPassword.getText().length());
			                
			            }
			        }
			    });
				 CheckBox imgViewConfirmPassword = (CheckBox) dialog.findViewById(R.id.imgViewConfirmPassword);
				 
				imgViewConfirmPassword.setOnCheckedChangeListener(new OnCheckedChangeListener() {
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			            if (!isChecked) {
			                // hide password
			                txtConfirmPassword.setTransformationMethod(PasswordTransformationMethod.getInstance());
			              
			                txtConfirmPassword.setSelection(txtConfirmPassword.getText().length());
			                
			            } else {
			                // show password
			                txtConfirmPassword.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
			                txtConfirmPassword.setSelection(txtConfirmPassword.getText().length());
			                
			            }
			        }
			    });
				btnClose.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						dialog.dismiss();
					}
				});
				
				btnCancel.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						dialog.dismiss();
					}
				});
				
				
				btnSave.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						try {
							
							// Order is current, new, confirm. UserPasswordUpdateTask reads them in
							// that order but passes new before old to ServerAccess.
							String[] passwordDetail = new String[] {txtCurrentPassword.getText().toString() ,
									txtNewPassword.getText().toString(),
									txtConfirmPassword.getText().toString()
									};
							// The dialog closes only after validation passes and the network is
							// up; otherwise it stays open for correction.
							if(ValidateChangePassword())
							{
								if (!CommonUtilities.isNetworkAvailable(getActivity())) {
									CommonUtilities.showToast(getResources().getString(R.string.error_no_internet),
											getActivity());
		                        }
		                        else
		                        {
								showProgress(true);			        		
								new UserPasswordUpdateTask().execute(passwordDetail);
								dialog.dismiss();
		                        }
							}
						} catch (Exception e) {
						}
						
					}
				});
				dialog.show();
			} catch (Exception e) {
				  e.printStackTrace();
			}
		}
		

		/**
		 * Stops at the first failing check, in the order current, new, confirm, match. The match
		 * test trims both values, so "abc " and "abc" count as equal, while the untrimmed strings
		 * are what get sent.
		 */
		public boolean ValidateChangePassword()
		{
		

			boolean check = true;
			boolean cancel = false;
			String message = "";

			if (TextUtils.isEmpty(txtCurrentPassword.getText().toString())) {
				check = false;
				message = getString(R.string.error_field_required_current_password);
				cancel = true;
			}
			else if(TextUtils.isEmpty(txtNewPassword.getText().toString()))
			{
				check = false;
				message = getString(R.string.error_field_required_new_password);
				cancel = true;
			}
			else if(TextUtils.isEmpty(txtConfirmPassword.getText().toString()))
			{
				check = false;
				message = getString(R.string.error_field_required_confirm_password);
				cancel = true;
			}
			else if(!txtNewPassword.getText().toString().trim().equals(txtConfirmPassword.getText().toString().trim())) 
            {
                check = false;
                message = getString(R.string.error_mismatch);
                cancel = true;        
            }
	
			if (cancel) {
				CommonUtilities.AlertDialog(message, getActivity());
			}
			return check;
		}
		
	
			@Override
			public void onSaveInstanceState(Bundle outState) {
				super.onSaveInstanceState(outState);
				// Always stores position 0 under mPos, whatever the current state.
				outState.putInt("mPos", 0);
			}
			
			
			/**
			 * Loads the six zoom animations and builds the handler that plays them. The ImageViews
			 * are looked up after the handler is made, which is enough because the callback first
			 * runs only when a message arrives.
			 */
			private void setLoadinInit() {
				
				
				loadingAnimationOnFirst = AnimationUtils
						.loadAnimation(getActivity(), R.anim.zoom_in_first);
				loadingAnimationOffFirst = AnimationUtils
						.loadAnimation(getActivity(), R.anim.zoom_out_first);
				loadingAnimationOnSecond = AnimationUtils.loadAnimation(getActivity(),
						R.anim.zoom_in_second);
				loadingAnimationOffSecond = AnimationUtils.loadAnimation(getActivity(),
						R.anim.zoom_out_seconds);
				loadingAnimationOnThird = AnimationUtils
						.loadAnimation(getActivity(), R.anim.zoom_in_third);
				loadingAnimationOffThird = AnimationUtils.loadAnimation(getActivity(),
						R.anim.zomm_out_third);
				// Each message plays the whole in-set or out-set on all three images at once, then
				// flips currentAnimationIndex: 0 becomes 1 after zoom-in, and 1 becomes 0 after
				// zoom-out.
				mLoadingHandler = new Handler(new Handler.Callback() {
					@Override
					public boolean handleMessage(Message msg) 
					{
						if (currentAnimationIndex == 0) 
						{
							imgLoading1
									.startAnimation(loadingAnimationOnFirst);
							imgLoading2
									.startAnimation(loadingAnimationOnSecond);
							imgLoading3.startAnimation(loadingAnimationOnThird);
							currentAnimationIndex++;
						} else if (currentAnimationIndex == 1) 
						{
							imgLoading1
									.startAnimation(loadingAnimationOffFirst);
							imgLoading2
									.startAnimation(loadingAnimationOffSecond);
							imgLoading3.startAnimation(loadingAnimationOffThird);
							currentAnimationIndex = 0;
						}

						return true;
					}
				});
				// Dims the overlay's backing view to 60% opacity so the screen stays partly
				// visible underneath.
				viewLoadingBack.setAlpha(0.6f);
				
				imgLoading1 = (ImageView) viewLoading.findViewById(R.id.imgLoding1);
				imgLoading2 = (ImageView) viewLoading.findViewById(R.id.imgLoding2);
				imgLoading3 = (ImageView) viewLoading.findViewById(R.id.imgLoding3);
				
			}

			/**
			 * Starting clears any queued tick and then posts mEvent to run at once on the main
			 * thread; stopping only removes the queued tick, so an animation already running plays
			 * out.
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
			
			@Override
			public void onDestroyView() {
				super.onDestroyView();
				// Stops the loading loop, which would otherwise go on reposting itself once the view
				// is gone.
				showAnimation(false);
			}
			/**
			 * Shows or hides the loading overlay.
			 */
			@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
			private void showProgress(final boolean show) 
			{
					
				// Guards the getResources call and view changes, which need the fragment to be
				// attached; when detached, the call does nothing at all.
				if(isAdded())
				{
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
						// On Honeycomb MR2 we have the ViewPropertyAnimator APIs, which
						// allow
						// for very easy animations. If available, use these APIs to fade-in
						// the progress spinner.
						int shortAnimTime = getResources().getInteger(
								android.R.integer.config_shortAnimTime);

						// Made visible before the fade, so a fade-in can be seen; on hide, the end
						// listener sets GONE once alpha reaches 0.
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
						// The ViewPropertyAnimator APIs are not available, so simply show
						// and hide the relevant UI components.
						viewLoading.setVisibility(show ? View.VISIBLE : View.GONE);
					}

					// Starts or stops the dot loop together with the overlay fade.
					showAnimation(show);
				}
				
				
			}

			/**
			 * Sends the notification flag ("1" or "0") for the stored user id. On Status 1 it
			 * saves that flag into the stored user JSON, so the next onCreateView restores the
			 * toggle from it.
			 */
			public class UpdateNotificationStatusTask  extends AsyncTask<String, Void, Void> {
				
		    	JSONObject obj;
		        String toUpdateWith="";

		    	@Override
				protected Void doInBackground(String... params) {
					ServerAccess sa = new ServerAccess();

					 
					try 
					{
				    	// Both user id and flag must parse as integers; any failure leaves obj
				    	// null, which onPostExecute's catch turns into the generic error toast.
				    	objUser = new JSONObject(pref.getUserDetail());
				    	toUpdateWith = params[0];
						obj = sa.UpdateNotificationSetting(Integer.parseInt(objUser.getString("id")),Integer.parseInt(toUpdateWith));
					} catch (Exception e) {
					}

					return null;
				}

				@Override
				protected void onPostExecute(final Void success) 
				{
					// getActivity and getResources below need an attached fragment, so a detached
					// fragment returns here without touching the overlay.
					if(!isAdded())
						return;
				
					try{
						
						// Parsed before the "101" test, so a non-numeric Status goes straight to
						// the catch. Example: Status "1" saves the flag and toasts msg; Status "0"
						// only toasts msg.
						int status = Integer.parseInt(obj.getString("Status"));
							
						if (obj.getString("Status").equals("101")) {
							Toast.makeText(
									getActivity().getApplicationContext(),
											getResources().getString(
													R.string.error_no_network), Toast.LENGTH_LONG)
											.show();
						}
						else if (status == 1) 
						{
							objUser = new JSONObject(pref.getUserDetail());
							// Stores the value that was sent, not one read back from the server
							// response.
							objUser.put("send_notification", toUpdateWith);
							pref.saveUserDetail(objUser.toString());
							
							Toast.makeText(getActivity().getApplicationContext(),
									obj.getString("msg"), Toast.LENGTH_LONG).show();
						}
						else
						{
							Toast.makeText(getActivity().getApplicationContext(),
									obj.getString("msg"), Toast.LENGTH_LONG).show();
						}
					}
					catch (Exception e) {
						Toast.makeText(getActivity().getApplicationContext(),
								getResources().getString(R.string.error_genric), Toast.LENGTH_LONG).show();
					}
						
					// Runs after every branch, including the catch, so the overlay is always
					// cleared when the task completes normally while the fragment is attached.
					showProgress(false);
				}

				@Override
				protected void onCancelled() 
				{
					
					showProgress(false);
				}
			}
			
			 /**
			  * Sends email, name and account type id for the stored user. On Status 1 it writes
			  * all four values, including the type name, into the stored user JSON, so the next
			  * account dialog opens with them.
			  */
			 public class UserDetailUpdateTask extends
				AsyncTask<String, Void, Void> {

			JSONObject obj;
			String mEmail;
			String mName;
			String mAccountType;
			String mAccountTypeName;
		@Override
		protected Void doInBackground(String... params) {

			ServerAccess sa = new ServerAccess();
			try {
				mEmail = params[0];
				mName = params[1];
				mAccountType = params[2];
				mAccountTypeName = params[3];
				// Uses the objUser field from the background thread; it was loaded when the dialog
				// opened. A non-numeric id or type id leaves obj null.
				obj = sa.SetUserDetail(
						Integer.parseInt(objUser.getString("id")), mEmail, mName, Integer.parseInt(mAccountType));

			} catch (Exception e) {

			}

			return null;
		}

		@Override
		protected void onPostExecute(final Void success) {
			mAuthTask = null;
			if(!isAdded())
				return;

			try {
				int status = Integer.parseInt(obj.getString("Status"));
					
				if (obj.getString("Status").equals("101")) {
					Toast.makeText(
							 getActivity().getApplicationContext(),
									getResources().getString(
											R.string.error_no_network), Toast.LENGTH_LONG)
									.show();
				} else if (status == 1) { 
					// A local AppPreferences on the application context that shadows the field; it
					// writes the same stored user string.
					AppPreferences pref = new AppPreferences(getActivity()
							.getApplicationContext());

					// Updates the in-memory objUser and then saves the whole object, keeping any
					// other stored keys.
					objUser.put("name", mName);
					objUser.put("email", mEmail);
					objUser.put("account_type_id", mAccountType);
					objUser.put("account_type_name", mAccountTypeName);
					pref.saveUserDetail(objUser.toString());
					
					Toast.makeText(getActivity().getApplicationContext(),
							obj.getString("msg"), Toast.LENGTH_LONG).show();
					
		} else {
					Toast.makeText(getActivity().getApplicationContext(),
							obj.getString("msg"), Toast.LENGTH_LONG).show();
				}
			} catch (Exception e) {
				Toast.makeText(getActivity().getApplicationContext(),
						getResources().getString(R.string.error_genric), Toast.LENGTH_LONG).show();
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
			  * Sends the current, new and confirmation passwords for the stored user. Only the
			  * server's msg or an error string is shown, and nothing is stored locally on success.
			  */
			 public class UserPasswordUpdateTask extends
				AsyncTask<String, Void, Void> {

				JSONObject obj;
				String mOldPassword;
				String mNewPassword;
				String  mConfirmPassword;
				
		@Override
		protected Void doInBackground(String... params) {

			ServerAccess sa = new ServerAccess();
			try {
				mOldPassword = params[0];
				mNewPassword = params[1];
				mConfirmPassword = params[2];
			
				// ServerAccess.SetNewPassword takes the new password before the old one; keep this
				// order if the signature changes.
				obj = sa.SetNewPassword(
						Integer.parseInt(objUser.getString("id")),
						mNewPassword,
						mOldPassword,
						mConfirmPassword);

			} catch (Exception e) {

			}

			return null;
		}

		@Override
		protected void onPostExecute(final Void success) {
			if(!isAdded())
				return;
			
			try {
				// Same status handling as the other tasks: "101" gives the no-network toast, and
				// other statuses show the server's msg.
				int status = Integer.parseInt(obj.getString("Status"));
					
				if (obj.getString("Status").equals("101")) {
					Toast.makeText(
							 getActivity().getApplicationContext(),
									getResources().getString(
											R.string.error_no_network), Toast.LENGTH_LONG)
									.show();
				} else if (status == 1) { 
					AppPreferences pref = new AppPreferences(getActivity()
							.getApplicationContext());

					
					Toast.makeText(getActivity().getApplicationContext(),
							obj.getString("msg"), Toast.LENGTH_LONG).show();
				} else {
					Toast.makeText(getActivity().getApplicationContext(),
							obj.getString("msg"), Toast.LENGTH_LONG).show();
				}
			} catch (Exception e) {
				Toast.makeText(getActivity().getApplicationContext(),
						getResources().getString(R.string.error_genric), Toast.LENGTH_LONG).show();
			}
			// Hides the overlay on every outcome once the fragment is attached, including after
			// the catch.
			showProgress(false);
		}

		@Override
		protected void onCancelled() {
			showProgress(false);
		}
			 }
		
	
		
}
