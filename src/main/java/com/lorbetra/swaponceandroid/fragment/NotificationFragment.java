/*
 * Shows the stored user's notifications in a swipe-menu list and lets the user accept, deny or
 * open the card behind each one. onCreateView reads the stored user JSON, sets up the swipe menus
 * and loading views, then starts GetListTask, whose onPostExecute fills notificationList and
 * builds a fresh MyListAdapter over that same array. Swipe actions read notificationList by
 * position, so rows and menu actions line up because the adapter holds that very array. A
 * successful accept or deny starts GetNotificationCount and refreshList, which reloads the list
 * through GetListTask. While the full-screen loader is shown, a Handler loop alternates three dot
 * animations.
 */
package com.lorbetra.swaponceandroid.fragment;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.baoyz.swipemenulistview.SwipeMenu;
import com.baoyz.swipemenulistview.SwipeMenuCreator;
import com.baoyz.swipemenulistview.SwipeMenuItem;
import com.baoyz.swipemenulistview.SwipeMenuListView;
import com.makeramen.roundedimageview.RoundedTransformationBuilder;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;
import com.lorbetra.swaponceandroid.CardsDetailActivity;
import com.lorbetra.swaponceandroid.R;
import com.lorbetra.swaponceandroid.utils.AppPreferences;
import com.lorbetra.swaponceandroid.utils.CommonUtilities;
import com.lorbetra.swaponceandroid.utils.GetCommonDetails;
import com.lorbetra.swaponceandroid.webservice.ServerAccess;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotificationFragment extends Fragment {
	/**
	 * Millisecond units used by getTimeAgo; DAY_MILLIS is 86,400,000, which still fits in an int.
	 */
	private final static int SECOND_MILLIS = 1000;
	private final static int MINUTE_MILLIS = 60 * SECOND_MILLIS;
	private final static int HOUR_MILLIS = 60 * MINUTE_MILLIS;
	private final static int DAY_MILLIS = 24 * HOUR_MILLIS;
	/**
	 * Rebuilt on every completed load over the array notificationList holds, so a list position is
	 * also a valid index in the swipe handlers.
	 */
	MyListAdapter adapter;

	View mView;
	SwipeMenuListView listSwipe;
	ListView lstData;
	/**
	 * Null until the first GetListTask reaches its background step.
	 */
	ServerAccess sa;
	Transformation transformation;
	/**
	 * obj holds the raw reply of the last list request and is then narrowed to its msg object.
	 * userObject is the stored user detail, or an empty object when that detail can't be parsed;
	 * getString("id") then throws inside the tasks' catch blocks, so no request is made.
	 */
	JSONObject obj, userObject;
	/**
	 * Rows of the current list; set to a new empty array at the start of every attached
	 * onPostExecute, so it is non-null once the first load has finished.
	 */
	JSONArray notificationList;
	/**
	 * The list load in flight; cleared when it finishes while attached or when it is cancelled.
	 */
	GetListTask mAuthTask;
	AppPreferences pref;
	View viewLoading;
	AcceptAndDenyRequestTask mAcceptAndDenyRequestTask;
	GetNotificationCount mGetNotificationCount;
	static final int MENU_DISABLE_SCROLL = 1;
	static final int MENU_SET_MODE = 2;
	static final int MENU_DEMO = 3;

	View viewRefreshLoading;
	ImageView imgLoading1, imgLoading2, imgLoading3;
	Animation loadingAnimationOnFirst, loadingAnimationOnSecond, loadingAnimationOnThird, loadingAnimationOffFirst,
			loadingAnimationOffSecond, loadingAnimationOffThird;
	/**
	 * Drives the dot animation; currentAnimationIndex alternates between 0 (zoom-in set) and 1
	 * (zoom-out set) on each message.
	 */
	private Handler mLoadingHandler;
	private int currentAnimationIndex = 0;

	/**
	 * Self-rescheduling tick: it first clears any pending copy of itself so one tick stays queued,
	 * reposts itself after CommonUtilities.animationSpeed, then sends a message that makes the
	 * handler play the next animation set. It keeps going until showAnimation(false) removes it.
	 */
	private Runnable mEvent = new Runnable() {
		public void run() {
			mLoadingHandler.removeCallbacks(mEvent);
			mLoadingHandler.postDelayed(mEvent, CommonUtilities.animationSpeed);
			Message message = mLoadingHandler.obtainMessage();
			mLoadingHandler.sendMessage(message);
		}
	};

	/**
	 * Order matters: mView must be inflated and viewLoading found before setLoadinInit, which
	 * looks up the dot images inside viewLoading, and setLoadinInit must set viewRefreshLoading
	 * before ApplyFont reads the label inside it.
	 */
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mView = inflater.inflate(R.layout.fragment_notification, null);
		viewLoading = (View) mView.findViewById(R.id.viewLoading);
		pref = new AppPreferences(getActivity());

		// A missing or malformed stored detail falls back to an empty object so the view still
		// builds; the list load then fails on the missing id, obj stays null, and onPostExecute
		// shows the generic error with an empty list.
		try {
			userObject = new JSONObject(pref.getUserDetail());
		} catch (Exception e) {
			userObject = new JSONObject();
		}

		listSwipe = (SwipeMenuListView) mView.findViewById(R.id.lstSwipeMenu);
		SwipeMenu();
		setLoadinInit();
		ApplyFont();

		// Rounded-corner transform, built once and applied by Picasso to every user photo in
		// getView.
		transformation = new RoundedTransformationBuilder().borderColor(Color.WHITE).borderWidthDp(0)
				.scaleType(ImageView.ScaleType.FIT_XY).cornerRadiusDp(5).oval(false).build();

		// Without a network only a toast is shown; the loader never starts and no adapter is set,
		// so the list stays empty.
		if (!CommonUtilities.isNetworkAvailable(getActivity())) {
			CommonUtilities.showToast(getResources().getString(R.string.error_no_internet), getActivity());
		} else {
			showProgress(true);
			mAuthTask = new GetListTask();
			// From Honeycomb on, plain execute runs tasks one at a time on a shared serial
			// executor, so the thread pool lets this load run alongside other tasks.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				mAuthTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
			} else {
				mAuthTask.execute(new Void[0]);
			}
		}

		return mView;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Stops the loading loop, which would otherwise go on reposting itself once the view is gone.
		showAnimation(false);
	}

	/**
	 * Only the list load is cancelled. A cancelled GetListTask reaches onCancelled instead of
	 * onPostExecute, which hides the loader without touching the list. The catch covers mAuthTask
	 * being null after a load has finished.
	 */
	public void cancelAllASyncTask() {
		try {
			mAuthTask.cancel(true);
		} catch (Exception e) {

		}

	}

	/**
	 * Must run after setLoadinInit, since viewRefreshLoading is null until then.
	 */
	public void ApplyFont() {
		TextView lblRefresh = (TextView) viewRefreshLoading.findViewById(R.id.lblRefresh);

		lblRefresh
				.setTypeface(CommonUtilities.GetFont(getActivity().getAssets(), CommonUtilities.font_name));

	}

	/**
	 * Same load as onCreateView, but with the small refresh indicator instead of the full loader
	 * and dot loop; onPostExecute hides the indicator if it is visible when the load ends.
	 */
	public void refreshList() {
		if (!CommonUtilities.isNetworkAvailable(getActivity())) {
			CommonUtilities.showToast(getResources().getString(R.string.error_no_internet), getActivity());
		} else {
			showRefreshProgress(true);
			mAuthTask = new GetListTask();
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				mAuthTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
			} else {
				mAuthTask.execute(new Void[0]);
			}
		}
	}

	@SuppressLint("ResourceAsColor")
	public void SwipeMenu() {

		// The library asks for one menu per view type, and the type comes from
		// MyListAdapter.getItemViewType: type 0 gets the three-item request menu, type 1 the
		// single view-card menu.
		SwipeMenuCreator creator = new SwipeMenuCreator() {
			@SuppressLint("ResourceAsColor")
			@Override
			public void create(SwipeMenu menu) {
				switch (menu.getViewType()) {
				case 0:
					NotificationMenu(menu);
					break;
				case 1:
					ViewCardMenu(menu);
					break;
				default:
					break;
				}
			}

			/**
			 * For the notification that have 3 option menu.
			 * 
			 * @param menu
			 */
			private void NotificationMenu(SwipeMenu menu) {
				// Item order fixes the index passed to onMenuItemClick: accept is 0, deny 1, view
				// card 2.
				SwipeMenuItem acceptIcon = new SwipeMenuItem(getActivity().getApplicationContext());
				acceptIcon.setTitle("Accept");
				acceptIcon.setTitleSize(10);
				acceptIcon.setTitleColor(getResources().getColor(R.color.notification_type_text_color));
				acceptIcon.setBackground(R.color.swipe_menu_background);
				acceptIcon.setWidth(dp2px(80));
				acceptIcon.setIcon(R.drawable.icon_accept);
				menu.addMenuItem(acceptIcon);

				SwipeMenuItem denyIcon = new SwipeMenuItem(getActivity().getApplicationContext());
				denyIcon.setTitle("Deny");
				denyIcon.setTitleSize(10);
				denyIcon.setTitleColor(getResources().getColor(R.color.notification_type_text_color));
				denyIcon.setBackground(R.color.swipe_menu_background);

				denyIcon.setWidth(dp2px(30));
				denyIcon.setIcon(R.drawable.icon_deny);
				menu.addMenuItem(denyIcon);

				SwipeMenuItem viewCardIcon = new SwipeMenuItem(getActivity().getApplicationContext());
				viewCardIcon.setTitle("view card");
				viewCardIcon.setTitleSize(10);
				viewCardIcon.setTitleColor(getResources().getColor(R.color.notification_type_text_color));
				viewCardIcon.setBackground(R.color.swipe_menu_background);
				viewCardIcon.setWidth(dp2px(80));
				viewCardIcon.setIcon(R.drawable.icon_view_card);
				menu.addMenuItem(viewCardIcon);
			}

			/**
			 * For the notification that have only view card option menu.
			 * 
			 * @param menu
			 */
			private void ViewCardMenu(SwipeMenu menu) {
				SwipeMenuItem viewCardIcon = new SwipeMenuItem(getActivity().getApplicationContext());
				viewCardIcon.setTitle("view card");
				viewCardIcon.setTitleSize(10);
				viewCardIcon.setTitleColor(getResources().getColor(R.color.notification_type_text_color));
				viewCardIcon.setBackground(R.color.swipe_menu_background);
				viewCardIcon.setWidth(dp2px(80));
				viewCardIcon.setIcon(R.drawable.icon_view_card);
				menu.addMenuItem(viewCardIcon);
			}
		};

		listSwipe.setMenuCreator(creator);

		listSwipe.setOnSwipeListener(new SwipeMenuListView.OnSwipeListener() {

			@Override
			public void onSwipeStart(int position) {

			}

			@Override
			public void onSwipeEnd(int position) {
			}
		});

		listSwipe.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(int position, SwipeMenu menu, int index) {
				// index is the tapped item's position within its row's menu, so 0 means accept on
				// a request row but view card on a single-item row; case 0 therefore checks
				// object_type again, using the same two types that make a row type 0.
				switch (index) {
				case 0:
					try {
						JSONObject dataObject = notificationList.getJSONObject(position);
						if (dataObject.getString("object_type").equals("SOConnectionRequestNotification")
								|| dataObject.getString("object_type").equals("SORecommendationNotification")) {
							try {
								// Only slot 0 (the notification id) and slot 1 (the action word)
								// are read by AcceptAndDenyRequestTask.
								String[] userDetail = new String[4];
								userDetail[0] = dataObject.getString("id");
								userDetail[1] = "accept";
								if (!CommonUtilities.isNetworkAvailable(getActivity())) {
									CommonUtilities.showToast(
											getResources()
													.getString(R.string.error_no_internet),
											getActivity());
								} else {
									mAcceptAndDenyRequestTask = new AcceptAndDenyRequestTask();
									// Started with plain execute, unlike the list and count tasks,
									// so on newer platforms it waits its turn on the serial
									// executor.
									mAcceptAndDenyRequestTask.execute(userDetail);
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						} else {
							try {
								Intent intent = new Intent(getActivity(), CardsDetailActivity.class);
								intent.putExtra("title", "Connections");
								// accountId and cardId must parse as integers; here a
								// NumberFormatException falls through to the outer catch, which
								// drops the tap without a message.
								intent.putExtra("accountId",
										Integer.parseInt(dataObject.getString("sender_account_id")));
								intent.putExtra("cardId",
										Integer.parseInt(dataObject.getString("card_id")));
								intent.putExtra("viewId", 2);
								// A missing or non-numeric represents_id leaves userType at 0
								// instead of blocking the card screen.
								int userType = 0;
								try {
									userType = Integer
											.parseInt(dataObject.getString("represents_id"));
								} catch (Exception ex) {

								}
								intent.putExtra("userType", userType);
								startActivity(intent);
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}

					} catch (Exception e) {
					}
					break;
				// Only request rows have a second menu item, so this case is reached only with the
				// deny item.
				case 1:
					try {
						JSONObject dataObject = notificationList.getJSONObject(position);
						String[] userDetail = new String[4];
						userDetail[0] = dataObject.getString("id");
						userDetail[1] = "deny";
						if (!CommonUtilities.isNetworkAvailable(getActivity())) {
							CommonUtilities.showToast(
									getResources()
											.getString(R.string.error_no_internet),
									getActivity());
						} else {
							mAcceptAndDenyRequestTask = new AcceptAndDenyRequestTask();
							mAcceptAndDenyRequestTask.execute(userDetail);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
					break;
				case 2:
					try {
						// Third item of the request menu; single-item rows reach the card screen
						// through case 0 instead.
						JSONObject dataObject = notificationList.getJSONObject(position);
						Intent intent = new Intent(getActivity(), CardsDetailActivity.class);
						intent.putExtra("title", "Connections");
						intent.putExtra("accountId", Integer.parseInt(dataObject.getString("sender_account_id")));
						intent.putExtra("cardId", Integer.parseInt(dataObject.getString("card_id")));
						intent.putExtra("viewId", 2);
						int userType = 0;
						try {
							userType = Integer.parseInt(dataObject.getString("represents_id"));
						} catch (Exception ex) {

						}
						intent.putExtra("userType", userType);
						startActivity(intent);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					break;
				case MENU_DEMO:

					break;
				}

				// Returning false lets the library close the open menu after the tap.
				return false;
			}
		});

		listSwipe.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// A plain tap opens the row's swipe menu, so the actions are reachable without
				// swiping.
				listSwipe.smoothOpenMenu(position);
			}
		});
	}

	/* For getting timeago for everyitem */
	@SuppressLint("NewApi")
	public static String getTimeAgo(long time, Context ctx) {
		// Returns null for a zero, negative or future time, which leaves the row's time text
		// empty.
		String castTimestamp = null;
		// Values below 1,000,000,000,000 are treated as seconds and scaled by 1000; a current time
		// in milliseconds lies above that bound, while one in seconds lies far below it.
		if (time < 1000000000000L) {
			// if timestamp given in seconds, convert to millis
			time *= 1000;
		}

		long now = System.currentTimeMillis();
		if (time <= 0 || time > now) {
			return null;
		}

		final long diff = now - time;
		// Buckets by elapsed time: 30 s gives just now, 90 s a minute ago, 25 min 25 m ago, 70 min
		// an hour ago, 100 min 1 h ago, 5 h 5 h ago, 30 h yesterday, 72 h 3 d ago. Division
		// truncates, so 23.9 hours reads 23 h.
		if (diff < MINUTE_MILLIS) {
			castTimestamp = "just now";
		} else if (diff < 2 * MINUTE_MILLIS) {
			castTimestamp = "a minute ago";
		} else if (diff < 50 * MINUTE_MILLIS) {
			final long castTime = (diff / MINUTE_MILLIS);
			castTimestamp = String.valueOf(castTime) + " m ago";
		} else if (diff < 90 * MINUTE_MILLIS) {
			castTimestamp = "an hour ago";
		} else if (diff < 24 * HOUR_MILLIS) {
			final long castTime = (diff / HOUR_MILLIS);
			castTimestamp = String.valueOf(castTime) + " h ago";
		} else if (diff < 48 * HOUR_MILLIS) {
			castTimestamp = "yesterday";
		} else {
			final long castTime = (diff / DAY_MILLIS);
			castTimestamp = String.valueOf(castTime) + " d ago";
		}

		return castTimestamp;
	}

	/**
	 * Converts density-independent pixels to pixels for this screen; 80 dp at density 2.0 gives
	 * 160 px, truncated toward zero by the cast.
	 */
	private int dp2px(int dp) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("mPos", 0);
	}

	/**
	 * Loads the six dot animations and creates the handler that plays them. The handler reads the
	 * image fields only when a message arrives, which is after this method has set them;
	 * viewLoading must already be found because the images are looked up inside it.
	 */
	private void setLoadinInit() {
		viewRefreshLoading = (View) mView.findViewById(R.id.viewRefreshLoading);
		loadingAnimationOnFirst = AnimationUtils.loadAnimation(getActivity(), R.anim.zoom_in_first);
		loadingAnimationOffFirst = AnimationUtils.loadAnimation(getActivity(), R.anim.zoom_out_first);
		loadingAnimationOnSecond = AnimationUtils.loadAnimation(getActivity(), R.anim.zoom_in_second);
		loadingAnimationOffSecond = AnimationUtils.loadAnimation(getActivity(), R.anim.zoom_out_seconds);
		loadingAnimationOnThird = AnimationUtils.loadAnimation(getActivity(), R.anim.zoom_in_third);
		loadingAnimationOffThird = AnimationUtils.loadAnimation(getActivity(), R.anim.zomm_out_third);
		mLoadingHandler = new Handler(new Handler.Callback() {

			public boolean handleMessage(Message msg) {
				// Index 0 plays the zoom-in set and moves to 1; index 1 plays the zoom-out set and
				// returns to 0, so successive ticks alternate the two.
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

	/**
	 * Clearing before posting means a repeated show call still leaves a single tick loop running.
	 */
	private void showAnimation(final boolean show) {
		if (show) {
			try {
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

		// Does nothing while the fragment is detached, since getResources would throw then.
		if (this.isAdded()) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
				int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);
				// Made visible first so the fade can be seen; on a fade-out the end listener hides
				// it. The list itself is toggled only on the pre-Honeycomb-MR2 path.
				viewLoading.setVisibility(View.VISIBLE);
				viewLoading.animate().setDuration(shortAnimTime).alpha(show ? 1 : 0)
						.setListener(new AnimatorListenerAdapter() {
							@Override
							public void onAnimationEnd(Animator animation) {
								viewLoading.setVisibility(show ? View.VISIBLE : View.GONE);
							}
						});
			} else {
				viewLoading.setVisibility(show ? View.VISIBLE : View.GONE);
				listSwipe.setVisibility(show ? View.GONE : View.VISIBLE);
			}
			// Starts or stops the dot loop together with the full loader.
			showAnimation(show);
		}
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
	private void showRefreshProgress(final boolean show) {
		// Unlike showProgress, this neither hides the list nor runs the dot loop.
		if (this.isAdded()) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
				int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);
				viewRefreshLoading.setVisibility(View.VISIBLE);
				viewRefreshLoading.animate().setDuration(shortAnimTime).alpha(show ? 1 : 0)
						.setListener(new AnimatorListenerAdapter() {
							@Override
							public void onAnimationEnd(Animator animation) {
								viewRefreshLoading.setVisibility(show ? View.VISIBLE : View.GONE);
							}
						});

			} else {
				viewRefreshLoading.setVisibility(show ? View.VISIBLE : View.GONE);
			}
		}
	}

	/**
	 * Binds each row from the JSONArray it is given; it stores that array, so row positions match
	 * notificationList at the time the adapter was built.
	 */
	class MyListAdapter extends BaseAdapter {
		private Context context;
		private JSONArray dataList;

		public MyListAdapter(Context context, JSONArray items) {
			this.context = context;
			this.dataList = items;
		}

		public int getCount() {
			// Throws on a null array; onPostExecute passes a non-null one.
			return dataList.length();
		}

		public Object getItem(int position) {
			JSONObject jsonObject = null;
			try {
				// Out-of-range positions log the JSONException and return null.
				jsonObject = dataList.getJSONObject(position);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return jsonObject;
		}

		@Override
		public int getViewTypeCount() {
			// menu type count
			return 2;
		}

		@Override
		public int getItemViewType(int position) {
			// Request and recommendation rows are type 0 and get the three-item menu; every other
			// type, and any row whose object_type can't be read, is type 1 with only view card.
			int type = 0;
			try {
				JSONObject obj = dataList.getJSONObject(position);
				if (!obj.getString("object_type").equals("SOConnectionRequestNotification")
						&& !obj.getString("object_type").equals("SORecommendationNotification")
						&& !obj.getString("object_type").equals("SORecommendationNotification")) {
					type = 1;
				} else {
					type = 0;
				}
			} catch (Exception e) {
				type = 1;
			}
			return type;
		}

		public long getItemId(int position) {
			return 0;
		}

		@SuppressLint("SimpleDateFormat")
        public View getView(int position, View convertView, ViewGroup parent) {
			// Rows are recycled, so the name and icon are cleared before being set for the new
			// position.
			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(R.layout.layout_notification, null);
			}
			TextView txtUserName = (TextView) convertView.findViewById(R.id.txtUserName);
			TextView txtNotifcationType = (TextView) convertView.findViewById(R.id.txtNotifcationType);
			TextView txtDayAgo = (TextView) convertView.findViewById(R.id.txtDayAgo);
			ImageView imageView = (ImageView) convertView.findViewById(R.id.imgNotificationType);
			final ImageView imgUser = (ImageView) convertView.findViewById(R.id.imgUserImage);

			txtUserName.setTypeface(CommonUtilities.GetFont(getActivity().getAssets(), CommonUtilities.font_name));
			txtNotifcationType
					.setTypeface(CommonUtilities.GetFont(getActivity().getAssets(), CommonUtilities.font_name));
			txtDayAgo.setTypeface(CommonUtilities.GetFont(getActivity().getAssets(), CommonUtilities.font_name));

			View bottomLine = (View) convertView.findViewById(R.id.bottomLine);
			View space = (View) convertView.findViewById(R.id.bottomSpace);

			try {
				JSONObject obj = dataList.getJSONObject(position);

				txtUserName.setText("");
				// A missing name may arrive as the text null; both it and the empty string leave
				// the field blank.
				if (obj.getString("name") != null && !obj.getString("name").equals("")
						&& !obj.getString("name").equals("null")) {
					txtUserName.setText(obj.getString("name"));
				}
				txtNotifcationType.setText(CommonUtilities.GetNotificationType(obj.getString("object_type")));

				imageView.setImageDrawable(null);
				// Unknown object types keep the cleared icon.
				if (obj.getString("object_type").equals("SOConnectionUpdatedNotification")) {

					imageView.setImageResource(R.drawable.icon_connections_refresh);

				} else if (obj.getString("object_type").equals("SOConnectionRequestNotification")) {

					imageView.setImageResource(R.drawable.icon_ask_swap_card);
				} else if (obj.getString("object_type").equals("SOConnectionOfferNotification")) {
					imageView.setImageResource(R.drawable.icon_connections_incoming);
				} else if (obj.getString("object_type").equals("SORecommendationNotification")) {
					imageView.setImageResource(R.drawable.icon_connections_recommended);
				}

				// created is read as UTC in yyyy-MM-dd HH:mm:ss form. A value that fails to parse
				// jumps to the outer catch, which also skips the photo load below.
				if (obj.getString("created") != null && !obj.getString("created").equals("null")) {
					SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
					TimeZone utcZone = TimeZone.getTimeZone("UTC");
					simpleDateFormat.setTimeZone(utcZone);
					Date myDate = simpleDateFormat.parse(obj.getString("created"));

					/* Change date format from UTC to Local */
					simpleDateFormat.setTimeZone(TimeZone.getDefault());
					String formattedDate = simpleDateFormat.format(myDate);
					Date localdate = simpleDateFormat.parse(formattedDate);
					txtDayAgo.setText(getTimeAgo(localdate.getTime(), getActivity()));
				}

				try {
					// Falls back to a default path when image_url is empty or the text null;
					// either path is appended to the web service base URL, and no_image shows
					// while loading and on failure.
					String imagePath = CommonUtilities.getDefaultPathForNoImage;
					if (obj.getString("image_url") != null && !obj.getString("image_url").equals("")
							&& !obj.getString("image_url").equals("null")) {
						imagePath = obj.getString("image_url");
					}

					Picasso.with(context).load(CommonUtilities.GetWebServiceURL() + imagePath)
							.placeholder(R.drawable.no_image).error(R.drawable.no_image).transform(transformation).fit()
							.into(imgUser);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			} catch (Exception e) {

			}

			// Only the last row shows the bottom line and spacer; both are set either way so
			// recycled rows don't carry them over.
			if (position == (dataList.length() - 1)) {
				bottomLine.setVisibility(View.VISIBLE);
				space.setVisibility(View.VISIBLE);
			} else {
				bottomLine.setVisibility(View.GONE);
				space.setVisibility(View.GONE);
			}

			return convertView;
		}
	}

	/**
	 * Loads the notification list of the current user.
	 */
	public class GetListTask extends AsyncTask<Void, Void, Boolean> {

		@Override
		protected Boolean doInBackground(Void... params) {
			// Stops the previous request before replacing sa. On the first load sa is null, and
			// the resulting exception is swallowed. The accept/deny task reuses whichever sa the
			// latest load created; the count task makes its own.
			try {
				sa.cancelHTTPRequest();
			} catch (Exception ex) {

			}
			sa = new ServerAccess();
			try {
				obj = sa.GetNotificationList(Integer.parseInt(userObject.getString("id")));
			} catch (Exception e) {
				e.printStackTrace();
			}
			// The result is always false and onPostExecute doesn't read it; success is judged from
			// obj.
			return false;
		}

		@Override
		protected void onPostExecute(final Boolean success) {
			// A reply arriving after the fragment has left its activity is dropped, since
			// getActivity would return null.
			if (NotificationFragment.this.isAdded()) {
				mAuthTask = null;
				try {

					// Reset first so any failure below still gives the adapter an empty, non-null
					// array.
					notificationList = new JSONArray();
					// Status must parse as an integer or the generic error is shown. 101 means no
					// network, other positive codes mean success with the payload under msg, and
					// zero or less carry an error text in msg.
					int status = Integer.parseInt(obj.getString("Status"));
					if (obj.getString("Status").equals("101")) {
						Toast.makeText(getActivity().getApplicationContext(),
								getActivity().getResources().getString(R.string.error_no_network), Toast.LENGTH_LONG)
								.show();
					} else {
						if (status > 0) {
							// obj is replaced by its msg object, so the raw reply is not kept past
							// this point.
							obj = obj.getJSONObject("msg");

							if (obj.has("notification_list")) {
								notificationList = obj.getJSONArray("notification_list");
								if (notificationList.length() <= 0) {
									Toast.makeText(getActivity().getApplicationContext(),
											getActivity().getResources().getString(R.string.error_no_record), Toast.LENGTH_LONG).show();
								}
							} else {
								Toast.makeText(getActivity().getApplicationContext(),
										getActivity().getResources().getString(R.string.error_no_record), Toast.LENGTH_LONG)
										.show();
							}
						} else {
							Toast.makeText(getActivity().getApplicationContext(), obj.getString("msg"),
									Toast.LENGTH_LONG).show();
						}
					}
				} catch (Exception e) {
					Toast.makeText(getActivity().getApplicationContext(),
							getResources().getString(R.string.error_genric), Toast.LENGTH_LONG)
							.show();

				}
				// A new adapter is set even after an error, which replaces the earlier rows with
				// an empty list.
				adapter = new MyListAdapter(getActivity().getApplicationContext(), notificationList);
				listSwipe.setAdapter(adapter);

				// Also stops the dot loop started by the initial load.
				showProgress(false);
				if (viewRefreshLoading.getVisibility() == View.VISIBLE) {
					showRefreshProgress(false);
				}
			}
		}

		@Override
		protected void onCancelled() {
			// Hides the full loader and stops the dot loop; the refresh indicator is left as it
			// is.
			mAuthTask = null;
			showProgress(false);
		}
	}

	/**
	 * Sends an accept or deny for one notification id through the sa from the latest list load; on
	 * success it refreshes the count and reloads the list.
	 */
	public class AcceptAndDenyRequestTask extends AsyncTask<String, Void, Void> {
		JSONObject jsonObject;

		@Override
		protected Void doInBackground(String... params) {
			try {
				// params[0] must be a numeric id. Any failure, including sa not yet created,
				// leaves jsonObject null, so onPostExecute shows the generic error.
				jsonObject = sa.AcceptDenyRequest(Integer.parseInt(params[0]), params[1]);
			} catch (Exception ex) {

			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			if (!isAdded())
				return;
			try {
				int status = Integer.parseInt(jsonObject.getString("Status"));
				// Same status rules as the list load: 101 means no network, positive means
				// success, anything else shows the server's msg.
				if (jsonObject.getString("Status").equals("101")) {
					Toast.makeText(getActivity().getApplicationContext(),
							getResources().getString(R.string.error_no_network), Toast.LENGTH_LONG)
							.show();
				} else {
					if (status > 0) {
						Toast.makeText(getActivity().getApplicationContext(), jsonObject.getString("msg"),
								Toast.LENGTH_LONG).show();

						// On success both the count and the list are reloaded; the two tasks run
						// independently and may finish in either order.
						mGetNotificationCount = new GetNotificationCount();
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
							mGetNotificationCount.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
						} else {
							mGetNotificationCount.execute(new Void[0]);
						}

						refreshList();
					} else {
						Toast.makeText(getActivity().getApplicationContext(), jsonObject.getString("msg"),
								Toast.LENGTH_LONG).show();
					}
				}
			} catch (Exception e) {
				Toast.makeText(getActivity().getApplicationContext(),
						getResources().getString(R.string.error_genric), Toast.LENGTH_LONG)
						.show();
			}
		}

		@Override
		protected void onCancelled() {
		}
	}

	/**
	 * Fetches the notification count with its own ServerAccess, then on success hands the key NC
	 * and the user id to GetCommonDetails.
	 */
	public class GetNotificationCount extends AsyncTask<Void, Void, Void> {
		JSONObject jsonObject;

		@Override
		protected Void doInBackground(Void... params) {
			try {
				jsonObject = new ServerAccess().GetNotificationCount(Integer.parseInt(userObject.getString("id")));
			} catch (Exception ex) {

			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			if (!isAdded())
				return;
			try {
				// A null reply or a non-numeric Status lands in the catch and shows the generic
				// error.
				int status = Integer.parseInt(jsonObject.getString("Status"));
				if (jsonObject.getString("Status").equals("101")) {
					Toast.makeText(getActivity().getApplicationContext(),
							getResources().getString(R.string.error_no_network), Toast.LENGTH_LONG)
							.show();
				} else {
					if (status > 0) {
						String param[] = { "NC", userObject.getString("id") };
						GetCommonDetails gc = new GetCommonDetails(getActivity(), param);
						// Runs on the main thread, as onPostExecute does.
						gc.call();
					} else {
						Toast.makeText(getActivity().getApplicationContext(), jsonObject.getString("msg"),
								Toast.LENGTH_LONG).show();
					}
				}
			} catch (Exception e) {
				Toast.makeText(getActivity().getApplicationContext(),
						getResources().getString(R.string.error_genric), Toast.LENGTH_LONG)
						.show();
			}
		}

		@Override
		protected void onCancelled() {
		}
	}
}
