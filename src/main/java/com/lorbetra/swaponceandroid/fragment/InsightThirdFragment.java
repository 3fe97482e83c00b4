/*
 * Shows the signed-in user's connections grouped by the type chosen in the spinner (job title,
 * company or industry) and opens a detail screen for a tapped group. onCreateView inflates the
 * layout, binds the views, reads the stored user JSON, prepares the loading animation, fills the
 * spinner and then calls refreshData. refreshData starts a GetInsightDirectoryTask; its background
 * step asks ServerAccess for the directory, and onPostExecute fills searchList and a new
 * MyListAdapter on the main thread. A spinner selection reloads the same way. showProgress
 * cross-fades the loading view against the list and starts or stops the repeating loading
 * animation driven by mLoadingHandler.
 */
package com.lorbetra.swaponceandroid.fragment;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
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
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.lorbetra.swaponceandroid.DashboardActivity;
import com.lorbetra.swaponceandroid.InsightsActivity;
import com.lorbetra.swaponceandroid.InsightsConnectionsActivity;
import com.lorbetra.swaponceandroid.R;
import com.lorbetra.swaponceandroid.utils.AppPreferences;
import com.lorbetra.swaponceandroid.utils.CommonUtilities;
import com.lorbetra.swaponceandroid.utils.GetCommonSpinnerAdapter;
import com.lorbetra.swaponceandroid.webservice.ServerAccess;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InsightThirdFragment extends Fragment {

    /**
     * Root view inflated in onCreateView; InitViews, ApplyFont and setLoadinInit look up their
     * children in it, so it must be set before they run.
     */
    View mView;
    AppPreferences pref;
    /**
     * Falls back to an empty object when the stored details do not parse, so later getString("id")
     * calls throw and land in their catch blocks.
     */
    JSONObject userObject;
    ServerAccess sa;
    ListView lstData;
    MyListAdapter adapter;
    /**
     * Rows from the last completed response; onPostExecute replaces it with a new array each time,
     * and the row-click listener indexes it with the list position.
     */
    JSONArray searchList;
    Spinner serchConnectionSpinner;
    TextView lblRefresh;
    // Loader
    View viewRefreshLoading, viewLoading;
    ImageView imgLoading1, imgLoading2, imgLoading3;
    /**
     * The most recently started task; onPostExecute compares itself against this to ignore older
     * results.
     */
    GetInsightDirectoryTask mGetInsightDirectoryTask;
    private Handler mLoadingHandler;
    /**
     * Loading phase toggle: 0 means the next message starts the zoom-in set, 1 the zoom-out set.
     */
    private int currentAnimationIndex = 0;
    Animation loadingAnimationOnFirst, loadingAnimationOffFirst,
            loadingAnimationOnSecond, loadingAnimationOffSecond,
            loadingAnimationOnThird, loadingAnimationOffThird;

    /**
     * Self-repeating tick: each run drops any pending copy of itself, schedules the next run after
     * CommonUtilities.animationSpeed, and sends one message to the handler callback. It keeps
     * going until showAnimation(false) removes it.
     */
    private Runnable mEvent = new Runnable() {
        @Override
        public void run() {
            mLoadingHandler.removeCallbacks(mEvent);
            mLoadingHandler.postDelayed(mEvent,
                    CommonUtilities.animationSpeed);
            Message message = mLoadingHandler.obtainMessage();
            mLoadingHandler.sendMessage(message);
        }
    };

    /**
     * View initial method
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.layout_insights_third, null);

        InitViews();

        pref = new AppPreferences(getActivity());
        try {
            // The user JSON's "id" string is later parsed as the account id for both the request
            // and the detail screen.
            userObject = new JSONObject(pref.getUserDetail());
        } catch (Exception e) {
            userObject = new JSONObject();
        }

        // Must run before refreshData, because showProgress uses viewLoading and showAnimation
        // uses mLoadingHandler.
        setLoadinInit();

        SetConnectionType();
        ((InsightsActivity) ((DashboardActivity) getActivity()).mInsightContent).mInsightThirdFragment = this;
        refreshData();
        return mView;
    }

    /**
     * Views initials and binding
     */
    public void InitViews() {
        lstData = (ListView) mView.findViewById(R.id.lstDirecotyList);
        serchConnectionSpinner = (Spinner) mView.findViewById(R.id.serchConnectionSpinner);

        lstData.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                try {
                    // The list position indexes searchList directly, the same array the adapter
                    // shows.
                    JSONObject dataObject = searchList.getJSONObject(position);

                    Intent mIntent = new Intent(getActivity(), InsightsConnectionsActivity.class);
                    mIntent.putExtra("position", serchConnectionSpinner.getSelectedItemPosition());
                    // accountId and count are sent as ints parsed from the JSON strings.
                    mIntent.putExtra("accountId", Integer.parseInt(userObject.getString("id")));
                    mIntent.putExtra("count", Integer.parseInt(dataObject.getString("cnt")));

                    // The title key follows the same mapping as getView: position 0 gives
                    // job_title, 1 gives company, any other position industry; for example
                    // position 2 sends the row's industry.
                    if (serchConnectionSpinner.getSelectedItemPosition() == 0) {
                        mIntent.putExtra("title", dataObject.getString("job_title"));
                    } else if (serchConnectionSpinner.getSelectedItemPosition() == 1) {
                        mIntent.putExtra("title", dataObject.getString("company"));
                    } else {
                        mIntent.putExtra("title", dataObject.getString("industry"));
                    }
                    startActivity(mIntent);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        // Reload the directory whenever the connection type changes
        serchConnectionSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Runs on every selection, so each change of connection type starts a new request.
                refreshData();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        ApplyFont();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Stops the loading loop, which would otherwise go on reposting itself once the view is gone.
        showAnimation(false);
    }

    /**
     * Cancelling makes the task call onCancelled instead of onPostExecute, which hides the
     * progress UI. Exceptions are ignored, such as when no task has been started and the field is
     * still null.
     */
    public void cancelAllASyncTask() {
        try {
            mGetInsightDirectoryTask.cancel(true);
        } catch (Exception e) {
        }
    }

    /**
     * Loads the directory data for the selected connection type
     */
    public void refreshData() {
        // With no network only a toast is shown; the progress UI is not shown and the current list
        // stays as it is.
        if (!CommonUtilities.isNetworkAvailable(getActivity())) {
            CommonUtilities.showToast(getResources().getString(R.string.error_no_internet), getActivity());
        } else {
            showProgress(true);
            mGetInsightDirectoryTask = new GetInsightDirectoryTask();

            // From Honeycomb on, the thread pool executor is used so the task runs in parallel
            // with other AsyncTasks instead of queueing behind them.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
                mGetInsightDirectoryTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                mGetInsightDirectoryTask.execute();
            }
        }
    }

    /**
     * Set Font family
     */
    public void ApplyFont() {
        // The same asset font from CommonUtilities is applied to all three static labels.
        TextView txtInsightThird = (TextView) mView.findViewById(R.id.txtInsightThird);
        txtInsightThird.setTypeface(CommonUtilities.GetFont(getActivity()
                .getAssets(), CommonUtilities.font_name));

        TextView txtDirectorySearch = (TextView) mView.findViewById(R.id.txtDirectorySearch);
        txtDirectorySearch.setTypeface(CommonUtilities.GetFont(getActivity()
                .getAssets(), CommonUtilities.font_name));

        TextView txtsearchConnectionsby = (TextView) mView.findViewById(R.id.txtsearchConnectionsby);
        txtsearchConnectionsby.setTypeface(CommonUtilities.GetFont(getActivity()
                .getAssets(), CommonUtilities.font_name));
    }

    /**
     * Connections spinner filling
     */
    public void SetConnectionType() {
        try {
            // The order of this array sets the spinner positions, which decide both the type
            // number sent to the server (position + 1) and the JSON key shown for each row.
            String[] mType = getResources().getStringArray(R.array.InsightConnectionType);

            GetCommonSpinnerAdapter connectionTypeAdapter = new GetCommonSpinnerAdapter(getActivity(),
                    R.layout.layout_card_spinner_item, mType);
            connectionTypeAdapter.setDropDownViewResource(R.layout.layout_card_spinner_item);
            serchConnectionSpinner.setAdapter(connectionTypeAdapter);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Loading animtaion initial
     */
    private void setLoadinInit() {
        viewLoading = mView.findViewById(R.id.viewLoading);
        loadingAnimationOnFirst = AnimationUtils.loadAnimation(getActivity(), R.anim.zoom_in_first);
        loadingAnimationOffFirst = AnimationUtils.loadAnimation(getActivity(), R.anim.zoom_out_first);
        loadingAnimationOnSecond = AnimationUtils.loadAnimation(getActivity(), R.anim.zoom_in_second);
        loadingAnimationOffSecond = AnimationUtils.loadAnimation(getActivity(), R.anim.zoom_out_seconds);
        loadingAnimationOnThird = AnimationUtils.loadAnimation(getActivity(), R.anim.zoom_in_third);
        loadingAnimationOffThird = AnimationUtils.loadAnimation(getActivity(), R.anim.zomm_out_third);

        // The callback runs on the thread that created the handler, the one running onCreateView.
        // Each message from mEvent flips the phase, so the three dots zoom in on one tick and zoom
        // out on the next.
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

        // These are looked up after the handler is built; that is fine because the callback only
        // runs once mEvent is posted.
        imgLoading1 = (ImageView) viewLoading.findViewById(R.id.imgLoding1);
        imgLoading2 = (ImageView) viewLoading.findViewById(R.id.imgLoding2);
        imgLoading3 = (ImageView) viewLoading.findViewById(R.id.imgLoding3);
    }

    /**
     * Method initiates the animations
     */
    private void showAnimation(boolean isShow) {
        if (isShow) {
            try {
                // Removing first means a second showAnimation(true) restarts the loop instead of
                // running two loops at once.
                mLoadingHandler.removeCallbacks(mEvent);
            } catch (Exception e) {
            }
            mLoadingHandler.post(mEvent);
        } else {
            mLoadingHandler.removeCallbacks(mEvent);
        }
    }

    /**
     * Shows the progress UI and hides the list.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    private void showProgress(final boolean show) {
        // Skipped entirely once the fragment is detached, so getResources and the views are not
        // touched after that.
        if (isAdded()) {
            // On Honeycomb MR2 we have the ViewPropertyAnimator APIs, which
            // allow
            // for very easy animations. If available, use these APIs to fade-in
            // the progress spinner.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
                int shortAnimTime = getResources().getInteger(
                        android.R.integer.config_shortAnimTime);

                // The view is made visible before the fade so a fade-out can be seen; the end
                // listener then sets the final state, GONE when hiding.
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

                // The list fades the opposite way to the loader, so one is shown while the other
                // is hidden.
                lstData.setVisibility(View.VISIBLE);
                lstData.animate().setDuration(shortAnimTime).alpha(show ? 0 : 1)
                        .setListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                lstData.setVisibility(show ? View.GONE
                                        : View.VISIBLE);
                            }
                        });

            } else {
                // The ViewPropertyAnimator APIs are not available, so simply
                // show
                // and hide the relevant UI components.
                viewLoading.setVisibility(show ? View.VISIBLE : View.GONE);
                lstData.setVisibility(show ? View.GONE : View.VISIBLE);
            }

            // Starts or stops the repeating dot animation together with the fade.
            showAnimation(show);
        }
    }

    public class GetInsightDirectoryTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Response from the server, written in doInBackground and read in onPostExecute; on status
         * 1 it is replaced by its nested "msg" object.
         */
        JSONObject obj;

        @Override
        protected Boolean doInBackground(Void... params) {
            // A new ServerAccess is stored in the fragment's field on every run.
            sa = new ServerAccess();

            try {
                // Spinner positions are 0-based and the server type is 1-based: position 0 sends
                // 1, position 2 sends 3. If the call throws, obj stays null and onPostExecute
                // shows the generic error and an empty list.
                obj = sa.GetInsightDirectory(Integer.parseInt(userObject.getString("id")), serchConnectionSpinner.getSelectedItemPosition() + 1);

            } catch (Exception e) {
            }
            // The outcome travels in obj, and onPostExecute does not read this returned value.
            return false;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            // A result from an earlier request, for a connection type since replaced, is dropped.
            if (isAdded() && this == mGetInsightDirectoryTask) {
                // Starts empty, so any failure path below ends with an empty list rather than the
                // previous rows.
                searchList = new JSONArray();

                try {
                    // A non-numeric Status throws here and drops to the catch, which shows the
                    // generic error and leaves the list empty. "101" is compared as text before
                    // the numeric check for 1.
                    int status = Integer.parseInt(obj.getString("Status"));
                    if (obj.getString("Status").equals("101")) {
                        Toast.makeText(getActivity().getApplicationContext(), getActivity().getResources().getString(R.string.error_no_network), Toast.LENGTH_LONG).show();
                    } else if (status == 1) {
                        // On success "msg" is an object; if it has no "search_result" key, the
                        // list stays empty without an error toast.
                        obj = obj.getJSONObject("msg");

                        if (obj.has("search_result")) {
                            searchList = obj.getJSONArray("search_result");
                        }
                    } else {
                        // For any other status, "msg" is taken as the text to show.
                        Toast.makeText(getActivity().getApplicationContext(), obj.getString("msg"), Toast.LENGTH_LONG).show();
                    }
                } catch (Exception ex) {
                    Toast.makeText(getActivity().getApplicationContext(), getResources().getString(R.string.error_genric), Toast.LENGTH_LONG).show();
                }

                // A new adapter is built for each response, using the application context for
                // inflation.
                adapter = new MyListAdapter(getActivity().getApplicationContext(), searchList);
                lstData.setAdapter(adapter);

                // Hides the loader and shows the list whatever the outcome above.
                showProgress(false);
            }
        }

        @Override
        protected void onCancelled() {
            // Called after cancel instead of onPostExecute; showProgress does its own isAdded
            // check.
            showProgress(false);
        }
    }

    // Array adapter for the directory list
    class MyListAdapter extends BaseAdapter {

        /**
         * Used only to get the inflater for new rows.
         */
        private Context context;
        /**
         * The array given at construction; onPostExecute always passes a non-null array, so
         * getCount can read its length directly.
         */
        private JSONArray dataList;

        public MyListAdapter(Context context, JSONArray items) {
            this.context = context;
            dataList = items;
        }

        @Override
        public int getCount() {
            return dataList.length();
        }

        @Override
        public Object getItem(int position) {
            JSONObject jsonObject = null;
            try {
                // Returns null for a position whose entry is not a JSON object.
                jsonObject = dataList.getJSONObject(position);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return jsonObject;
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0; the click listener uses the position, not the id.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // Reuses a recycled row when there is one and inflates a new row only when there is
            // not.
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.row_item_insights_locationslist, null);
            }

            TextView txtLocationName = (TextView) convertView.findViewById(R.id.txtLocationName);
            // The font is set again on every bind, recycled rows included.
            txtLocationName.setTypeface(CommonUtilities.GetFont(getActivity()
                    .getAssets(), CommonUtilities.font_name));

            TextView txtConnectionsCount = (TextView) convertView.findViewById(R.id.txtConnectionsCountList);
            txtConnectionsCount.setTypeface(CommonUtilities.GetFont(getActivity()
                    .getAssets(), CommonUtilities.font_name));

            TextView txtLName = (TextView) convertView.findViewById(R.id.txtLocationName);
            TextView txtLCount = (TextView) convertView.findViewById(R.id.txtConnectionsCountList);

            try {
                JSONObject obj = dataList.getJSONObject(position);
                // Reads the spinner's current position at bind time, so the key follows the type
                // now selected, not the one the data was loaded for.
                if (serchConnectionSpinner.getSelectedItemPosition() == 0) {
                    txtLName.setText(obj.getString("job_title"));
                } else if (serchConnectionSpinner.getSelectedItemPosition() == 1) {
                    txtLName.setText(obj.getString("company"));
                } else {
                    txtLName.setText(obj.getString("industry"));
                }
                // The count is shown as the raw "cnt" string; if any key is missing, the exception
                // is only logged and the row keeps whatever text it had.
                txtLCount.setText(obj.getString("cnt"));
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return convertView;
        }
    }
}
