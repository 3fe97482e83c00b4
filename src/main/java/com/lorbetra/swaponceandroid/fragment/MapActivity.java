/*
 * Shows the signed-in user's connections as clustered markers on a Google Map inside a fragment,
 * with a detail panel, a loading overlay and dialogs for finding new connections. onCreateView
 * binds the views, reads the stored user record and builds the map and ClusterManager when Play
 * services report success. refreshMap runs GetConnectionsTask, which turns each entry of the
 * server's connection list into a MyItem carrying its array index; a marker tap then uses that
 * index to fill the panel and, through the panel's tag, to open CardsDetailActivity. The
 * create-connection dialog leads either to the search dialog or to the QR scanner, whose result
 * onActivityResult turns into a GetQRCodeData lookup.
 */
package com.lorbetra.swaponceandroid.fragment;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.Marker;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.clustering.ClusterManager.OnClusterClickListener;
import com.google.maps.android.clustering.ClusterManager.OnClusterItemClickListener;
import com.makeramen.roundedimageview.RoundedTransformationBuilder;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;
import com.lorbetra.swaponceandroid.CardsDetailActivity;
import com.lorbetra.swaponceandroid.MapClusterListActivity;
import com.lorbetra.swaponceandroid.R;
import com.lorbetra.swaponceandroid.SearchConnectionsActivity;
import com.lorbetra.swaponceandroid.utils.AppPreferences;
import com.lorbetra.swaponceandroid.utils.CommonUtilities;
import com.lorbetra.swaponceandroid.utils.GetCommonSpinnerAdapter;
import com.lorbetra.swaponceandroid.utils.QRScannerActivity;
import com.lorbetra.swaponceandroid.views.MyItem;
import com.lorbetra.swaponceandroid.webservice.ServerAccess;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lint's API-level warnings are silenced for the whole class; run-time SDK checks appear in
 * refreshMap and showProgress.
 */
@SuppressLint("NewApi")
public class MapActivity extends Fragment implements OnClusterItemClickListener<MyItem> {
	// Google Map
	private GoogleMap googleMap;
	// for connect to server
	ServerAccess sa;
	/**
	 * Both server tasks parse this record's "id" string to an int; when the stored detail can't be
	 * parsed it is an empty object, so those lookups throw inside the tasks and end in their catch
	 * blocks.
	 */
	JSONObject userObject;
	/**
	 * viewLoading is the overlay that showProgress fades; viewLoadingBack is its backing, made
	 * visible at 0.6 alpha in setLoadinInit.
	 */
	View viewLoading, viewLoadingBack;
	Animation loadingAnimationOffFirst, loadingAnimationOffSecond, loadingAnimationOffThird;
	/**
	 * Each "On" animation pairs with the "Off" one of the same position, and the handler
	 * alternates the two sets across the three loading images.
	 */
	Animation loadingAnimationOnFirst, loadingAnimationOnSecond, loadingAnimationOnThird;
	ImageView imgLoading1, imgLoading2, imgLoading3;
	/**
	 * Created in setLoadinInit; it both runs the mEvent runnable and receives the empty messages
	 * that flip the animation set.
	 */
	private Handler mLoadingHandler;
	ConnectionFragment.GetListTask mAuthTask = null;
	AppPreferences pref;
	// will store connection list
	JSONArray connectionList;
	/**
	 * Its tag holds the index into connectionList of the connection being shown, set by showLayout
	 * and read by the userDetail click.
	 */
	RelativeLayout lstRelativeLayout;
	TextView txtUserName, txtUserLocation;
	ImageView imgUser;
	/**
	 * Rounded-corner (10dp) transformation applied to every avatar loaded by setConnectionDetail.
	 */
	Transformation transformation;
	Spinner countrySpinner;
	/**
	 * Empty string when the spinner is still on its placeholder row.
	 */
	String countryname;
	EditText edtName, edtEmail, edtCompany;
	HashMap<Integer, Integer> mapGroupMakerCount;
	/**
	 * Latest connections task; cancelAllASyncTask cancels it.
	 */
	GetConnectionsTask mConnectionsTask;
	/**
	 * Null until initilizeMap creates the map; if the map never exists, a loaded list throws on
	 * clearItems and ends in the generic error toast.
	 */
	ClusterManager<MyItem> mClusterManager;
	/**
	 * Marker lists whose visibility the show and hide methods toggle.
	 */
	List<Marker> listMarkers = new ArrayList<Marker>();
	List<Marker> groupMarkers = new ArrayList<Marker>();
	boolean isZoom = true;
	/**
	 * Cleared when the QR task finishes or is cancelled.
	 */
	GetQRCodeData mQrCodeData;
	/**
	 * Request code passed to the Play services error dialog.
	 */
	private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
	/**
	 * Static, so it is shared by all instances and replaced on each onCreateView.
	 */
	static View mView;

	public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		mView = inflater.inflate(R.layout.activity_map, null);

		// Views are looked up before setLoadinInit, which reads viewLoading and viewLoadingBack.
		viewLoading = mView.findViewById(R.id.mapviewLoading);
		viewLoadingBack = viewLoading.findViewById(R.id.viewLoadingBack);
		lstRelativeLayout = (RelativeLayout) mView.findViewById(R.id.lstRelativeLayout);
		txtUserName = (TextView) mView.findViewById(R.id.txtPersonName);
		txtUserLocation = (TextView) mView.findViewById(R.id.txtPlaceName);
		imgUser = (ImageView) mView.findViewById(R.id.imgUserImage);
		txtUserName.setTypeface(CommonUtilities.GetFont(getActivity().getAssets(),
				CommonUtilities.font_name_bold));
		txtUserLocation.setTypeface(CommonUtilities.GetFont(getActivity().getAssets(),
				CommonUtilities.font_name));
		pref = new AppPreferences(getActivity());
		// A missing or malformed stored user detail falls back to an empty object instead of
		// failing the view.
		try {
			userObject = new JSONObject(pref.getUserDetail());
		} catch (Exception ex) {
			userObject = new JSONObject();
		}

		// The tag index picks the connection from connectionList, and its string ids are parsed
		// into int extras; any failure, such as no tag yet or a non-numeric id, is swallowed, so
		// the tap does nothing.
		mView.findViewById(R.id.userDetail).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				try {
					JSONObject dataobj = connectionList.getJSONObject(Integer.parseInt(lstRelativeLayout
							.getTag().toString()));
					Intent intent = new Intent(getActivity(), CardsDetailActivity.class);
					intent.putExtra("title", "Connections");
					intent.putExtra("viewId", 1);
					intent.putExtra("accountId",
							Integer.parseInt(dataobj.getString("account_id")));
					intent.putExtra("cardId",
							Integer.parseInt(dataobj.getString("id")));
					intent.putExtra("index",
							CommonUtilities.CONNECTION_INDEX);

					// Stays 0 when represents_id is absent or not a number.
					int userType = 0;
					try {
						userType = Integer.parseInt(dataobj.getString("represents_id"));
					} catch (Exception ex) {

					}
					intent.putExtra("userType", userType);
					startActivity(intent);
				} catch (Exception ex) {

				}
			}
		});

		// Back and close both hide the panel and clear its text; the tag keeps the last index.
		mView.findViewById(R.id.viewMapBack).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				lstRelativeLayout.setVisibility(View.GONE);
				txtUserLocation.setText("");
				txtUserName.setText("");
			}
		});

		mView.findViewById(R.id.close_button).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				lstRelativeLayout.setVisibility(View.GONE);
				txtUserLocation.setText("");
				txtUserName.setText("");
			}
		});

		// Each button moves the camera by one zoom level.
		mView.findViewById(R.id.imgZoomIn).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				googleMap.animateCamera(CameraUpdateFactory.zoomIn());
			}
		});
		mView.findViewById(R.id.imgZoomOut).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				googleMap.animateCamera(CameraUpdateFactory.zoomOut());
			}
		});

		transformation = new RoundedTransformationBuilder().borderColor(Color.WHITE)
				.borderWidthDp(0).scaleType(ScaleType.FIT_XY).cornerRadiusDp(10).oval(false)
				.build();
		// The loading handler must exist before showProgress, which posts to it.
		setLoadinInit();
		// Starts the overlay fading out and stops the animation loop.
		showProgress(false);

		/**
		 * Google Play Service Initilize
		 */
		int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getActivity());
		// Without Play services the map, and with it the cluster manager, is never created here.
		if (status == ConnectionResult.SUCCESS) {
			initilizeMap();
		}

		return mView;
	}
	

	/**
	 * Cancels the running connection task
	 */
	public void cancelAllASyncTask() {
		// Swallowing the exception covers the case where no task has been started yet.
		try {
			mConnectionsTask.cancel(true);
		} catch (Exception ex) {

		}
	}

	/**
	 * Does nothing when checkPlayServices fails; otherwise hides the individual markers, then
	 * either shows the no-internet toast or hides the panel, shows the overlay and starts a fresh
	 * GetConnectionsTask.
	 */
	public void refreshMap() {
		if (checkPlayServices()) {
			try {
				for (int i = 0; i < listMarkers.size(); i++) {
					listMarkers.get(i).setVisible(false);
				}
			} catch (Exception ex) {
			}
			try {
				if (!CommonUtilities.isNetworkAvailable(getActivity()))
					CommonUtilities.showToast(getResources().getString(R.string.error_no_internet),
							getActivity());
				else {
					lstRelativeLayout.setVisibility(View.GONE);
					showProgress(true);
					mConnectionsTask = new GetConnectionsTask();
					// From Honeycomb on, plain execute() runs tasks one at a time, so the thread
					// pool executor keeps this fetch from queuing behind other AsyncTasks.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
						mConnectionsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					} else {
						mConnectionsTask.execute();
					}
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	/**
	 * Initializes the loading animation
	 */
	private void setLoadinInit() {
		// Loads the three zoom-in and three zoom-out animations used by the handler below.
		loadingAnimationOnFirst = AnimationUtils.loadAnimation(getActivity(), R.anim.zoom_in_first);
		loadingAnimationOffFirst = AnimationUtils.loadAnimation(getActivity(),
				R.anim.zoom_out_first);
		loadingAnimationOnSecond = AnimationUtils.loadAnimation(getActivity(),
				R.anim.zoom_in_second);
		loadingAnimationOffSecond = AnimationUtils.loadAnimation(getActivity(),
				R.anim.zoom_out_seconds);
		loadingAnimationOnThird = AnimationUtils.loadAnimation(getActivity(), R.anim.zoom_in_third);
		loadingAnimationOffThird = AnimationUtils.loadAnimation(getActivity(),
				R.anim.zomm_out_third);

		// Every message flips currentAnimationIndex between 0 and 1: with messages at 0, speed and
		// 2×speed the images play in, out, in.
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

		// Backing is shown at 0.6 alpha; the overlay itself is faded by showProgress.
		viewLoadingBack.setVisibility(View.VISIBLE);
		viewLoadingBack.setAlpha(0.6f);
		// The images can be looked up after the handler is built because no message reaches it
		// before this method returns.
		imgLoading1 = (ImageView) viewLoading.findViewById(R.id.imgLoding1);
		imgLoading2 = (ImageView) viewLoading.findViewById(R.id.imgLoding2);
		imgLoading3 = (ImageView) viewLoading.findViewById(R.id.imgLoding3);
	}

	/**
	 * Removing mEvent before posting keeps a single self-rescheduling chain even when show(true)
	 * is called twice.
	 */
	private void showAnimation(boolean show) {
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

	/**
	 * On API 13 and up the overlay is made visible first so a fade-in from GONE can be seen, and
	 * the end listener sets the final visibility; older versions just toggle it.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
	private void showProgress(final boolean show) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
			int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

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
		}
		showAnimation(show);
	}

	/**
	 * function to load map. If map is not created it will create it for you
	 * */
	private void initilizeMap() {
		// Runs only while googleMap is null, so later calls keep the existing map and cluster
		// manager.
		if (googleMap == null) {
			// The MapFragment is looked up in the hosting activity's fragment manager, so R.id.map
			// has to resolve there.
			googleMap = ((MapFragment) getActivity().getFragmentManager().findFragmentById(R.id.map)).getMap();

			if (googleMap == null) {
				Toast.makeText(getActivity().getApplicationContext(),
						"Sorry! unable to create maps", Toast.LENGTH_SHORT).show();
			} else {
				// Starts the camera at zoom 3.5.
				googleMap.animateCamera(CameraUpdateFactory.zoomTo(3.5f));
			
				// The cluster manager handles marker clicks and camera changes; camera changes are
				// what make it recompute clusters.
				mClusterManager = new ClusterManager<MyItem>(getActivity(), googleMap);
				googleMap.setOnMarkerClickListener(mClusterManager);
				// Point the map's listeners at the listeners implemented by the
				// cluster
				// manager.
				mClusterManager.setOnClusterItemClickListener(this);

				// The tapped cluster goes into the static CommonUtilities.cluster for
				// MapClusterListActivity to read; the result for 1040 goes to the activity, and
				// returning false does not consume the click.
				mClusterManager.setOnClusterClickListener(new OnClusterClickListener<MyItem>() {
					@Override
					public boolean onClusterClick(Cluster<MyItem> cluster) {
						CommonUtilities.cluster=cluster;
						 
						Intent i=new Intent(getActivity(),MapClusterListActivity.class);
						getActivity().startActivityForResult(i, 1040);
						return false;
					}
				});

				googleMap.setOnCameraChangeListener(mClusterManager);
			}
		}
	}

	/**
	 * Shows every marker in groupMarkers; exceptions are swallowed.
	 */
	public void showGroupMarker() {

		try {
			for (int i = 0; i < groupMarkers.size(); i++) {
				groupMarkers.get(i).setVisible(true);
			}
		} catch (Exception ex) {
		}
	}

	/**
	 * Hides every marker in groupMarkers; exceptions are swallowed.
	 */
	public void hideGroupMarker() {

		try {
			for (int i = 0; i < groupMarkers.size(); i++) {
				groupMarkers.get(i).setVisible(false);
			}
		} catch (Exception ex) {
		}
	}

	/**
	 * Shows every marker in listMarkers; exceptions are swallowed.
	 */
	public void showIndividualMarker() {
		try {
			for (int i = 0; i < listMarkers.size(); i++) {
				listMarkers.get(i).setVisible(true);
			}
		} catch (Exception ex) {
		}
	}

	/**
	 * Hides every marker in listMarkers; exceptions are swallowed.
	 */
	public void hideIndividualMarker() {
		try {
			for (int i = 0; i < listMarkers.size(); i++) {
				listMarkers.get(i).setVisible(false);
			}
		} catch (Exception ex) {
		}
	}

	/**
	 * ***** Background task to load the connection list ****
	 * *
	 */
	public class GetConnectionsTask extends AsyncTask<Void, Void, Boolean> {
		/**
		 * Server reply; left null when the request or id parse fails, which makes onPostExecute
		 * throw into its generic error toast.
		 */
		JSONObject obj;

		/**
		 * Always returns false; onPostExecute works only from obj.
		 */
		@Override
		protected Boolean doInBackground(Void... params) {
			sa = new ServerAccess();
			try {
				obj = sa.GetConnectionList(Integer.parseInt(userObject.getString("id")));
			} catch (Exception e) {
			}
			return false;
		}

		/**
		 * Status is parsed before the "101" check, so a non-numeric status lands in the generic
		 * error toast; "101" gives the no-network toast, 1 loads msg.connection_list, anything
		 * else shows msg as text.
		 */
		@Override
		protected void onPostExecute(final Boolean success) {

			try {
				int status = Integer.parseInt(obj.getString("Status"));
				if (obj.getString("Status").equals("101")) {
					Toast.makeText(
							getActivity().getApplicationContext(),
							getResources().getString(R.string.error_no_network),
							Toast.LENGTH_LONG).show();
				} else if (status == 1) {
					obj = obj.getJSONObject("msg"); // is data found?
					if (obj.has("connection_list")) {

						// Kept in the fragment because each MyItem holds an index into this array
						// that later taps use.
						connectionList = obj.getJSONArray("connection_list");

						int cnt = connectionList.length();
						List<MyItem> items = new ArrayList<MyItem>();
						// Each item stores its position i; one unparsable coordinate throws before
						// clearItems, so the old markers stay and the generic toast shows.
						for (int i = 0; i < connectionList.length(); i++) {
							JSONObject jsonObj = connectionList.getJSONObject(i);
							items.add(new MyItem(Double.parseDouble(jsonObj
									.getString("approx_latitude")),
									Double.parseDouble(jsonObj.getString("approx_longitude")), i,
									jsonObj.getString("name")));
						}
						// Clearing first replaces the previous markers rather than adding
						// duplicates.
						mClusterManager.clearItems();
						mClusterManager.addItems(items);

					}
				} else {
					Toast.makeText(getActivity().getApplicationContext(), obj.getString("msg"),
							Toast.LENGTH_LONG).show();

				}
			} catch (Exception ex) {
				Toast.makeText(getActivity().getApplicationContext(),
						getResources().getString(R.string.error_genric), Toast.LENGTH_LONG).show();
			}
			// These camera moves run even after an error, when there is a map. They fire the
			// camera-change listener so the cluster manager redraws, and the last one leaves the
			// map at zoom level 0.
			if (googleMap != null) {
				googleMap.animateCamera(CameraUpdateFactory.zoomIn());
			    googleMap.animateCamera(CameraUpdateFactory.zoomOut());
				googleMap.animateCamera(CameraUpdateFactory.zoomTo(0f));
			}
			// Hides the overlay and stops the loading animation whichever branch ran.
			showProgress(false);
		}

		/**
		 * Cancellation skips onPostExecute, so the overlay is hidden here.
		 */
		@Override
		protected void onCancelled() {
			showProgress(false);
		}

	}

	/**
	 * Each run reschedules itself after CommonUtilities.animationSpeed and sends one flip message,
	 * so the loop lasts until removeCallbacks(mEvent); a flip message already queued still runs.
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
	 * 0 means the next message plays the zoom-in set, 1 the zoom-out set.
	 */
	private int currentAnimationIndex = 0;

	/**
	 * 
	 * @return true if google play service is available
	 */
	private boolean checkPlayServices() {
		// Returns true only on SUCCESS; a recoverable error shows the app's alert and then Play
		// services' own error dialog and returns false, any other error returns false with no
		// dialog.
		int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getActivity());
		if (resultCode != ConnectionResult.SUCCESS) {
			if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());

				// set title
				alertDialogBuilder.setTitle(getString(R.string.app_name));

				// set dialog message
				alertDialogBuilder
						.setMessage("Please restart Application")
						.setCancelable(false)

						.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {

								dialog.cancel();

							}
						});

				// create alert dialog
				AlertDialog alertDialog = alertDialogBuilder.create();
				alertDialog.show();
				// The resolution result comes back under request code 9000.
				GooglePlayServicesUtil.getErrorDialog(resultCode, getActivity(),
						PLAY_SERVICES_RESOLUTION_REQUEST).show();

			} else {

				return false;
			}
			return false;
		}
		return true;
	}

	/**
	 * An out-of-range index or missing key throws into the outer catch, leaving the previous text
	 * in place.
	 */
	public void setConnectionDetail(int index) {
		try {
			JSONObject dataobj = connectionList.getJSONObject(index);
			txtUserName.setText(dataobj.getString("name"));
			// org.json's getString returns the text "null" for a JSON null, which is why that
			// string is treated as no location.
			if (dataobj.getString("approx_location") != null
					&& !dataobj.getString("approx_location").equals("null")) {
				txtUserLocation.setText(dataobj.getString("approx_location"));
			} else {
				txtUserLocation.setText("");
			}
			/* load image */
			try {
				// Image falls back to the default path and is always loaded relative to the web
				// service URL; no_image shows while loading and on error.
				String imagePath = CommonUtilities.getDefaultPathForNoImage;
				if (dataobj.getString("image_data") != null
						&& !dataobj.getString("image_data").equals("")
						&& !dataobj.getString("image_data").equals("null")) {
					imagePath = dataobj.getString("image_data");
				}

				Picasso.with(getActivity().getApplicationContext())
						.load(CommonUtilities.GetWebServiceURL() + imagePath)
						.placeholder(R.drawable.no_image).error(R.drawable.no_image)
						.transform(transformation).fit().into(imgUser);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * The view is laid out at full screen size and drawn into an ARGB_4444 bitmap sized to its
	 * measured width and height.
	 */
	public static Bitmap createDrawableFromView(Context context, View view) {
		DisplayMetrics displayMetrics = new DisplayMetrics();
		((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

		view.setLayoutParams(new ActionBar.LayoutParams(
				ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.WRAP_CONTENT));
		view.measure(displayMetrics.widthPixels, displayMetrics.heightPixels);
		view.layout(0, 0, displayMetrics.widthPixels, displayMetrics.heightPixels);
		view.buildDrawingCache();
		view.setAlpha(0);
		Bitmap bitmap = Bitmap.createBitmap(view.getMeasuredWidth(), view.getMeasuredHeight(),
				Bitmap.Config.ARGB_4444);

		Canvas canvas = new Canvas(bitmap);
		view.draw(canvas);

		return bitmap;
	}

	/**
	 * The scanned text is split on "/", and the segment after the last "cards" is sent as the card
	 * id: "a/cards/42" gives ["a","cards","42"] and id "42", while "a/cards/" loses its trailing
	 * empty string, so position equals length and "No Recoed Found" shows.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);

		String str = "";
		// The request code is not checked, so any OK result that carries
		// data is read as a QR scan.
		if (resultCode == Activity.RESULT_OK) {
			if (data == null) {
				return;
			} else {
				str = data.getStringExtra("QRRESULT");
				String[] url = str.split("/");
				int position = 0;
				for (int i = 0; i < url.length; i++) {
					if (url[i].equals("cards")) {
						position = i + 1;
					}
				}
				if (position > 0 && position != url.length) {
					if (url[position] != null) {
						// Without network only a toast shows and no lookup starts.
						if (!CommonUtilities.isNetworkAvailable(getActivity()))
							CommonUtilities.showToast(
									getResources().getString(R.string.error_no_internet),
									getActivity());
						else {
							showProgress(true);
							mQrCodeData = new GetQRCodeData();
							mQrCodeData.execute(url[position]);
						}
					}
				} else {
					Toast.makeText(getActivity(), "No Recoed Found", Toast.LENGTH_SHORT).show();
				}
			}
		}
	}

	/**
	 * The item's stored index opens the detail panel; returning false does not consume the click.
	 */
	@Override
	public boolean onClusterItemClick(MyItem item) {
		int position = item.getIndex();
		showLayout(position);
		return false;
	}

	/**
	 * -1 is ignored; otherwise the panel is filled, tagged with the boxed index and shown.
	 */
	public void showLayout(int position) {
		if (position != -1) {
			setConnectionDetail(position);
			lstRelativeLayout.setTag(position);
			lstRelativeLayout.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * ***** Shows the dialog for creating a connection ****
	 */
	public void showCreateConnectionDialog() {
		// Search dismisses and opens the search dialog; QR dismisses and starts the scanner
		// through the fragment, so result 1010 returns to this fragment's onActivityResult.
		final Dialog dialog = new Dialog(getActivity());
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.dialog_create_connections);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
		Button btnSearch = (Button) dialog.findViewById(R.id.btnSearch);
		Button btnQRSearch = (Button) dialog.findViewById(R.id.btnQRSearch);
		Button btnClose = (Button) dialog.findViewById(R.id.btnClose);
		TextView txtTitle=(TextView)dialog.findViewById(R.id.lblDialogAddConnection);
		txtTitle.setTypeface(CommonUtilities.GetFont(getActivity().getAssets(),
				CommonUtilities.font_name));
		btnSearch.setTypeface(CommonUtilities.GetFont(getActivity().getAssets(),
				CommonUtilities.font_name));
		btnQRSearch.setTypeface(CommonUtilities.GetFont(getActivity().getAssets(),
				CommonUtilities.font_name));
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
				showSearchConnectionDialog();
			}
		});

		btnQRSearch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				
				Intent intent = new Intent(getActivity(), QRScannerActivity.class);
				startActivityForResult(intent, 1010);

			}
		});
		dialog.show();
	}

	/****
	 * Shows the search connection dialog
	 ***/

	public void showSearchConnectionDialog() {
		// Fields such as edtName are reassigned on each call, so attemptSearch always reads the
		// latest dialog.
		final Dialog searchdialog = new Dialog(getActivity());
		searchdialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		searchdialog.setContentView(R.layout.dialog_search_connection);
		searchdialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
		Button btnSearch = (Button) searchdialog.findViewById(R.id.searchDialogbtn_search);
		Button btnCancel = (Button) searchdialog.findViewById(R.id.searchDialogbtn_cancel);
		Button btnClose = (Button) searchdialog.findViewById(R.id.close_button);
		countrySpinner = (Spinner) searchdialog.findViewById(R.id.searchDialog_Spinner);
		edtName = (EditText) searchdialog.findViewById(R.id.searchDialogname_editText);
		edtEmail = (EditText) searchdialog.findViewById(R.id.searchDialogemail_editText);
		edtCompany = (EditText) searchdialog.findViewById(R.id.searchDialogcompany_editText);

		// Row 0 is the placeholder and country names shift down by one: two countries give an
		// array of three.
		String[] countryNames = new String[CommonUtilities.lstCountry.length() + 1];
		countryNames[0] = "Select Country";
		try {

			for (int i = 0; i < CommonUtilities.lstCountry.length(); i++) {
				countryNames[i + 1] = CommonUtilities.lstCountry.getJSONObject(i).getString("name");
			}

			GetCommonSpinnerAdapter countryArrayAdapter = new GetCommonSpinnerAdapter(
					getActivity(), R.layout.layout_card_spinner_item, countryNames);
			countryArrayAdapter.setDropDownViewResource(R.layout.layout_card_spinner_item);
			countrySpinner.setAdapter(countryArrayAdapter);

		} catch (JSONException e) {
			// A JSON error partway leaves the spinner without an adapter.
			e.printStackTrace();
		}

		// On a valid search this starts SearchConnectionsActivity with searchType 0 and leaves the
		// dialog open.
		btnSearch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					attemptSearch();
					if (isValidate) {
						// Placeholder row 0 sends an empty country.
						if (countrySpinner.getSelectedItemPosition() == 0) {
							countryname = "";
						} else {
							countryname = countrySpinner.getSelectedItem().toString();
						}
						Intent i = new Intent(getActivity(), SearchConnectionsActivity.class);
						i.putExtra("name", edtName.getText().toString());
						i.putExtra("email", edtEmail.getText().toString());
						i.putExtra("company", edtCompany.getText().toString());
						i.putExtra("country", countryname);
						i.putExtra("searchType", 0);
						startActivity(i);
					}
				} catch (Exception e) {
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
		TextView txtTitle=(TextView)searchdialog.findViewById(R.id.txtSerchconnection);
		txtTitle.setTypeface(CommonUtilities.GetFont(getActivity().getAssets(),
				CommonUtilities.font_name));
		 txtTitle=(TextView)searchdialog.findViewById(R.id.txtname);
		txtTitle.setTypeface(CommonUtilities.GetFont(getActivity().getAssets(),
				CommonUtilities.font_name));
		edtName.setTypeface(CommonUtilities.GetFont(getActivity().getAssets(),
				CommonUtilities.font_name));
		txtTitle=(TextView)searchdialog.findViewById(R.id.txtcompany);
		txtTitle.setTypeface(CommonUtilities.GetFont(getActivity().getAssets(),
				CommonUtilities.font_name));
		edtCompany.setTypeface(CommonUtilities.GetFont(getActivity().getAssets(),
				CommonUtilities.font_name));
		txtTitle=(TextView)searchdialog.findViewById(R.id.txtcountry);
		txtTitle.setTypeface(CommonUtilities.GetFont(getActivity().getAssets(),
				CommonUtilities.font_name));
		txtTitle=(TextView)searchdialog.findViewById(R.id.txtemail);
		txtTitle.setTypeface(CommonUtilities.GetFont(getActivity().getAssets(),
				CommonUtilities.font_name));
		edtEmail.setTypeface(CommonUtilities.GetFont(getActivity().getAssets(),
				CommonUtilities.font_name));
		btnCancel.setTypeface(CommonUtilities.GetFont(getActivity().getAssets(),
				CommonUtilities.font_name));
		btnSearch.setTypeface(CommonUtilities.GetFont(getActivity().getAssets(),
				CommonUtilities.font_name));
			searchdialog.show();
	}

	/**
	 * Written by attemptSearch and read right after it by the search click.
	 */
	boolean isValidate = true;

	/**
	 * Fails only when name, company and email are all empty and no country is chosen; then an
	 * alert shows the required-field message.
	 */
	public void attemptSearch() {

		// Reset errors.
		edtName.setError(null);
		edtEmail.setError(null);
		edtCompany.setError(null);
		boolean cancel = false;
		String err = "";
		isValidate = true;

		if (TextUtils.isEmpty(edtName.getText().toString())
				&& TextUtils.isEmpty(edtCompany.getText().toString())
				&& TextUtils.isEmpty(edtEmail.getText().toString())
				&& countrySpinner.getSelectedItemPosition() == 0) {
			isValidate = false;
			err = getString(R.string.error_select_reqiured_field);
			cancel = true;
		}

		if (cancel) {
			CommonUtilities.AlertDialog(err, getActivity());
		}
	}

	/**
	 * ***** Background task to load QR code data ****
	 * *
	 */
	public class GetQRCodeData extends AsyncTask<String, Void, Boolean> {

		/**
		 * Reply to the QR lookup; null on any request or parse failure, which reaches the generic
		 * error toast.
		 */
		JSONObject obj;
		String account_id;
		String card_id;

		/**
		 * cardid[0] is the segment taken from the scanned text; a non-numeric value leaves obj
		 * null.
		 */
		@Override
		protected Boolean doInBackground(String... cardid) {
			sa = new ServerAccess();
			try {
				obj = sa.GetQrcodeData(Integer.parseInt(userObject.getString("id")), Integer.parseInt(cardid[0]));
			} catch (Exception e) {
			}
			return false;
		}

		/**
		 * isAdded guards the getActivity calls after the fragment has been detached; the overlay
		 * is hidden in either case.
		 */
		@Override
		protected void onPostExecute(final Boolean success) {

			if (isAdded()) {

				mQrCodeData = null;

				try {
					int status = Integer.parseInt(obj.getString("Status"));
					if (obj.getString("Status").equals("101")) {
						Toast.makeText(
								getActivity().getApplicationContext(),
								getActivity().getResources().getString(R.string.error_no_network),
								Toast.LENGTH_LONG).show();
					} else if (status == 1) {
						obj = obj.getJSONObject("msg"); // is data found?
						if (obj.has("connection_data")) {
							JSONArray connectionList = obj.getJSONArray("connection_data");

							// The loop keeps only the last entry's ids; an empty array leaves
							// card_id null, so parsing it throws into the generic error toast.
							for (int i = 0; i < connectionList.length(); i++) {
								JSONObject dataObject = connectionList.getJSONObject(i);
								account_id = dataObject.getString("account_id");
								card_id = dataObject.getString("card_id");
							}

							// call search connection page
							Intent intent = new Intent(getActivity(),
									SearchConnectionsActivity.class);
							// The current user's id goes out as accountId, together with the
							// scanned card id and the QR_CODE flag.
							intent.putExtra("accountId", Integer.parseInt(userObject.getString("id")));
							intent.putExtra("cardId", Integer.parseInt(card_id));
							intent.putExtra("flag", CommonUtilities.QR_CODE);
							startActivity(intent);

						}
					} else {
						Toast.makeText(getActivity().getApplicationContext(), obj.getString("msg"),
								Toast.LENGTH_LONG).show();

					}
				} catch (Exception ex) {
					Toast.makeText(getActivity().getApplicationContext(),
							getResources().getString(R.string.error_genric), Toast.LENGTH_LONG)
							.show();
				}
			}
			showProgress(false);
		}

		/**
		 * Clears the task reference and hides the overlay, since onPostExecute won't run.
		 */
		@Override
		protected void onCancelled() {
			mQrCodeData = null;
			showProgress(false);
		}

	}
}
