/*
 * Shows the signed-in user's own swap cards in a swipeable, pull-to-refresh list, with a footer
 * that either opens the existing business card image or offers to add one. onCreateView reads the
 * user JSON from preferences and builds the list, swipe menu and loading animation. It then runs
 * GetListTask, which fetches both the card list and the business card off the UI thread; its
 * onPostExecute replaces cardList, binds a fresh adapter and picks which footer entry to show.
 * Swiping a card runs DeleteMyCardTask, which reloads through RefreshData on success. Card taps,
 * the create button and the footer all start activities through the host activity with request
 * code 1020.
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
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baoyz.swipemenulistview.SwipeMenu;
import com.baoyz.swipemenulistview.SwipeMenuCreator;
import com.baoyz.swipemenulistview.SwipeMenuItem;
import com.baoyz.swipemenulistview.SwipeMenuListView;
import com.baoyz.widget.PullRefreshLayout;
import com.makeramen.roundedimageview.RoundedTransformationBuilder;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;
import com.lorbetra.swaponceandroid.CardsDetailActivity;
import com.lorbetra.swaponceandroid.CreateNewCardActivity;
import com.lorbetra.swaponceandroid.R;
import com.lorbetra.swaponceandroid.ViewBusinessCardActivity;
import com.lorbetra.swaponceandroid.utils.AppPreferences;
import com.lorbetra.swaponceandroid.utils.CommonUtilities;
import com.lorbetra.swaponceandroid.webservice.ServerAccess;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("ValidFragment")
public class MySwapCardFragment extends Fragment {

    /**
     * Cards currently shown. Each completed load replaces it and hands the same array to the
     * adapter; taps, swipe deletes and the five-card limit all read it by list position.
     */
    JSONArray cardList;
    SwipeMenuListView lstData;

    LinearLayout btnCreateMySwapCard;
    MyListAdapter adapter;

    View viewBusinessCard;
    View viewAddBusinessCard;

    View mView;
    /**
     * Most recent list load. It is set when a load starts and cleared to null in onPostExecute
     * (while attached) or in onCancelled, so it can be null when cancelAllASyncTask runs.
     */
    GetListTask mAuthTask;

    DeleteMyCardTask mDeleteMyCardTask;
    /**
     * Created inside GetListTask.doInBackground and later used by DeleteMyCardTask for the delete
     * call.
     */
    ServerAccess sa;

    JSONObject dataObj;
    AppPreferences pref;
    /**
     * Signed-in user's detail parsed from preferences, or an empty object when parsing fails;
     * reads of "id" then throw and are swallowed by the callers' catches.
     */
    JSONObject userObject;
    JSONObject obj;
    /**
     * Business card response, written on the background thread in GetListTask and read in its
     * onPostExecute on the UI thread.
     */
    JSONObject objBusinessCard;
    PullRefreshLayout layoutPulltoRefresh;
    /**
     * Path of the existing business card image, or "" when there is none; it is passed to
     * ViewBusinessCardActivity when the footer's view entry is tapped.
     */
    String businessCardImage = "";
    /**
     * Rounded-corner transform built once in onCreateView and shared by every row's image load.
     */
    Transformation transformation;
    View viewLoading;
    View viewRefreshLoading;

    /**
     * Zoom-in and zoom-out pairs for each of the three loading images; mLoadingHandler plays all
     * three in-animations on one message and all three out-animations on the next.
     */
    Animation loadingAnimationOnFirst;
    Animation loadingAnimationOffFirst;
    Animation loadingAnimationOnSecond;
    Animation loadingAnimationOffSecond;
    Animation loadingAnimationOnThird;
    Animation loadingAnimationOffThird;

    private Handler mLoadingHandler;

    /**
     * Toggles between 0 and 1 so that each handler message plays the opposite set from the
     * previous one.
     */
    private int currentAnimationIndex = 0;

    ImageView imgLoading1;
    ImageView imgLoading2;
    ImageView imgLoading3;

    // MENU Id
    static final int MENU_DISABLE_SCROLL = 1;
    static final int MENU_SET_MODE = 2;
    static final int MENU_DEMO = 3;


    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // Inflating with a null root means the XML root's layout params are not resolved against
        // the container.
        mView = inflater.inflate(R.layout.fragment_my_swap, null);

        viewLoading = mView.findViewById(R.id.viewLoading);

        viewRefreshLoading = mView.findViewById(R.id.viewRefreshLoading);


        pref = new AppPreferences(getActivity());

        // A missing or malformed stored user detail falls back to an empty object, so the screen
        // still builds.
        try {
            userObject = new JSONObject(pref.getUserDetail());
        } catch (Exception ex) {
            userObject = new JSONObject();
        }

        // Starts empty so the create-button check and tap handlers have an array before the first
        // load finishes.
        cardList = new JSONArray();
        lstData = (SwipeMenuListView) mView.findViewById(R.id.rotate_header_list_view_mySwap);


        LayoutInflater li = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View footerView = li.inflate(
                R.layout.layout_add_business_card, null, false);

        viewBusinessCard = footerView.findViewById(R.id.viewBusinessCard);
        viewAddBusinessCard = footerView.findViewById(R.id.viewAddBusinessCard);

        ((TextView) footerView.findViewById(R.id.lblViewBusinessCard)).setTypeface(
                CommonUtilities.GetFont(getActivity().getAssets(), CommonUtilities.font_name));

        ((TextView) footerView.findViewById(R.id.lblUploadBusinessCard)).setTypeface(
                CommonUtilities.GetFont(getActivity().getAssets(), CommonUtilities.font_name));

        // Both footer entries start hidden; GetListTask.onPostExecute later shows at most one of
        // them, depending on the business card response.
        viewBusinessCard.setVisibility(View.GONE);
        viewAddBusinessCard.setVisibility(View.GONE);

        // Opens the existing card: IsNew is false and the current image path goes along.
        viewBusinessCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MySwapCardFragment.this.getActivity(), ViewBusinessCardActivity.class);
                intent.putExtra("IsNew", false);
                intent.putExtra("ImagePath", businessCardImage);
                // The host activity starts it, so the result arrives in the activity's
                // onActivityResult under request code 1020, not in this fragment.
                getActivity().startActivityForResult(intent, 1020);
            }
        });

        // Starts the add flow: IsNew is true and no image path is sent.
        viewAddBusinessCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MySwapCardFragment.this.getActivity(), ViewBusinessCardActivity.class);
                intent.putExtra("IsNew", true);
                getActivity().startActivityForResult(intent, 1020);
            }
        });

        // The footer sits after all cards, at list position cardList.length(); card positions
        // still start at 0.
        lstData.addFooterView(footerView);

        SwipeMenu();

        btnCreateMySwapCard = (LinearLayout) mView.findViewById(R.id.btnCreateMySwapCard);
        btnCreateMySwapCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // Creation is capped by the number of loaded cards. With 5 cards loaded the
                    // tap shows an error dialog; with 4 it opens the create screen.
                    if (cardList.length() >= 5) {
                        CommonUtilities.AlertDialog(getString(R.string.error_not_create_card), getActivity());
                    } else {
                        showCreateMySwapDialog();
                    }
                } catch (Exception es) {
                    es.printStackTrace();
                }
            }
        });

        // Pulling down reloads through RefreshData, which shows the refresh banner instead of
        // hiding the list.
        layoutPulltoRefresh = (PullRefreshLayout) mView.findViewById(R.id.swipeRefreshLayout);
        layoutPulltoRefresh.setOnRefreshListener(new PullRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                RefreshData();
            }
        });

        registerForContextMenu(lstData);

        lstData.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                try {

                    // List positions map straight onto cardList. The footer's position
                    // equals the array length, so getJSONObject throws there and the catch drops
                    // the click.
                    dataObj = cardList.getJSONObject(position);
                    Intent intent = new Intent(getActivity(), CardsDetailActivity.class);
                    intent.putExtra("title", "My Swap Card");
                    intent.putExtra("viewId", 3);
                    // Both ids arrive as strings. A non-numeric value throws
                    // NumberFormatException, the outer catch handles it, and no activity opens.
                    intent.putExtra("accountId", Integer.parseInt(userObject.getString("id")));
                    intent.putExtra("cardId", Integer.parseInt(dataObj.getString("card_id")));
                    // userType stays 0 when represents_id is missing or not a number.
                    int userType = 0;
                    try {
                        userType = Integer.parseInt(dataObj.getString("represents_id"));
                    } catch (Exception exx) {

                    }
                    intent.putExtra("userType", userType);
                    getActivity().startActivityForResult(intent, 1020);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
        ApplyFont();
        // setLoadinInit must run before the showProgress(true) below, because showProgress starts
        // the loop through mLoadingHandler, which is created here.
        setLoadinInit();
        // Hides the refresh banner at start; it is shown only during a pull-to-refresh or a
        // post-delete reload.
        showRefreshProgress(false);

        transformation = new RoundedTransformationBuilder()
                .borderColor(Color.WHITE)
                .borderWidthDp(0)
                .scaleType(ImageView.ScaleType.FIT_XY)
                .cornerRadiusDp(5)
                .oval(false)
                .build();

        // Without a network only a toast appears: no task runs, the list stays empty and both
        // footer entries stay hidden.
        if (!CommonUtilities.isNetworkAvailable(getActivity())) {
            CommonUtilities.showToast(getResources().getString(R.string.error_no_internet), getActivity());
        } else {
            showProgress(true);
            mAuthTask = new GetListTask();
            // On Honeycomb and later, plain execute() queues tasks on one shared serial thread;
            // the thread pool lets this load run alongside other AsyncTasks.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                mAuthTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                mAuthTask.execute();
            }
        }

        return mView;
    }

    /**
     * Cancels only the list load. cancel(true) may interrupt the background thread. When mAuthTask
     * is already null, the NullPointerException is swallowed.
     */
    public void cancelAllASyncTask() {
        try {

            mAuthTask.cancel(true);

        } catch (Exception ex) {

        }
    }

    /**
     * Applies the shared custom font to the create button label and the refresh banner label;
     * mView and viewRefreshLoading must already be set.
     */
    public void ApplyFont() {
        ((TextView) mView.findViewById(R.id.lblCreateNewCard)).setTypeface(
                CommonUtilities.GetFont(getActivity().getAssets(), CommonUtilities.font_name));
        ((TextView) viewRefreshLoading.findViewById(R.id.lblRefresh)).setTypeface(
                CommonUtilities.GetFont(getActivity().getAssets(), CommonUtilities.font_name));
    }

    /**
     * Used by pull-to-refresh and after a successful delete. It shows the small refresh banner
     * rather than the full loading view, and the list stays visible.
     */
    public void RefreshData() {
        if (!CommonUtilities.isNetworkAvailable(getActivity())) {
            CommonUtilities.showToast(getResources().getString(R.string.error_no_internet), getActivity());
            // Stops the pull spinner, which would otherwise keep spinning since no task will
            // finish to stop it.
            layoutPulltoRefresh.setRefreshing(false);
        } else {
            showRefreshProgress(true);
            mAuthTask = new GetListTask();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                mAuthTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                mAuthTask.execute();
            }
        }
    }

    @SuppressLint("ResourceAsColor")
    public void SwipeMenu() {

        SwipeMenuCreator creator = new SwipeMenuCreator() {

            @SuppressLint("ResourceAsColor")
            @Override
            public void create(SwipeMenu menu) {
                switch (menu.getViewType()) {
                    case 0:
                        DeleteCardMenu(menu);
                        break;
                    case 1:
                        break;
                }
            }

            private void DeleteCardMenu(SwipeMenu menu) {
                SwipeMenuItem deleteCardIcon = new SwipeMenuItem(
                        getActivity().getApplicationContext());
                deleteCardIcon.setTitle("Delete card");

                deleteCardIcon.setTitleSize(10);
                deleteCardIcon.setTitleColor(getResources().getColor(R.color.notification_type_text_color));
                deleteCardIcon.setBackground(R.color.swipe_menu_background);
                // 80dp converted to pixels for the current screen density.
                deleteCardIcon.setWidth(dp2px(80));
                deleteCardIcon.setIcon(R.drawable.icon_deny);
                menu.addMenuItem(deleteCardIcon);
            }

        };
        lstData.setMenuCreator(creator);

        lstData.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(int position, SwipeMenu menu, int index) {

                switch (index) {
                    case 0:
                        JSONObject dataObject;
                        try {
                            dataObject = cardList.getJSONObject(position);
                            // User id and card id travel as strings and are parsed back to ints in
                            // DeleteMyCardTask.doInBackground.
                            String userDetail[] = {userObject.getString("id"),
                                    dataObject.getString("card_id")};

                            if (!CommonUtilities
                                    .isNetworkAvailable(getActivity())) {
                                CommonUtilities
                                        .showToast(
                                                getResources()
                                                        .getString(
                                                                R.string.error_no_internet),
                                                getActivity());
                            } else {
                                // Shows the full loading view; DeleteMyCardTask.onPostExecute
                                // hides it again whatever the outcome.
                                showProgress(true);
                                mDeleteMyCardTask = new DeleteMyCardTask();
                                // Uses the default executor, unlike the list loads, which use the
                                // thread pool.
                                mDeleteMyCardTask.execute(userDetail);
                            }
                        } catch (Exception ex) {

                        }
                        break;
                    case 1:
                        break;
                }
                // Returning false lets SwipeMenuListView close the opened menu after the click.
                return false;
            }
        });
    }

    /**
     * Converts density-independent pixels to whole pixels, truncating any fraction; for example,
     * 80dp at density 1.5 gives 120.
     */
    private int dp2px(int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                getResources().getDisplayMetrics());
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Always stores 0 under "mPos", regardless of the list's scroll position.
        savedInstanceState.putInt("mPos", 0);
    }

    /**
     * Opens CreateNewCardActivity for a new card at index 0; the result goes to the host activity
     * under request code 1020.
     */
    public void showCreateMySwapDialog() {
        Intent intent = new Intent(getActivity(), CreateNewCardActivity.class);
        intent.putExtra("index", 0);
        intent.putExtra("isNewCard", true);
        getActivity().startActivityForResult(intent, 1020);
    }

    /**
     * Binds rows straight from the JSONArray it is given and reports two view types, so the swipe
     * menu can tell the default card from the others.
     */
    class MyListAdapter extends BaseAdapter {
        private Context context;
        private JSONArray dataList;

        public MyListAdapter(Context context, JSONArray items) {
            this.context = context;
            dataList = items;
        }

        @Override
        public int getCount() {
            // Counts cards only; the footer is added by the list itself and is not part of this
            // count.
            return dataList.length();
        }

        @Override
        public Object getItem(int position) {
            // Returns null when the entry at position is missing or is not an object.
            JSONObject jsonObject = null;
            try {
                jsonObject = dataList.getJSONObject(position);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return jsonObject;
        }

        @Override
        public long getItemId(int position) {

            // Every row reports id 0, so click handlers work from the position instead.
            return 0;
        }

        @Override
        public int getItemViewType(int position) {
            // Returns 1 when card_id equals the user's default_card_id as strings, otherwise 0.
            // For example, "12" and "12" give 1, but "12" and "012" give 0; a missing key also
            // gives 0.
            int returnValue = 0;
            try {
                JSONObject obj = dataList.getJSONObject(position);
                if (obj.getString("card_id").equals(
                        userObject.getString("default_card_id"))) {
                    returnValue = 1;
                } else {
                    returnValue = 0;
                }
            } catch (Exception ex) {

            }
            return returnValue;
        }

        @Override
        public int getViewTypeCount() {
            // Must cover both values returned by getItemViewType, 0 and 1.
            return 2;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // A recycled row is reused as is; both view types inflate the same row layout.
            View view = convertView;

            if (view == null) {
                LayoutInflater vi = (LayoutInflater) context
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = vi.inflate(R.layout.layout_card_row, null);
            }

            TextView txtUserName = (TextView) view
                    .findViewById(R.id.txtUserName);
            TextView txtUserEmail = (TextView) view
                    .findViewById(R.id.txtUserEmail);
            TextView txtUserNumber = (TextView) view
                    .findViewById(R.id.txtUserNumber);
            ImageView imgUser = (ImageView) view
                    .findViewById(R.id.imgUserImage);

            View bottomLine = view.findViewById(R.id.bottomLine);
            View space = view.findViewById(R.id.bottomSpace);

            // Fonts are set on every bind, recycled rows included.
            txtUserName.setTypeface(CommonUtilities.GetFont(getActivity().
                    getAssets(), CommonUtilities.font_name));

            txtUserEmail.setTypeface(CommonUtilities.GetFont(getActivity().
                    getAssets(), CommonUtilities.font_name));

            txtUserNumber.setTypeface(CommonUtilities.GetFont(getActivity().
                    getAssets(), CommonUtilities.font_name));

            try {
                JSONObject obj = dataList.getJSONObject(position);
                txtUserName.setText(obj.getString("name"));
                txtUserEmail.setText(obj.getString("email"));

                try {
                    // The default image is used unless image_url is present, non-empty and not the
                    // text "null", which is what getString returns for a JSON null.
                    String imagePath = CommonUtilities.getDefaultPathForNoImage;
                    if (obj.getString("image_url") != null && !obj.getString("image_url").equals("") && !obj.getString("image_url").equals("null")) {
                        imagePath = obj.getString("image_url");
                    }

                    // The server base URL is prefixed to the relative path. Both memory and disk
                    // caching are off, so a changed image shows on the next bind. fit() waits
                    // until the ImageView has been measured.
                    Picasso.with(context).
                            load(CommonUtilities.GetWebServiceURL() + imagePath)
                            .memoryPolicy(MemoryPolicy.NO_CACHE)
                            .networkPolicy(NetworkPolicy.NO_CACHE)
                            .placeholder(R.drawable.no_image)
                            .error(R.drawable.no_image)
                            .transform(transformation)
                            .fit()
                            .into(imgUser);
                } catch (Exception ex) {
                }

                try {
                    // Cleared first because a recycled row still holds the previous card's number.
                    txtUserNumber.setText("");
                    // An empty string means the card has no numbers; otherwise the value must be
                    // an array, and anything else throws into the catch below, which leaves the
                    // text empty.
                    if (!obj.getString("contact_numbers").equals("")) {

                        JSONArray objData = obj.getJSONArray("contact_numbers");
                        String mobileNo = "";
                        String phoneNo = "";
                        String faxNo = "";
                        // Within each type, the last matching entry wins. Prefix and number are
                        // joined with no separator, so "+44" and "200" give "+44200".
                        for (int i = 0; i < objData.length(); i++) {
                            try {
                                if (objData.getJSONObject(i).getString("type").equals(CommonUtilities.MobilePhoneType)) {
                                    mobileNo = objData.getJSONObject(i).getString("prefix_code") + objData.getJSONObject(i).getString("number");
                                } else if (objData.getJSONObject(i).getString("type").equals(CommonUtilities.PhonePhoneType)) {
                                    phoneNo = objData.getJSONObject(i).getString("prefix_code") + objData.getJSONObject(i).getString("number");
                                } else if (objData.getJSONObject(i).getString("type").equals(CommonUtilities.FaxPhoneType)) {
                                    faxNo = objData.getJSONObject(i).getString("prefix_code") + objData.getJSONObject(i).getString("number");
                                }
                            } catch (Exception ex) {

                            }
                        }

                        // Mobile is preferred, then phone, then fax. A card with only a fax and a
                        // phone entry shows the phone number.
                        if (mobileNo.length() > 0) {
                            txtUserNumber.setText(mobileNo);
                        } else if (phoneNo.length() > 0) {
                            txtUserNumber.setText(phoneNo);
                        } else if (faxNo.length() > 0) {
                            txtUserNumber.setText(faxNo);
                        } else {
                            txtUserNumber.setText("");
                        }
                    } else {
                        txtUserNumber.setText("");
                    }
                } catch (Exception ex) {
                    try {
                        txtUserNumber.setText("");
                    } catch (Exception eex) {
                        eex.printStackTrace();
                    }
                }

            } catch (Exception ex) {
                ex.printStackTrace();
            }

            // Only the last card row shows the bottom line and spacing. Both are reset on every
            // bind because rows are recycled.
            if (position == dataList.length() - 1) {
                bottomLine.setVisibility(View.VISIBLE);
                space.setVisibility(View.VISIBLE);
            } else {
                bottomLine.setVisibility(View.GONE);
                space.setVisibility(View.GONE);
            }

            return view;
        }
    }

    /**
     * doInBackground always returns false, and onPostExecute does not read its argument; the real
     * results travel in obj and objBusinessCard.
     */
    public class GetListTask extends AsyncTask<Void, Void, Boolean> {
        JSONObject obj;

        @Override
        protected Boolean doInBackground(Void... params) {
            // A new ServerAccess is created on every load and kept in the fragment field, where
            // DeleteMyCardTask reads it.
            sa = new ServerAccess();
            try {

                // If the list call throws, the business card call is skipped and objBusinessCard
                // keeps whatever value it held before.
                obj = sa.GetMySwapCardList(Integer.parseInt(userObject.getString("id")));

                objBusinessCard = sa.GetBusinessCard(Integer.parseInt(userObject.getString("id")));
            } catch (Exception es) {
            }
            return false;
        }

        @Override
        protected void onPostExecute(final Boolean success) {

            // Once the fragment is detached, getActivity() returns null, so all UI work is
            // skipped.
            if (isAdded()) {
                mAuthTask = null;

                try {
                    int status;
                    // Parsing Status first sends a missing or non-numeric status into the catch,
                    // which offers the add option. "101" hides both entries. Any other status
                    // shows the view entry when image_url exists, otherwise the add entry.
                    status = Integer.parseInt(objBusinessCard.getString("Status"));

                    if (objBusinessCard.getString("Status").equals("101")) {
                        businessCardImage = "";
                        viewAddBusinessCard.setVisibility(View.GONE);
                        viewBusinessCard.setVisibility(View.GONE);
                    } else {
                        if (objBusinessCard.has("image_url")) {
                            viewAddBusinessCard.setVisibility(View.GONE);
                            viewBusinessCard.setVisibility(View.VISIBLE);
                            businessCardImage = objBusinessCard.getString("image_url");
                        } else {
                            viewAddBusinessCard.setVisibility(View.VISIBLE);
                            viewBusinessCard.setVisibility(View.GONE);
                            businessCardImage = "";
                        }
                    }
                } catch (Exception ex) {
                    viewAddBusinessCard.setVisibility(View.VISIBLE);
                    viewBusinessCard.setVisibility(View.GONE);
                    businessCardImage = "";
                }

                try {
                    // Reset first so that any failure below still binds an empty list.
                    cardList = new JSONArray();

                    int status = Integer.parseInt(obj.getString("Status"));

                    // Status "101" means no network. Status 1 carries the cards under
                    // msg.card_list. Any other status puts a message string in msg, which is shown
                    // as is.
                    if (obj.getString("Status").equals("101")) {
                        Toast.makeText(getActivity().getApplicationContext(), getActivity().getResources().getString(R.string.error_no_network), Toast.LENGTH_LONG).show();
                    } else if (status == 1) {
                        // obj now points at the inner msg object, so card_list is read from there.
                        obj = obj.getJSONObject("msg");

                        if (obj.has("card_list")) {

                            cardList = obj.getJSONArray("card_list");
                            if (cardList.length() > 0) {

                            } else {
                                // An empty card_list still binds an empty adapter after this
                                // toast.
                                Toast.makeText(getActivity().getApplicationContext(), getActivity().getResources().getString(R.string.error_no_record), Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(getActivity().getApplicationContext(), getActivity().getResources().getString(R.string.error_no_record), Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(getActivity().getApplicationContext(), obj.getString("msg"), Toast.LENGTH_LONG).show();
                    }
                } catch (Exception ex) {
                    Toast.makeText(getActivity().getApplicationContext(), getResources().getString(R.string.error_genric), Toast.LENGTH_LONG).show();
                }

                // A new adapter is bound on every load, using the application context, so rows
                // always reflect the array just stored in cardList.
                adapter = new MyListAdapter(getActivity().getApplicationContext(), cardList);
                lstData.setAdapter(adapter);

                // Ends all three loading indicators: the pull spinner, the full loading view, and
                // the refresh banner when it is showing.
                layoutPulltoRefresh.setRefreshing(false);
                showProgress(false);

                if (viewRefreshLoading.getVisibility() == View.VISIBLE) {
                    showRefreshProgress(false);
                }
            }
        }

        @Override
        protected void onCancelled() {

            mAuthTask = null;
            showProgress(false);
        }
    }

    /**
     * params[0] is the user id and params[1] the card id, both numeric strings.
     */
    public class DeleteMyCardTask extends AsyncTask<String, Void, Void> {

        JSONObject jsonObject;

        @Override
        protected Void doInBackground(String... params) {
            try {
                // An exception here leaves jsonObject null; onPostExecute then throws inside its
                // try and shows the generic error toast.
                jsonObject = sa.DeleteMySwapCard(Integer.parseInt(params[0]), Integer.parseInt(params[1]));

            } catch (Exception es) {
            }
            return null;
        }

        @Override
        protected void onPostExecute(final Void success) {
            // Skips all UI work once the fragment is detached.
            if (!isAdded())
                return;
            try {

                // Uses the same status scheme as the list load: "101" means no network, 1 means
                // success, and anything else shows the server's msg.
                int status = Integer.parseInt(jsonObject.getString("Status"));

                if (jsonObject.getString("Status").equals("101")) {
                    Toast.makeText(getActivity().getApplicationContext(), getResources().getString(R.string.error_no_network), Toast.LENGTH_LONG).show();
                } else if (status == 1) {
                    Toast.makeText(getActivity().getApplicationContext(), jsonObject.getString("msg"), Toast.LENGTH_LONG).show();
                    // Reloads the list so the deleted card disappears; the refresh banner shows
                    // while the full loading view is hidden just below.
                    RefreshData();
                } else {
                    Toast.makeText(getActivity().getApplicationContext(), jsonObject.getString("msg"), Toast.LENGTH_LONG).show();
                }

            } catch (Exception ex) {
                Toast.makeText(getActivity().getApplicationContext(), getResources().getString(R.string.error_genric), Toast.LENGTH_LONG).show();
            }
            // Runs after every outcome here, so the loading view shown when the delete started is
            // always hidden while attached.
            showProgress(false);
        }

        @Override
        protected void onCancelled() {
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Stops the loading loop, which would otherwise go on reposting itself once the view is gone.
        showAnimation(false);
    }

    /**
     * Loads the six animations, builds the handler that flips between the zoom-in and zoom-out
     * sets, and looks up the three images the sets play on.
     */
    private void setLoadinInit() {

        // Initialize the animation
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


        // Created during onCreateView on the main thread, so messages are handled on the UI thread
        // where the views can be animated. Returning true marks each message as handled.
        mLoadingHandler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {

                // First message: all three images zoom in and the index becomes 1. Next message:
                // they zoom out and the index returns to 0, and so on.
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
     * Each run removes any pending copy of itself, reschedules itself after
     * CommonUtilities.animationSpeed, and sends one message to flip the animation set.
     */
    private Runnable mEvent = new Runnable() {
        @Override
        public void run() {
            mLoadingHandler.removeCallbacks(mEvent);
            mLoadingHandler.postDelayed(mEvent, CommonUtilities.animationSpeed); // Loop with animation speed
            Message msg = mLoadingHandler.obtainMessage();
            mLoadingHandler.sendMessage(msg); // Run the handler
        }
    };

    /**
     * With true, the loop restarts from now; removing a pending run first keeps two loops from
     * running at twice the rate. With false, the pending run is removed, though a message already
     * queued still plays once.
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

    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    private void showProgress(final boolean show) {
        if (isAdded()) {
            // On Honeycomb MR2 we have the ViewPropertyAnimator APIs, which allow
            // for very easy animations. If available, use these APIs to fade-in
            // the progress spinner.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
                int shortAnimTime = getResources().getInteger(
                        android.R.integer.config_shortAnimTime);

                // Both views are made visible before fading, so a fade-in starting from GONE can
                // be seen. The end listeners then set the final visibility.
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
                // The ViewPropertyAnimator APIs are not available, so simply show
                // and hide the relevant UI components.
                viewLoading
                        .setVisibility(show ? View.VISIBLE : View.GONE);
                lstData.setVisibility(show ? View.GONE
                        : View.VISIBLE);
            }
            // The loop is started or stopped on both SDK paths, matching the loading view's final
            // state.
            showAnimation(show);
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    private void showRefreshProgress(final boolean show) {
        if (isAdded()) {
            // On Honeycomb MR2 we have the ViewPropertyAnimator APIs, which allow
            // for very easy animations. If available, use these APIs to fade-in
            // the progress spinner.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
                int shortAnimTime = getResources().getInteger(
                        android.R.integer.config_shortAnimTime);

                viewRefreshLoading.setVisibility(View.VISIBLE);
                viewRefreshLoading.animate().setDuration(shortAnimTime)
                        .alpha(show ? 1 : 0)
                        .setListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                viewRefreshLoading.setVisibility(show ? View.VISIBLE
                                        : View.GONE);
                            }
                        });
            } else {
                // The ViewPropertyAnimator APIs are not available, so simply show
                // and hide the relevant UI components.
                viewRefreshLoading.setVisibility(show ? View.VISIBLE : View.GONE);
            }
        }
    }
}
