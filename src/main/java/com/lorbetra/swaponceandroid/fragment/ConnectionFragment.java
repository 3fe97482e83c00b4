/*
 * Shows the signed-in user's connections in a swipe-to-delete list loaded from the server, and
 * offers a dialog of ways to add a connection: search, business-card scan, QR scan, email invite
 * and contact import. onCreateView wires the views, reads the user JSON from preferences and
 * starts a GetListTask, whose onPostExecute replaces connectionList and installs a new
 * MyListAdapter over it. Pull-to-refresh and a successful delete start the same task through the
 * same steps. Item taps and swipe deletes both index connectionList by list position, so it must
 * stay the array the adapter was built on. Loading is shown by a fading overlay plus a three-image
 * pulse loop driven by mLoadingHandler and mEvent.
 */
package com.lorbetra.swaponceandroid.fragment;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.baoyz.swipemenulistview.SwipeMenu;
import com.baoyz.swipemenulistview.SwipeMenuCreator;
import com.baoyz.swipemenulistview.SwipeMenuItem;
import com.baoyz.swipemenulistview.SwipeMenuListView;
import com.baoyz.widget.PullRefreshLayout;
import com.makeramen.roundedimageview.RoundedTransformationBuilder;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;
import com.lorbetra.swaponceandroid.CardsDetailActivity;
import com.lorbetra.swaponceandroid.DashboardActivity;
import com.lorbetra.swaponceandroid.ImportContactActivity;
import com.lorbetra.swaponceandroid.R;
import com.lorbetra.swaponceandroid.ScanBusinessCardActivity;
import com.lorbetra.swaponceandroid.SearchConnectionsActivity;
import com.lorbetra.swaponceandroid.utils.AppPreferences;
import com.lorbetra.swaponceandroid.utils.CommonUtilities;
import com.lorbetra.swaponceandroid.utils.GetCommonSpinnerAdapter;
import com.lorbetra.swaponceandroid.utils.QRScannerActivity;
import com.lorbetra.swaponceandroid.webservice.ServerAccess;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint({ "ValidFragment", "ResourceAsColor" })
public class ConnectionFragment extends Fragment {

	// Supplies the stored user detail JSON that becomes userObject, whose "id" is the user id sent
	// with every server request made here.
	AppPreferences pref;
	View mView;

	LinearLayout btnAddConnection;

	PullRefreshLayout layoutPulltoRefresh;

	// Written by attemptSearch and read straight after it by the search button handler, so it
	// carries the validation result between those two calls.
	boolean isValidate = true;

	View viewLoading, viewRefreshLoading;

	ImageView imgLoading1, imgLoading2, imgLoading3;
	// Only ever 0 or 1: each handler message plays the zoom-in set when it is 0 and the zoom-out
	// set when it is 1, then flips it.
	private int currentAnimationIndex = 0;
	Animation loadingAnimationOnFirst, loadingAnimationOffFirst,
			loadingAnimationOnSecond, loadingAnimationOffSecond,
			loadingAnimationOnThird, loadingAnimationOffThird;

	// Created in setLoadinInit, so nothing that reaches showAnimation may run before that call in
	// onCreateView.
	private Handler mLoadingHandler;

	// Each run reposts itself after CommonUtilities.animationSpeed ms and sends one message that
	// advances the pulse. Removing pending copies first keeps a single scheduled copy, so repeated
	// starts do not stack extra ticks; the loop runs until showAnimation(false) removes it.
	private Runnable mEvent = new Runnable() {
		public void run() {
			mLoadingHandler.removeCallbacks(mEvent);
			mLoadingHandler.postDelayed(mEvent, CommonUtilities.animationSpeed);
			Message message = mLoadingHandler.obtainMessage();
			mLoadingHandler.sendMessage(message);
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		mView = inflater.inflate(R.layout.fragment_connection, null);

		btnAddConnection = (LinearLayout) mView
				.findViewById(R.id.btnCreateConnection);

		btnAddConnection.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				showCreateConnectionDialog();
			}
		});

		// If the stored detail cannot be parsed, userObject becomes empty; later getString("id")
		// then throws inside the tasks' try blocks, so a load ends in the generic error toast.
		pref = new AppPreferences(getActivity());
		try {
			userObject = new JSONObject(pref.getUserDetail());
		} catch (Exception ex) {
			userObject = new JSONObject();
		}
		lstData = (SwipeMenuListView) mView
				.findViewById(R.id.rotate_header_list_view);
		// Must follow the lstData lookup, because SwipeMenu installs its creator and click
		// listener on that list.
		SwipeMenu();
		registerForContextMenu(lstData);

		lstData.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				try {
					// position indexes connectionList directly; this matches the rows because the
					// adapter is built on the same array in GetListTask.onPostExecute.
					JSONObject dataObject = connectionList
							.getJSONObject(position);
					Intent intent = new Intent(getActivity(),
							CardsDetailActivity.class);
					intent.putExtra("title", "Connections");
					intent.putExtra("viewId", 1);
					intent.putExtra("accountId",
							Integer.parseInt(dataObject.getString("account_id")));
					intent.putExtra("cardId",
							Integer.parseInt(dataObject.getString("id")));
					intent.putExtra("index", CommonUtilities.CONNECTION_INDEX);
					int value = 0;
					// represents_id may be missing or non-numeric; either case leaves userType at
					// 0.
					try {
						value = Integer.parseInt(dataObject
								.getString("represents_id"));
					} catch (Exception ex) {
					}
					intent.putExtra("userType", value);
					startActivity(intent);

				} catch (JSONException e) {
					e.printStackTrace();
				}

			}
		});

		layoutPulltoRefresh = (PullRefreshLayout) mView
				.findViewById(R.id.swipeRefreshLayout);
		layoutPulltoRefresh
				.setOnRefreshListener(new PullRefreshLayout.OnRefreshListener() {

					@Override
					public void onRefresh() {

						if (!CommonUtilities.isNetworkAvailable(getActivity())) {
							CommonUtilities.showToast(
									getResources().getString(
											R.string.error_no_internet),
									getActivity());
						} else {
							// Pull-to-refresh uses the small refresh banner rather than the full
							// overlay, so the list stays visible while it reloads.
							showRefreshProgress(true);
							mAuthTask = new GetListTask();
							// From Honeycomb on, plain execute() runs AsyncTasks one after another
							// on a single thread; the thread pool lets this load run alongside
							// other tasks.
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
								mAuthTask.executeOnExecutor(
										AsyncTask.THREAD_POOL_EXECUTOR,
										(Void) null);
							else
								mAuthTask.execute((Void) null);
						}
					}
				});

		// Must come before ApplyFont and showRefreshProgress, since both use viewRefreshLoading,
		// which setLoadinInit looks up.
		setLoadinInit();
		ApplyFont();
		// Starts with the refresh banner faded to alpha 0 and then set to GONE.
		showRefreshProgress(false);

		// One transformation shared by every row image in MyListAdapter.getView: 5dp rounded
		// corners, FIT_XY scaling and a zero-width border.
		transformation = new RoundedTransformationBuilder().borderColor(Color.WHITE)
				.borderWidthDp(0).scaleType(ImageView.ScaleType.FIT_XY)
				.cornerRadiusDp(5).oval(false).build();

		if (!CommonUtilities.isNetworkAvailable(getActivity())) {
			CommonUtilities.showToast(
					getResources().getString(R.string.error_no_internet),
					getActivity());
		} else {
			// The first load uses the full overlay, which fades the list out and starts the pulse
			// loop.
			showProgress(true);
			mAuthTask = new GetListTask();
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
				mAuthTask.executeOnExecutor(
						AsyncTask.THREAD_POOL_EXECUTOR, (Void) null);
			else
				mAuthTask.execute((Void) null);
		}

		return mView;
	}

	GetListTask mAuthTask;
	GetQRCodeData mQrCodeData;
	ServerAccess sa;
	JSONObject userObject;
	JSONArray connectionList;
	MyListAdapter adapter;
	Transformation transformation;

	// Only the list task is cancelled here. mAuthTask is null once a load has finished or been
	// cancelled, and the NullPointerException that cancel then raises is swallowed.
	public void cancelAllASyncTask() {
		try {
			mAuthTask.cancel(true);
		} catch (Exception ex) {
		}
	}

	// Requires setLoadinInit to have run first, because viewRefreshLoading is found there.
	public void ApplyFont() {
		((TextView) mView.findViewById(R.id.lblAddConnection)).setTypeface(
				CommonUtilities.GetFont(getActivity().getAssets(),
						CommonUtilities.font_name));

		((TextView) viewRefreshLoading.findViewById(R.id.lblRefresh))
				.setTypeface(CommonUtilities.GetFont(getActivity().getAssets(),
						CommonUtilities.font_name));
	}

	// Same steps as pull-to-refresh. DeleteConncetionTask calls it after a successful delete, so
	// the removed row disappears once the new list arrives.
	public void RefreshData() {
		if (!CommonUtilities.isNetworkAvailable(getActivity())) {
			CommonUtilities.showToast(
					getResources().getString(R.string.error_no_internet),
					getActivity());
		} else {
			showRefreshProgress(true);
			mAuthTask = new GetListTask();
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
				mAuthTask.executeOnExecutor(
						AsyncTask.THREAD_POOL_EXECUTOR, (Void) null);
			else
				mAuthTask.execute((Void) null);
		}
	}

	@SuppressLint("ResourceAsColor")
	public void SwipeMenu() {
		// Rows of view type 0 get the delete item. MyListAdapter does not override
		// getItemViewType, and BaseAdapter returns 0 for every position, so every row gets it.
		SwipeMenuCreator creator = new SwipeMenuCreator() {

			@SuppressLint("ResourceAsColor")
			@Override
			public void create(SwipeMenu menu) {
				switch (menu.getViewType()) {
				case 0:
					DeleteCardMenu(menu);
					break;
				default:
					break;
				}
			}

			private void DeleteCardMenu(SwipeMenu menu) {

				SwipeMenuItem deleteCardIcon = new SwipeMenuItem(
						getActivity().getApplicationContext());
				deleteCardIcon.setTitle("Delete Card");
				deleteCardIcon.setTitleSize(10);
				deleteCardIcon.setTitleColor(getResources().getColor(R.color.notification_type_text_color));
				deleteCardIcon.setBackground(R.color.swipe_menu_background);
				// 80dp goes through dp2px; on a screen with density 2.0 that is 160 pixels.
				deleteCardIcon.setWidth(dp2px(80));
				deleteCardIcon.setIcon(R.drawable.icon_deny);
				menu.addMenuItem(deleteCardIcon);
			}

		};
		// set creator
		lstData.setMenuCreator(creator);

		// listener item click event
		lstData.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(int position, SwipeMenu menu,
					int index) {

				JSONObject dataObject;

				// index is the item's slot within the swipe menu; DeleteCardMenu adds a single
				// item, so 0 is delete.
				switch (index) {
				case 0:
					// Delete
					try {
						dataObject = connectionList.getJSONObject(position);
						// Order matters: DeleteConncetionTask parses params[0] as the user id and
						// params[1] as the connection id.
						String[] userDetail = {
								userObject.getString("id"),
								dataObject.getString("connection_id") };

						if (!CommonUtilities
								.isNetworkAvailable(getActivity())) {

							CommonUtilities.showToast(
									getResources().getString(
											R.string.error_no_internet),
									getActivity());
						} else {

							showProgress(true);
							// Unlike the list load, this task uses plain execute(), so from
							// Honeycomb on it runs on the serial executor.
							mDeleteConncetionTask = new DeleteConncetionTask();
							mDeleteConncetionTask.execute(userDetail);
						}
					} catch (Exception ex) {
					}
					break;

				default:
					break;
				}
				return false;
			}
		});

	}

	// Converts density-independent pixels to pixels and truncates. For example, 80dp at density
	// 1.5 gives 120.
	private int dp2px(int dp) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
				getResources().getDisplayMetrics());
	}

	static final int MENU_DISABLE_SCROLL = 1;
	static final int MENU_SET_MODE = 2;
	static final int MENU_DEMO = 3;

	// Stores only a fixed mPos of 0; no list or scroll state is saved.
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		savedInstanceState.putInt("mPos", 0);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Stops the loading loop, which would otherwise go on reposting itself once the view is gone.
		showAnimation(false);
	}

	// Builds a dialog of add-connection actions. Search, QR, email invite and contact import
	// dismiss it before acting. QR results come back through onActivityResult, and email invite
	// needs the host to be a DashboardActivity.
	public void showCreateConnectionDialog() {
		final Dialog dialog = new Dialog(getActivity());
		// Remove Title
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.dialog_create_connections);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

		Button btnSearch = (Button) dialog.findViewById(R.id.btnSearch);
		Button btnScanBusinessCard = (Button) dialog
				.findViewById(R.id.btnScanBusinessCard);
		Button btnQRSearch = (Button) dialog.findViewById(R.id.btnQRSearch);
		Button btnClose = (Button) dialog.findViewById(R.id.btnClose);
		Button btnEmailInvite = (Button) dialog.findViewById(R.id.btnEmailInvite);
		Button btnContact = (Button) dialog.findViewById(R.id.btnContact);

		((TextView) dialog.findViewById(R.id.lblDialogAddConnection))
				.setTypeface(CommonUtilities.GetFont(
						getActivity().getAssets(), CommonUtilities.font_name));

		btnSearch.setTypeface(CommonUtilities.GetFont(getActivity().getAssets(),
				CommonUtilities.font_name));

		btnScanBusinessCard
				.setTypeface(CommonUtilities.GetFont(
						getActivity().getAssets(), CommonUtilities.font_name));

		btnQRSearch.setTypeface(CommonUtilities.GetFont(getActivity()
				.getAssets(), CommonUtilities.font_name));

		btnEmailInvite.setTypeface(CommonUtilities.GetFont(getActivity()
				.getAssets(), CommonUtilities.font_name));

		btnContact.setTypeface(CommonUtilities.GetFont(getActivity()
				.getAssets(), CommonUtilities.font_name));

		btnClose.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				dialog.dismiss();
			}
		});

		btnSearch.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				dialog.dismiss();

				showSearchConnectionDialog(1);

			}
		});

		// The dialog is left open behind the scan activity.
		btnScanBusinessCard.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				Intent intent = new Intent(getActivity(),
						ScanBusinessCardActivity.class);
				startActivity(intent);

			}
		});

		btnQRSearch.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				dialog.dismiss();

				Intent intent = new Intent(getActivity(),
						QRScannerActivity.class);
				// onActivityResult does not compare this code; it handles any OK result that
				// carries data.
				startActivityForResult(intent, 1010);
			}
		});

		btnEmailInvite.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				dialog.dismiss();
				((DashboardActivity) getActivity()).showEmailInviteBox();
			}
		});
		
		btnContact.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				dialog.dismiss();
				Intent i = new Intent(getActivity(), ImportContactActivity.class);
				startActivity(i);
			}
		});

		dialog.show();

	}

	// Shared by the search dialog and attemptSearch. Each new search dialog overwrites them with
	// its own views.
	Spinner countrySpinner;
	EditText edtName, edtEmail, edtCompany;
	String countryname;

	// searchType is forwarded unchanged to SearchConnectionsActivity. A value of 0 also retitles
	// the dialog "Search Connections"; otherwise the layout's title stays.
	public void showSearchConnectionDialog(final Integer searchType) {

		final Dialog searchdialog = new Dialog(getActivity());
		searchdialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		searchdialog.setContentView(R.layout.dialog_search_connection);
		searchdialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		searchdialog.getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

		Button btnSearch = (Button) searchdialog
				.findViewById(R.id.searchDialogbtn_search);
		Button btnCancel = (Button) searchdialog
				.findViewById(R.id.searchDialogbtn_cancel);
		Button btnClose = (Button) searchdialog
				.findViewById(R.id.close_button);
		countrySpinner = (Spinner) searchdialog
				.findViewById(R.id.searchDialog_Spinner);
		edtName = (EditText) searchdialog
				.findViewById(R.id.searchDialogname_editText);
		edtEmail = (EditText) searchdialog
				.findViewById(R.id.searchDialogemail_editText);
		edtCompany = (EditText) searchdialog
				.findViewById(R.id.searchDialogcompany_editText);

		// One slot longer than the country list because slot 0 holds the prompt. With 3 countries
		// there are 4 entries, and spinner position 2 shows lstCountry entry 1.
		String[] countryNames = new String[CommonUtilities.lstCountry.length() + 1];
		countryNames[0] = "Select Country";

		// A country entry without "name" throws before setAdapter, leaving the spinner without an
		// adapter.
		try {

			for (int i = 0; i < CommonUtilities.lstCountry.length(); i++) {
				countryNames[i + 1] = CommonUtilities.lstCountry.getJSONObject(
						i).getString("name");
			}
			GetCommonSpinnerAdapter countryArrayAdapter = new GetCommonSpinnerAdapter(
					getActivity(), R.layout.layout_card_spinner_item,
					countryNames);
			countryArrayAdapter
					.setDropDownViewResource(R.layout.layout_card_spinner_item);
			countrySpinner.setAdapter(countryArrayAdapter);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		btnSearch.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				try {
					// Validation only sets isValidate and may show an alert; the dialog stays open
					// either way, including after the search activity starts.
					attemptSearch();
					if (isValidate) {
						// Position 0 is the "Select Country" prompt, so it becomes an empty
						// country rather than the prompt text.
						if (countrySpinner.getSelectedItemPosition() == 0) {
							countryname = "";
						} else {
							countryname = countrySpinner.getSelectedItem()
									.toString();
						}
						Intent i = new Intent(getActivity(),
								SearchConnectionsActivity.class);
						i.putExtra("name", edtName.getText().toString());
						i.putExtra("email", edtEmail.getText().toString());
						i.putExtra("company", edtCompany.getText().toString());
						i.putExtra("country", countryname);

						i.putExtra("searchType", searchType);
						startActivity(i);
					}
				} catch (Exception ex) {
				}
			}
		});

		btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				searchdialog.dismiss();
			}
		});
		btnClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				searchdialog.dismiss();
			}
		});

		// Compares the Integer with an autoboxed 0, so only an exact value of 0 changes the title.
		if (searchType.equals(0))
			((TextView) searchdialog.findViewById(R.id.txtSerchconnection))
					.setText("Search Connections");

		((TextView) searchdialog.findViewById(R.id.txtSerchconnection))
				.setTypeface(CommonUtilities.GetFont(
						getActivity().getAssets(), CommonUtilities.font_name));

		((TextView) searchdialog.findViewById(R.id.txtname))
				.setTypeface(CommonUtilities.GetFont(
						getActivity().getAssets(), CommonUtilities.font_name));

		edtName.setTypeface(CommonUtilities.GetFont(getActivity().getAssets(),
				CommonUtilities.font_name));

		((TextView) searchdialog.findViewById(R.id.txtcompany))
				.setTypeface(CommonUtilities.GetFont(
						getActivity().getAssets(), CommonUtilities.font_name));

		edtCompany.setTypeface(CommonUtilities.GetFont(getActivity()
				.getAssets(), CommonUtilities.font_name));

		((TextView) searchdialog.findViewById(R.id.txtcountry))
				.setTypeface(CommonUtilities.GetFont(
						getActivity().getAssets(), CommonUtilities.font_name));

		((TextView) searchdialog.findViewById(R.id.txtemail))
				.setTypeface(CommonUtilities.GetFont(
						getActivity().getAssets(), CommonUtilities.font_name));

		edtEmail.setTypeface(CommonUtilities.GetFont(getActivity().getAssets(),
				CommonUtilities.font_name));

		btnCancel.setTypeface(CommonUtilities.GetFont(getActivity().getAssets(),
				CommonUtilities.font_name));

		btnSearch.setTypeface(CommonUtilities.GetFont(getActivity().getAssets(),
				CommonUtilities.font_name));

		searchdialog.show();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if ((resultCode == Activity.RESULT_OK) && (data != null)) {
			// qrcode has finished with results
			String results = data.getStringExtra("QRRESULT");
			// For a result such as ".../cards/42", the segment after "cards" is the card id. If
			// "cards" appears more than once, the last one wins, because the loop keeps
			// overwriting position.
			String[] url = results.split("/");

			// the card id follows the "cards" path segment
			int position = 0;
			for (int i = 0; i < url.length; i++) {
				if (url[i].equals("cards"))
					position = i + 1;
			}

			// position 0 means no "cards" segment was found, and position == url.length means
			// "cards" was the last segment. Since String.split drops trailing empty strings,
			// ".../cards/" also lands in the else branch.
			if ((position > 0) && (position != url.length)) {
				if (url[position] != null) {
					showProgress(true);
					mQrCodeData = new GetQRCodeData();
					mQrCodeData.execute(url[position]);
				}
			} else {
				Toast.makeText(getActivity(), "No Recoed Found",
						Toast.LENGTH_SHORT).show();
			}

		}
	}

	// Fails only when name, company and email are all empty and the spinner is still on the
	// prompt; filling any one of them passes. The result is left in isValidate.
	public void attemptSearch() {
		edtName.setError(null);
		edtEmail.setError(null);
		edtCompany.setError(null);

		isValidate = true;

		boolean cancel = false;
		String message = "";

		if (TextUtils.isEmpty(edtName.getText().toString())
				&& TextUtils.isEmpty(edtCompany.getText().toString())
				&& TextUtils.isEmpty(edtEmail.getText().toString())
				&& countrySpinner.getSelectedItemPosition() == 0) {
			isValidate = false;
			message = getString(R.string.error_select_reqiured_field);
			cancel = true;

		}
		if (cancel) {
			CommonUtilities.AlertDialog(message, getActivity());
		}
	}

	// Finds both loading views, loads the six zoom animations and creates the handler that plays
	// them. The handler is bound to the thread running onCreateView, the main thread. The three
	// images are assigned here, before any message can arrive, because messages only start after
	// showAnimation(true).
	private void setLoadinInit() {

		viewLoading = mView.findViewById(R.id.viewLoading);
		viewRefreshLoading = mView.findViewById(R.id.viewRefreshLoading);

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

		mLoadingHandler = new Handler(new Handler.Callback() {
			@Override
			public boolean handleMessage(Message msg) {

				// All three images animate together; the different animation resources per image
				// give the staggered look.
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

		imgLoading1 = (ImageView) viewLoading.findViewById(R.id.imgLoding1);
		imgLoading2 = (ImageView) viewLoading.findViewById(R.id.imgLoding2);
		imgLoading3 = (ImageView) viewLoading.findViewById(R.id.imgLoding3);
	}

	private void showAnimation(final boolean show) {
		if (show) {

			try {
				mLoadingHandler.removeCallbacks(mEvent);

			} catch (Exception ex) {
			}
			// Posting runs the first tick on the next pass of the message loop. Each tick
			// reschedules itself, so this one post keeps the loop going.
			mLoadingHandler.post(mEvent);
		} else {

			mLoadingHandler.removeCallbacks(mEvent);
		}
	}

	// Fades the refresh banner in or out. The isAdded check is needed because getResources throws
	// IllegalStateException once the fragment is detached.
	@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
	private void showRefreshProgress(final boolean show) {
		// On Honeycomb MR2 we have the ViewPropertyAnimator APIs, which allow
		// for very easy animations. If available, use these APIs to fade-in
		// the progress spinner.
		if (isAdded()) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
				int shortAnimTime = getResources().getInteger(
						android.R.integer.config_shortAnimTime);

				// The view is made visible before fading, so a fade-out is actually seen. The end
				// listener sets GONE only after alpha reaches 0.
				viewRefreshLoading.setVisibility(View.VISIBLE);
				viewRefreshLoading
						.animate()
						.setDuration(shortAnimTime)
						.alpha(show ? 1 : 0)
						.setListener(new AnimatorListenerAdapter() {
							@Override
							public void onAnimationEnd(Animator animation) {
								viewRefreshLoading
										.setVisibility(show ? View.VISIBLE
												: View.GONE);
							}
						});
			} else {
				// The ViewPropertyAnimator APIs are not available, so simply
				// show and
				// hide the relevant UI components.
				viewRefreshLoading
						.setVisibility(show ? View.VISIBLE : View.GONE);

			}
		}
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
	private void showProgress(final boolean show) {
		// On Honeycomb MR2 we have the ViewPropertyAnimator APIs, which allow
		// for very easy animations. If available, use these APIs to fade-in
		// the progress spinner.
		if (isAdded()) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
				int shortAnimTime = getResources().getInteger(
						android.R.integer.config_shortAnimTime);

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
				// show and
				// hide the relevant UI components.
				viewLoading.setVisibility(show ? View.VISIBLE : View.GONE);
				lstData.setVisibility(show ? View.GONE : View.VISIBLE);
			}
			// Inside the isAdded check, so the pulse loop is never started for a detached
			// fragment.
			showAnimation(show);
		}
	}

	// Fetches the user's connections off the main thread and rebuilds the list on the main thread.
	// The Boolean result is always false and onPostExecute does not read it; success is judged
	// from obj.
	public class GetListTask extends AsyncTask<Void, Void, Boolean> {

		JSONObject obj;

		@Override
		protected Boolean doInBackground(Void... params) {

			sa = new ServerAccess();
			try {

				// Any failure, including a missing user id, leaves obj null. onPostExecute then
				// throws on obj and shows the generic error toast.
				obj = sa.GetConnectionList(Integer.parseInt(userObject
						.getString("id")));
			} catch (Exception ex) {

			}

			return false;
		}

		@Override
		protected void onPostExecute(final Boolean success) {

			// When the fragment is no longer added, the result is dropped and no view is touched.
			if (isAdded()) {
				mAuthTask = null;

				try {

					// Reset first, so every failure path below still builds the adapter on an
					// empty array and clears the old rows. For example, a Status of 0 shows the
					// server's msg and empties the list.
					connectionList = new JSONArray();
					// Status is read twice: as a string for "101" and as an int for 1. A
					// non-numeric Status throws before either check and falls into the generic
					// error toast.
					int status = Integer.parseInt(obj.getString("Status"));

					if (obj.getString("Status").equals("101")) {
						Toast.makeText(
								getActivity().getApplicationContext(),
								getActivity().getResources().getString(
										R.string.error_no_network),
								Toast.LENGTH_LONG).show();
					} else if (status == 1) {
						// From here obj is the nested msg object, not the whole response.
						obj = obj.getJSONObject("msg");
						if (obj.has("connection_list")) {
							connectionList = obj
									.getJSONArray("connection_list");

							if (connectionList.length() <= 0) {
								Toast.makeText(
										getActivity().getApplicationContext(),
										getActivity().getResources().getString(
												R.string.error_no_record),
										Toast.LENGTH_LONG).show();
							}

						} else {

							Toast.makeText(
									getActivity().getApplicationContext(),
									getActivity().getResources().getString(
											R.string.error_no_record),
									Toast.LENGTH_LONG).show();
						}

					} else {
						Toast.makeText(getActivity().getApplicationContext(),
								obj.getString("msg"), Toast.LENGTH_LONG).show();
					}
				} catch (Exception ex) {
					Toast.makeText(
							getActivity().getApplicationContext(),
							getResources().getString(R.string.error_genric),
							Toast.LENGTH_LONG).show();
				}

				// A new adapter every load, on the application context, so item taps and swipe
				// deletes index the same array the rows show.
				adapter = new MyListAdapter(getActivity()
						.getApplicationContext(), connectionList);
				lstData.setAdapter(adapter);

				// Stops the pull indicator whichever path started the load.
				layoutPulltoRefresh.setRefreshing(false);

				showProgress(false);
				// The refresh banner is hidden only if a refresh showed it; after the first load
				// only the overlay needs hiding.
				if (viewRefreshLoading.getVisibility() == View.VISIBLE)
					showRefreshProgress(false);
			}
		}

		@Override
		protected void onCancelled() {
			mAuthTask = null;
			showProgress(false);
		}
	}

	// Looks up the card whose id was read from a scanned QR code and, on success, opens
	// SearchConnectionsActivity with the QR_CODE flag, the user's own id as accountId and the
	// returned card id.
	public class GetQRCodeData extends AsyncTask<String, Void, Boolean> {

		JSONObject obj;

		String account_id, card_id;

		@Override
		protected Boolean doInBackground(String... params) {

			sa = new ServerAccess();
			try {

				// Sends the user id and the scanned segment, both parsed as ints. A non-numeric
				// segment leaves obj null, which ends in the generic error toast.
				obj = sa.GetQrcodeData(
						Integer.parseInt(userObject.getString("id")),
						Integer.parseInt(params[0]));
			} catch (Exception ex) {

			}

			return false;
		}

		@Override
		protected void onPostExecute(final Boolean success) {

			if (isAdded()) {
				mQrCodeData = null;

				try {
					int status = Integer.parseInt(obj.getString("Status"));

					if (obj.getString("Status").equals("101")) {
						Toast.makeText(
								getActivity().getApplicationContext(),
								getActivity().getResources().getString(
										R.string.error_no_network),
								Toast.LENGTH_LONG).show();
					} else if (status == 1) {

						obj = obj.getJSONObject("msg");

						if (obj.has("connection_data")) {

							JSONArray connectionList = obj
									.getJSONArray("connection_data");

							// Each pass overwrites account_id and card_id, so with several entries
							// only the last one is used. An empty array leaves card_id null, and
							// parseInt then throws into the generic error toast.
							for (int i = 0; i < connectionList.length(); i++) {
								JSONObject dataObject = connectionList
										.getJSONObject(i);

								account_id = dataObject
										.getString("account_id");
								card_id = dataObject.getString("card_id");

							}

							// Reached only when connection_data is present; without it a status of
							// 1 opens nothing and shows no message.
							Intent intent = new Intent(getActivity(),
									SearchConnectionsActivity.class);
							intent.putExtra(
									"accountId",
									Integer.parseInt(userObject
											.getString("id")));
							intent.putExtra("cardId",
									Integer.parseInt(card_id));
							intent.putExtra("flag", CommonUtilities.QR_CODE);
							startActivity(intent);
						}
					} else {

						Toast.makeText(getActivity().getApplicationContext(),
								obj.getString("msg"), Toast.LENGTH_LONG).show();
					}
				} catch (Exception ex) {
					Toast.makeText(
							getActivity().getApplicationContext(),
							getResources().getString(R.string.error_genric),
							Toast.LENGTH_LONG).show();
				}
			}
			// Outside the isAdded check, but showProgress checks isAdded itself, so a detached
			// fragment is left alone.
			showProgress(false);
		}

		@Override
		protected void onCancelled() {
			mQrCodeData = null;
			showProgress(false);
		}
	}

	// Wraps the connection JSONArray for the list. getItem returns the row's JSONObject or null,
	// getItemId always returns 0, and getView fills a recycled or new row from one entry.
	class MyListAdapter extends BaseAdapter {

		private Context context;
		private JSONArray dataList;

		public MyListAdapter(Context context, JSONArray items) {

			this.context = context;
			this.dataList = items;
		}

		@Override
		public int getCount() {

			// dataList is never null here: GetListTask sets connectionList to a new array before
			// anything can replace it, and getJSONArray throws rather than returning null.
			return dataList.length();
		}

		@Override
		public Object getItem(int position) {
			JSONObject result = null;
			try {
				result = dataList.getJSONObject(position);
			} catch (JSONException e) {
				e.printStackTrace();
			}

			return result;
		}

		@Override
		public long getItemId(int position) {

			return 0;
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {

			// Rows are recycled, so the code below sets texts and visibilities explicitly rather
			// than relying on the layout's defaults.
			if (view == null) {
				LayoutInflater inflater = (LayoutInflater) context
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				view = inflater.inflate(R.layout.layout_card_row_connection,
						null);
			}

			TextView txtUserName = (TextView) view
					.findViewById(R.id.txtUserName);
			TextView txtUserEmail = (TextView) view
					.findViewById(R.id.txtUserEmail);
			TextView txtUserNumber = (TextView) view
					.findViewById(R.id.txtUserNumber);
			TextView txtUserLocation = (TextView) view
					.findViewById(R.id.txtUserLocation);
			ImageView imgUser = (ImageView) view
					.findViewById(R.id.imgUserImage);

			View bottomLine = (View) view.findViewById(R.id.bottomLine);
			View bottomSpace = (View) view.findViewById(R.id.bottomSpace);

			txtUserName.setTypeface(CommonUtilities.GetFont(getActivity()
					.getAssets(), CommonUtilities.font_name));

			txtUserEmail.setTypeface(CommonUtilities.GetFont(getActivity()
					.getAssets(), CommonUtilities.font_name));

			txtUserNumber.setTypeface(CommonUtilities.GetFont(getActivity()
					.getAssets(), CommonUtilities.font_name));

			txtUserLocation.setTypeface(CommonUtilities.GetFont(getActivity()
					.getAssets(), CommonUtilities.font_name));

			try {

				JSONObject obj = dataList.getJSONObject(position);
				txtUserName.setText(obj.getString("name"));
				txtUserEmail.setText(obj.getString("email"));

				if (txtUserName.getText().equals(""))
					txtUserName.setVisibility(View.GONE);
				else
					txtUserName.setVisibility(View.VISIBLE);

				if (txtUserEmail.getText().equals(""))
					txtUserEmail.setVisibility(View.GONE);
				else
					txtUserEmail.setVisibility(View.VISIBLE);

				try {
					// The string checks rule out an empty or literal "null" value before
					// phone_number is read as an array of objects with a "number" field.
					if ((obj.getString("phone_number") != null)
							&& !obj.getString("phone_number").equals("")
							&& !obj.getString("phone_number").equals("null")) {

						JSONArray objData = obj.getJSONArray("phone_number");
						txtUserNumber.setText("");

						// show the first number that has a country code
						for (int i = 0; i < objData.length(); i++) {
							try {
								// Each number goes through GetNumberAndCountryCode, and the first
								// entry whose index 1 is non-empty is shown. If entries 0 and 1
								// both exist and only entry 1 passes, entry 1's number is shown;
								// if none pass, the text stays empty.
								String[] number = CommonUtilities
										.GetNumberAndCountryCode(objData
												.getJSONObject(i).getString(
														"number"),
												getActivity()
														.getApplicationContext());
								if (number[1] != null && !number[1].equals("")
										&& !number[1].equals("null")) {
									txtUserNumber.setText(objData
											.getJSONObject(i).getString(
													"number"));
									break;
								}
							} catch (Exception ex) {

							}
						}
					} else {
						txtUserNumber.setText("");
					}
				} catch (Exception ex) {
					ex.printStackTrace();
					txtUserNumber.setText("");
				}

				try {

					// If approx_location is missing, the row stays visible and its text is cleared.
					txtUserLocation.setVisibility(View.VISIBLE);

					String location = CommonUtilities.getApproxLocation(obj
							.getString("approx_location"));
					txtUserLocation.setText(location);
				} catch (Exception ex) {
					ex.printStackTrace();
					txtUserLocation.setText("");
				}

				try {
					// viewable "1" shows the number only if one was found; any other value hides
					// it. A missing viewable throws, leaving the visibility as it was.
					if (obj.getString("viewable").equals("1")) {
						if (txtUserNumber.getText().equals(""))
							txtUserNumber.setVisibility(View.GONE);
						else
							txtUserNumber.setVisibility(View.VISIBLE);
					} else {
						txtUserNumber.setVisibility(View.GONE);
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}

				try {
					// image_data is a path appended to the web service URL. Missing, empty or
					// "null" values fall back to the default no-image path, and no_image is shown
					// while loading and on error.
					String path = CommonUtilities.getDefaultPathForNoImage;
					if ((obj.getString("image_data") != null)
							&& !obj.getString("image_data").equals("")
							&& !obj.getString("image_data").equals("null")) {
						path = obj.getString("image_data");
					}

					Picasso.with(context)
							.load(CommonUtilities.GetWebServiceURL() + path)
							.placeholder(R.drawable.no_image)
							.error(R.drawable.no_image).transform(transformation)
									.fit()
							.into(imgUser);
				} catch (Exception ex) {
					ex.printStackTrace();
				}

			} catch (Exception ex) {
				ex.printStackTrace();
			}

			// Only the last row shows the bottom line and spacer. With 5 entries, that is position
			// 4.
			if (position == (dataList.length() - 1)) {
				bottomLine.setVisibility(View.VISIBLE);
				bottomSpace.setVisibility(View.VISIBLE);
			} else {
				bottomLine.setVisibility(View.GONE);
				bottomSpace.setVisibility(View.GONE);
			}
			return view;
		}
	}

	// Declared here but assigned in onCreateView before SwipeMenu or any task uses it.
	SwipeMenuListView lstData;

	public static final int REFRESH_DELAY = 2000;

	DeleteConncetionTask mDeleteConncetionTask;

	// Deletes one connection and, on success, reloads the list. It uses sa from the last
	// GetListTask or GetQRCodeData. A delete can only start from a row, rows exist only after a
	// GetListTask has run, and that task sets sa, so sa is present.
	public class DeleteConncetionTask extends AsyncTask<String, Void, Void> {

		JSONObject jsonObject;

		@Override
		protected Void doInBackground(String... params) {

			try {
				// Any failure, including a non-numeric id, leaves jsonObject null, and
				// onPostExecute then shows the generic error toast.
				jsonObject = sa.DeleteConnectionList(Integer.parseInt(params[0]), Integer.parseInt(params[1]));
			} catch (Exception e) {
			}
			return null;
		}

		@Override
		protected void onPostExecute(final Void success) {
			// A detached fragment gets no toast and no showProgress call.
			if (!isAdded())
				return;
			try {

				int status = Integer.parseInt(jsonObject.getString("Status"));
				if (jsonObject.getString("Status").equals("101")) {
					Toast.makeText(
							getActivity().getApplicationContext(),
							getResources().getString(
									R.string.error_no_network),
							Toast.LENGTH_LONG).show();
				} else if (status == 1) {
					Toast.makeText(getActivity().getApplicationContext(),
							jsonObject.getString("msg"), Toast.LENGTH_LONG)
							.show();

						// On success the refresh banner and a new load start here, and the overlay
						// shown at swipe time is hidden by showProgress(false) below.
						RefreshData();
				} else {

					Toast.makeText(getActivity().getApplicationContext(),
							jsonObject.getString("msg"), Toast.LENGTH_LONG)
							.show();
				}
			} catch (Exception ex) {
				Toast.makeText(
						getActivity().getApplicationContext(),
						getResources().getString(R.string.error_genric),
						Toast.LENGTH_LONG).show();
			}
			showProgress(false);
		}

		@Override
		protected void onCancelled() {
			return;
		}
	}
}
