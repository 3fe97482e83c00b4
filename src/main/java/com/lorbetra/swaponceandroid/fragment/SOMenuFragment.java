/*
 * Builds the dashboard's side menu: a header with the signed-in user's name and rounded avatar,
 * read from stored user details, above a list whose rows come from parallel resource arrays of
 * labels, action-bar titles, icons and numeric codes. A row click turns its code into a new
 * content fragment handed to DashboardActivity.switchContent, or opens the logout or invite
 * dialog, and the adapter then redraws the highlighted row and its divider lines. A loading
 * overlay is also defined, where a Handler and a self-reposting Runnable alternate three images
 * between zoom-in and zoom-out animations. setLoadinInit creates that Handler, so it must run
 * before showProgress or showAnimation.
 */
package com.lorbetra.swaponceandroid.fragment;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.makeramen.roundedimageview.RoundedTransformationBuilder;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;
import com.lorbetra.swaponceandroid.DashboardActivity;
import com.lorbetra.swaponceandroid.EditPersonalActivity;
import com.lorbetra.swaponceandroid.InsightsActivity;
import com.lorbetra.swaponceandroid.R;
import com.lorbetra.swaponceandroid.utils.AppPreferences;
import com.lorbetra.swaponceandroid.utils.CommonUtilities;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Silences lint about the extra constructor; when Android recreates the fragment it uses the
 * no-argument one, so currentPosition falls back to 0.
 */
@SuppressLint("ValidFragment")
public class SOMenuFragment extends Fragment {
	private ListView lstMenu;
	AppPreferences pref;
	JSONObject userObject;
	private TextView txtUserName;
	private static final int SELECT_PICTURE = 0;
	private static final int PICK_FROM_CAMERA = 1;
	private static final int PICK_FROM_GALLERY = 3;
	private Bitmap uploadBitmap;
	private View menuView;
	/**
	 * Row index the adapter highlights first; later clicks move the highlight through
	 * setSelectedItem, not through this field.
	 */
	Integer currentPosition = 0;
	ImageView imgUserImage;
	Transformation transformation;
	SOMenuAdapter menuAdapter;
	View viewLoading;
	View viewLoadingBack;
	private Handler mLoadingHandler;
	String[] menu_text;
	 String[] title_text;
	 String[] menu_codes;
	 EditPersonalActivity.UploadPhotoTask photoTask;
	 GoogleCloudMessaging gcm;
	 Animation loadingAnimationOffFirst;
	 Animation loadingAnimationOnFirst;
	 Animation loadingAnimationOffSecond;
	 Animation loadingAnimationOnSecond;
	 Animation loadingAnimationOffThird;
	 Animation loadingAnimationOnThird;
	 ImageView imgLoading1;
	 ImageView imgLoading2;
	 ImageView imgLoading3;
	 private int currentAnimationIndex = 0;
	
	public SOMenuFragment() {
		
	}

	/**
	 * Sets the row that starts highlighted; it must be a valid list index for the highlight to
	 * appear.
	 */
	public SOMenuFragment(int pos) {
		currentPosition=pos;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		menuView = inflater.inflate(R.layout.fragment_menus, null);
		lstMenu = (ListView) menuView.findViewById(R.id.lstMenu);
		txtUserName = (TextView) menuView.findViewById(R.id.txtUserName);
		imgUserImage=(ImageView) menuView.findViewById(R.id.imgUserImage);
		pref = new AppPreferences(getActivity().getApplicationContext());
		try {
			// If the stored details cannot be parsed or lack "name", userObject is reset to an
			// empty object and the name view keeps its layout text.
			userObject = new JSONObject(pref.getUserDetail());
			txtUserName.setText(userObject.getString("name"));
		} catch (Exception ex) {
			userObject = new JSONObject();
		}

	    // menu_text, title_text, menu_codes and the icon array are all indexed by list position,
	    // so they must share order and have at least as many entries as menu_text.
	    menu_text = getResources().getStringArray(
				R.array.main_menu_text);

				title_text = getResources().getStringArray(
				R.array.actionbar_title_text);

		TypedArray menu_img = getResources().obtainTypedArray(
				R.array.main_menu_images);

		menu_codes = getResources().getStringArray(
				R.array.main_menu_codes);

		menuAdapter = new SOMenuAdapter(getActivity(), menu_text, menu_img,currentPosition);

		lstMenu.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
			int position, long id) {
				Fragment newContent = null;
				// Each menu code must be numeric text, or parseInt throws NumberFormatException
				// inside the click handler.
				Integer code = Integer.parseInt(menu_codes[position]);
				 switch (code) {
				 case 101:
					 newContent=new MySwapCardFragment();
					 break;
				 case 102:
					 newContent=new ConnectionFragment();
					 break;
				case 103:
					newContent=new InsightsActivity();
					break;
				case 104:
					newContent=new NotificationFragment();
					break;
				case 105:
					newContent=new MapActivity();
					break;
				case 106:
					newContent=new SettingNotificationFragment();
					break;
				// Codes 107 and 108 leave newContent null, so the dialog opens in place and the
				// content area is not switched.
				case 107:
					SetLogout();
					break;
				case 108:
					((DashboardActivity) getActivity()).showInviteDialog();
					break;
				case 109:
					newContent=new PeopleYouMayKnowActivity();
					break;
				default:
					newContent=null;
					break;
				}
				
				// Both branches move the highlight, so a logout or invite row is highlighted even
				// if its dialog is cancelled; only a built fragment is passed on to the activity.
				if (newContent != null) {
					menuAdapter.setSelectedItem(position);
					menuAdapter.notifyDataSetChanged();
					switchFragment(newContent, title_text[position],position);
				}else
				{
					menuAdapter.setSelectedItem(position);
					menuAdapter.notifyDataSetChanged();
				}
			}
		});
        SetlistData();
        SetImage();
		ApplyFont();
		return menuView;
	}

	public void SetlistData() {
		lstMenu.setAdapter(menuAdapter);
	}
	
	/**
	 * Re-reads the user details so the avatar reflects the latest stored image; if parsing fails,
	 * the previous userObject is kept.
	 */
	public void SetImage()
	{
		try {
			userObject = new JSONObject(pref.getUserDetail());
		} catch (JSONException e1) {
			e1.printStackTrace();
		}

		String path = CommonUtilities.getDefaultPathForNoImage;
		try {
			// getString throws JSONException when "image_data" is absent, which keeps the default
			// no-image path; empty text and the literal text "null" are also treated as no image.
			if (userObject.getString("image_data") != null
					&& !userObject.getString("image_data").equals("")
					&& !userObject.getString("image_data").equals("null")) {
				path = userObject.getString("image_data");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// White 2dp border with 10dp rounded corners on a rectangle, since oval is false.
		transformation = new RoundedTransformationBuilder()
				.borderColor(Color.WHITE).borderWidthDp(2).cornerRadiusDp(10)
				.oval(false).build();
		// The relative path is appended to the web service base URL. Bypassing both memory and
		// network caches forces a fresh download each time, and fit() waits until the ImageView
		// has been measured before resizing.
		Picasso.with(getActivity().getApplicationContext())
				.load(CommonUtilities.GetWebServiceURL()
						+ path)
				.memoryPolicy(MemoryPolicy.NO_CACHE)
				.networkPolicy(NetworkPolicy.NO_CACHE)
				.placeholder(R.drawable.no_image).error(R.drawable.no_image)
				.transform(transformation).fit().into(imgUserImage);
	}
	
	public void ApplyFont()
	{
    TextView txtUserName = (TextView) menuView.findViewById(R.id.txtUserName);
	// The user name gets the bold font and the welcome text the regular one.
	txtUserName.setTypeface(CommonUtilities.GetFont(getActivity().getAssets(),CommonUtilities.font_name_bold));
	TextView txtWelcome = (TextView) menuView.findViewById(R.id.txtWelcome);
	txtWelcome.setTypeface(CommonUtilities.GetFont(getActivity().getAssets(),CommonUtilities.font_name));
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}
	
	
	/**
	 * viewLoading and viewLoadingBack are dereferenced here, so both must be assigned before this
	 * runs.
	 */
	private void setLoadinInit() {
		loadingAnimationOnFirst = AnimationUtils.loadAnimation(getActivity(), R.anim.zoom_in_first);
		loadingAnimationOffFirst = AnimationUtils.loadAnimation(getActivity(), R.anim.zoom_out_first);
		loadingAnimationOnSecond= AnimationUtils.loadAnimation(getActivity(), R.anim.zoom_in_second);
		loadingAnimationOffSecond= AnimationUtils.loadAnimation(getActivity(), R.anim.zoom_out_seconds);
		loadingAnimationOnThird= AnimationUtils.loadAnimation(getActivity(), R.anim.zoom_in_third);
		loadingAnimationOffThird= AnimationUtils.loadAnimation(getActivity(), R.anim.zomm_out_third);
		mLoadingHandler = new Handler(new Handler.Callback() {
			@Override
			public boolean handleMessage(Message msg) {
				// currentAnimationIndex toggles 0 → 1 → 0, so successive messages alternate: the
				// first zooms all three images in, the next zooms them out, and so on.
				if (currentAnimationIndex==0) {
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
		// Shows the dimming backdrop at 60% opacity behind the loading images.
		viewLoadingBack.setVisibility(View.VISIBLE);
		viewLoadingBack.setAlpha((float) 0.6);
		imgLoading1 = (ImageView)viewLoading.findViewById(R.id.imgLoding1);
		imgLoading2 = (ImageView)viewLoading.findViewById(R.id.imgLoding2);
		imgLoading3 = (ImageView)viewLoading.findViewById(R.id.imgLoding3);
	}
	
	/**
	 * Removing mEvent before posting keeps exactly one repeating chain, so calling this with true
	 * twice does not double the rate. False only cancels the pending Runnable, and a message
	 * already queued is still handled once.
	 */
	private void showAnimation(boolean animation) {
		if (animation) {
			try {
				mLoadingHandler.removeCallbacks(mEvent);
			} catch (Exception e) {
			}finally {
				mLoadingHandler.post(mEvent);
			}
		} else {
			mLoadingHandler.removeCallbacks(mEvent);
		}
	}
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
	private void showProgress(final  boolean show) {
		// On Honeycomb MR2 we have the ViewPropertyAnimator APIs, which allow
		// for very easy animations. If available, use these APIs to fade-in
		// the progress spinner.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
			// The framework's short animation duration keeps the fade in step with the platform's
			// own short transitions.
			int shortAnimTime = getResources().getInteger(
					android.R.integer.config_shortAnimTime);

			// The view is made visible before the fade so a fade-out can be seen; for a hide it
			// becomes GONE only in onAnimationEnd.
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
		showAnimation(show);
	}
	
	// Re-schedules itself and triggers the next step of the loading animation
	private Runnable mEvent = new Runnable() {
		@Override
		public void run() {
			// Reposting before sending the message keeps the interval at animationSpeed; the
			// earlier removeCallbacks stops a second pending copy from building up.
			mLoadingHandler.removeCallbacks(mEvent);
			mLoadingHandler.postDelayed(mEvent, CommonUtilities.animationSpeed);
			Message msg = mLoadingHandler.obtainMessage();
			mLoadingHandler.sendMessage(msg);
		}
	};
	
	
	public void SetLogout()
	{
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
		alertDialogBuilder.setTitle(getString(R.string.app_name));
		// Not cancelable, so back or an outside touch cannot dismiss it; only Yes or No closes it.
		alertDialogBuilder.setMessage("Are you sure?").setCancelable(false)
				.setPositiveButton("Yes",new DialogInterface.OnClickListener() {
					// Yes assumes the host is DashboardActivity; any other host would throw
					// ClassCastException.
					public void onClick(DialogInterface dialog,int id) {
					   	((DashboardActivity) getActivity()).Logout();
					}
				}).setNegativeButton("No", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});

		AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.show();
	}
	
	private void switchFragment(Fragment fragment, String contentTitle,Integer pageIndex) {
		// A detached fragment has no activity, so the request is dropped.
		if (getActivity() == null) {
			return;
		}
		if (getActivity() instanceof DashboardActivity) {
			DashboardActivity dashboardActivity = (DashboardActivity) getActivity();
			dashboardActivity.switchContent(fragment,contentTitle,pageIndex);
		}
	}
	
	/**
	 * Holds the highlighted row index; position comparisons unbox selectedItem, so it must not be
	 * null.
	 */
	class SOMenuAdapter extends BaseAdapter {
		
		private Context context;
		private String[] menu_text;
		private TypedArray menu_images;
		private Integer selectedItem;

		public SOMenuAdapter(Context context, String[] menu_text,TypedArray menu_images, Integer currentPosInteger) {
			this.context = context;
			this.menu_text = menu_text;
			this.menu_images = menu_images;
			this.selectedItem = currentPosInteger;
		}

		public void setSelectedItem(int position) {
			this.selectedItem = position;
		}

		@Override
		public int getCount() {
			return menu_text.length;
		}

		@Override
		public Object getItem(int position) {
			return menu_text[position];
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			// Rows are recycled, so every visual state below is reset on each bind rather than
			// left from the row's previous position.
			if (convertView == null) {
				LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = layoutInflater.inflate(R.layout.layout_menu_item,null);
			}
			RelativeLayout ActiveItem = (RelativeLayout) convertView; 
			
			View viewMain=convertView.findViewById(R.id.viewMain);
			TextView txtMenuName = (TextView) convertView.findViewById(R.id.txtMenuName);
			final TextView txtNotificationCount = (TextView) convertView.findViewById(R.id.txtNotificationCount);
			ImageView imgMenuIcon=(ImageView) convertView.findViewById(R.id.imgMenuIcon);
			txtMenuName.setTypeface(CommonUtilities.GetFont(getActivity().getAssets(),CommonUtilities.font_name));
			txtNotificationCount.setTypeface(CommonUtilities.GetFont(getActivity().getAssets(),CommonUtilities.font_name));
			ImageView imgSelectedItem=(ImageView) convertView.findViewById(R.id.imgSelectedItem);
			
			View bottomLine=convertView.findViewById(R.id.bottom_line);
			View bottomLine2=convertView.findViewById(R.id.bottom_line2);
			View bottom_line_dummy=convertView.findViewById(R.id.bottom_line_dummy);
			txtMenuName.setText(menu_text[position]);
			// The badge is hidden first because a recycled view may still show it from the
			// notification row.
			txtNotificationCount.setVisibility(View.GONE);

			// The badge appears only on the NOTIFICATION_INDEX row and only for a positive count.
			if(position==CommonUtilities.NOTIFICATION_INDEX && CommonUtilities.noticatoinCount>0){
				txtNotificationCount.setVisibility(View.VISIBLE);
				txtNotificationCount.setText(CommonUtilities.noticatoinCount.toString());
			}
			// An icon entry without a resource yields -1.
			imgMenuIcon.setImageResource(menu_images.getResourceId(position, -1));
			
			if(position==selectedItem){
				viewMain.setBackgroundResource(R.drawable.current_back);
				imgSelectedItem.setVisibility(View.VISIBLE);
				 // ActiveItem is the convertView, so it is never null here. The selected row is
				 // kept at its current top offset, which pins it in place when the list is
				 // redrawn. A row bound while the list scrolls gets a recycled view whose offset
				 // is stale, so it is pinned only while the list lays itself out.
				 int top = (ActiveItem == null) ? 0 : ActiveItem.getTop();
				 if (parent.isInLayout())
    		      ((ListView) parent).setSelectionFromTop(position, top);
			}else{
				viewMain.setBackgroundResource(R.color.main_background);
				imgSelectedItem.setVisibility(View.GONE);
			}
			
			// The MAP_INDEX row and the last row swap the normal divider for bottom_line2, marking
			// the end of a group.
			Boolean lineFlag=false;
			
			if(position==CommonUtilities.MAP_INDEX){
			  lineFlag=true;
			}
			
			if(position==(menu_text.length - 1)){
				lineFlag=true;
			}
			
			bottomLine2.setVisibility(lineFlag?View.VISIBLE:View.GONE);
			bottomLine.setVisibility(lineFlag? View.GONE:View.VISIBLE);
			bottom_line_dummy.setVisibility(View.GONE);

			// The selected row and the row just above it swap their divider for the dummy line.
			// For example, with selectedItem 3, rows 2 and 3 show the dummy line; with
			// selectedItem 0, the check against -1 matches no row.
			if (position==selectedItem)
			{
				bottomLine.setVisibility(View.GONE);
				bottom_line_dummy.setVisibility(View.VISIBLE);
			}
			
			if (position == (selectedItem-1))
			{
				bottomLine.setVisibility(View.GONE);
				bottom_line_dummy.setVisibility(View.VISIBLE);
			}
			return convertView;
		}
	}

}
