/*
 * Fragment that shows six insight pages in a ViewPager and lets the user add connections. The
 * stored user detail is loaded into userObject, and its "id" is sent as the account ID with QR
 * lookups. The create dialog leads either to the search dialog, which attemptSearch validates
 * before SearchConnectionsActivity is opened with the typed criteria, or to the QR scanner. The
 * scan result comes back through onActivityResult, which takes the path segment after "cards" and
 * runs GetQRCodeData; that task opens SearchConnectionsActivity in QR mode on success.
 * cancelAllASyncTask and refreshData forward calls to the six public child-fragment fields.
 */
package com.lorbetra.swaponceandroid;

import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v13.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.lorbetra.swaponceandroid.fragment.InsightFifthFragment;
import com.lorbetra.swaponceandroid.fragment.InsightFirstFragment;
import com.lorbetra.swaponceandroid.fragment.InsightFourthFragment;
import com.lorbetra.swaponceandroid.fragment.InsightSecondFragment;
import com.lorbetra.swaponceandroid.fragment.InsightSixthFragment;
import com.lorbetra.swaponceandroid.fragment.InsightThirdFragment;
import com.lorbetra.swaponceandroid.utils.AppPreferences;
import com.lorbetra.swaponceandroid.utils.CommonUtilities;
import com.lorbetra.swaponceandroid.utils.GetCommonSpinnerAdapter;
import com.lorbetra.swaponceandroid.utils.QRScannerActivity;
import com.lorbetra.swaponceandroid.webservice.ServerAccess;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A fragment hosting a six-page insights pager, the connection search dialogs and the lookup of
 * a card from a scanned QR code.
 */
public class InsightsActivity extends Fragment {
    View mView;
    String countryname;
    Spinner countrySpinner;
    EditText edtName, edtEmail, edtCompany;
    ViewPager pager;
    /**
     * These six fields are not assigned in this class. While they are null, the calls in
     * cancelAllASyncTask and refreshData throw and the exceptions are swallowed.
     */
    public InsightFirstFragment mInsightFirstFragment;
    public InsightSecondFragment mInsightSecondFragment;
    public InsightThirdFragment mInsightThirdFragment;
    public InsightFourthFragment mInsightFourthFragment;
    public InsightFifthFragment mInsightFifthFragment;
    public InsightSixthFragment mInsightSixthFragment;
    MyAdapter adapter;
    /**
     * Holds the result of the last attemptSearch call. The search button reads it straight after
     * calling attemptSearch.
     */
    boolean isValidate = true;

    AppPreferences pref;
    /**
     * An empty object when the stored detail cannot be parsed; getString("id") then throws inside
     * GetQRCodeData and the user sees the generic error toast.
     */
    JSONObject userObject;
    /**
     * The running QR lookup, set in onActivityResult and cleared in onPostExecute and onCancelled.
     */
    GetQRCodeData mQrCodeData;
    ServerAccess sa;

    public InsightsActivity() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.activity_insights, null);
        pager = (ViewPager) mView.findViewById(R.id.pager);

        // Pages are added to the FragmentManager that hosts this fragment, not to a child manager.
        adapter = new MyAdapter(getFragmentManager());
        pager.setAdapter(adapter);
        pref = new AppPreferences(getActivity());
        try {
            userObject = new JSONObject(pref.getUserDetail());
        } catch (Exception e) {
            userObject = new JSONObject();
        }
        return mView;
    }

    /**
     * Each child gets its own try block, so an exception from one child, such as a null field,
     * does not stop the cancellation of the rest.
     */
    public void cancelAllASyncTask() {
        try {
            mInsightFirstFragment.cancelAllASyncTask();
        } catch (Exception e) {
        }
        try {
            mInsightSecondFragment.cancelAllASyncTask();
        } catch (Exception e) {
        }
        try {
            mInsightThirdFragment.cancelAllASyncTask();
        } catch (Exception e) {
        }
        try {
            mInsightFourthFragment.cancelAllASyncTask();
        } catch (Exception e) {
        }
        try {
            mInsightFifthFragment.cancelAllASyncTask();
        } catch (Exception e) {
        }
        try {
            mInsightSixthFragment.cancelAllASyncTask();
        } catch (Exception e) {
        }

    }

    public void refreshData() {
        // One try covers all six refreshes, so an exception in an earlier fragment skips the
        // later ones.
        try {
            pager.setCurrentItem(0);
            mInsightFirstFragment.refreshData();
            mInsightSecondFragment.refreshData();
            mInsightThirdFragment.refreshData();
            mInsightFourthFragment.refreshData();
            mInsightFifthFragment.refreshData();
            mInsightSixthFragment.refreshData();
        } catch (Exception e) {
        }

    }

    /**
     * FragmentPagerAdapter calls getItem only for a position it has no fragment for yet, so the
     * instances created here are not stored in the mInsight fields.
     */
    public class MyAdapter extends FragmentPagerAdapter {

        public MyAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            // Must match the switch cases in getItem. A position with no case returns null, so
            // adding a page means changing both.
            return 6;
        }

        @Override
        public Fragment getItem(int position) {
            Fragment fragment = null;
            switch (position) {
                case 0:
                    fragment = new InsightFirstFragment();
                    break;
                case 1:
                    fragment = new InsightSecondFragment();
                    break;
                case 2:
                    fragment = new InsightThirdFragment();
                    break;
                case 3:
                    fragment = new InsightFourthFragment();
                    break;
                case 4:
                    fragment = new InsightFifthFragment();
                    break;
                case 5:
                    fragment = new InsightSixthFragment();
                    break;
            }
            return fragment;
        }
    }


    /**
     * Search closes this dialog before opening the search dialog. The QR button leaves it open and
     * starts the scanner through this fragment, so the result comes back to this fragment's
     * onActivityResult.
     */
    public void showCreateConnectionDialog() {
        final Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_create_connections);
        // A transparent window background lets only the layout's own drawable show, without the
        // default dialog frame.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        Button btnSearch = (Button) dialog.findViewById(R.id.btnSearch);
        Button btnQRSearch = (Button) dialog.findViewById(R.id.btnQRSearch);
        Button btnClose = (Button) dialog.findViewById(R.id.btnClose);

        ((TextView) dialog.findViewById(R.id.lblDialogAddConnection)).setTypeface(CommonUtilities.GetFont(getActivity().getAssets(), CommonUtilities.font_name));
        btnSearch.setTypeface(CommonUtilities.GetFont(getActivity().getAssets(), CommonUtilities.font_name));
        btnQRSearch.setTypeface(CommonUtilities.GetFont(getActivity().getAssets(), CommonUtilities.font_name));

        btnClose.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        btnSearch.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                showSearchConnectionDialog();
            }
        });

        btnQRSearch.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), QRScannerActivity.class);
                startActivityForResult(intent, 1010);
            }
        });
        dialog.show();
    }

    /**
     * This is Dialog for search connection
     */
    public void showSearchConnectionDialog() {
        final Dialog searchdialog = new Dialog(getActivity());
        searchdialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        searchdialog.setContentView(R.layout.dialog_search_connection);
        searchdialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        Button btnSearch = (Button) searchdialog.findViewById(R.id.searchDialogbtn_search);
        Button btnCancel = (Button) searchdialog.findViewById(R.id.searchDialogbtn_cancel);
        Button btnClose = (Button) searchdialog.findViewById(R.id.close_button);
        // These views are kept in fields because attemptSearch reads them. attemptSearch must
        // therefore be called only after this dialog has been built.
        countrySpinner = (Spinner) searchdialog.findViewById(R.id.searchDialog_Spinner);
        edtName = (EditText) searchdialog.findViewById(R.id.searchDialogname_editText);
        edtEmail = (EditText) searchdialog.findViewById(R.id.searchDialogemail_editText);
        edtCompany = (EditText) searchdialog.findViewById(R.id.searchDialogcompany_editText);

        // Slot 0 holds the placeholder and country i goes to slot i+1. For example, three
        // countries give an array of length 4.
        String[] countryNames = new String[CommonUtilities.lstCountry.length() + 1];
        countryNames[0] = "Select Country";
        // If reading any country throws, the adapter is never set and the spinner stays empty.
        try {
            for (int i = 0; i < CommonUtilities.lstCountry.length(); i++) {
                countryNames[i + 1] = CommonUtilities.lstCountry.getJSONObject(i).getString("name");
            }

            GetCommonSpinnerAdapter countryArrayAdapter = new GetCommonSpinnerAdapter(getActivity(), R.layout.layout_card_spinner_item, countryNames);
            countryArrayAdapter.setDropDownViewResource(R.layout.layout_card_spinner_item);
            countrySpinner.setAdapter(countryArrayAdapter);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        btnSearch.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    attemptSearch();
                    if (isValidate) {
                        // Position 0 is the "Select Country" placeholder, so it is sent as an
                        // empty country.
                        if (countrySpinner.getSelectedItemPosition() == 0)
                            countryname = "";
                        else
                            countryname = countrySpinner.getSelectedItem().toString();
                        Intent i = new Intent(getActivity(), SearchConnectionsActivity.class);
                        i.putExtra("name", edtName.getText().toString());
                        i.putExtra("email", edtEmail.getText().toString());
                        i.putExtra("company", edtCompany.getText().toString());
                        i.putExtra("country", countryname);
                        i.putExtra("searchType", 1);
                        startActivity(i);
                    }
                } catch (Exception e) {
                }
            }
        });
        btnCancel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                searchdialog.dismiss();
            }
        });
        btnClose.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                searchdialog.dismiss();
            }
        });
        ((TextView) searchdialog.findViewById(R.id.txtSerchconnection)).setTypeface(CommonUtilities.GetFont(getActivity().getAssets(), CommonUtilities.font_name));
        ((TextView) searchdialog.findViewById(R.id.txtname)).setTypeface(CommonUtilities.GetFont(getActivity().getAssets(), CommonUtilities.font_name));
        edtName.setTypeface(CommonUtilities.GetFont(getActivity().getAssets(), CommonUtilities.font_name));
        ((TextView) searchdialog.findViewById(R.id.txtcompany)).setTypeface(CommonUtilities.GetFont(getActivity().getAssets(), CommonUtilities.font_name));
        edtCompany.setTypeface(CommonUtilities.GetFont(getActivity().getAssets(), CommonUtilities.font_name));
        ((TextView) searchdialog.findViewById(R.id.txtcountry)).setTypeface(CommonUtilities.GetFont(getActivity().getAssets(), CommonUtilities.font_name));
        ((TextView) searchdialog.findViewById(R.id.txtemail))
                .setTypeface(CommonUtilities.GetFont(getActivity().getAssets(), CommonUtilities.font_name));
        edtEmail
                .setTypeface(CommonUtilities.GetFont(getActivity().getAssets(), CommonUtilities.font_name));

        btnCancel.setTypeface(CommonUtilities.GetFont(getActivity().getAssets(), CommonUtilities.font_name));

        btnSearch.setTypeface(CommonUtilities.GetFont(getActivity().getAssets(), CommonUtilities.font_name));

        searchdialog.show();
    }

    /**
     * Rejects the search only when name, company and email are all empty and no country is chosen.
     * Any single criterion is enough: with only an email filled in, isValidate stays true.
     */
    public void attemptSearch() {

        // Reset errors.
        edtName.setError(null);
        edtEmail.setError(null);
        edtCompany.setError(null);

        boolean cancel = false;
        String message = "";
        isValidate = true;

        if (TextUtils.isEmpty(edtName.getText().toString()) && TextUtils.isEmpty(edtCompany.getText().toString()) && TextUtils.isEmpty(edtEmail.getText().toString())
                && countrySpinner.getSelectedItemPosition() == 0) {
            isValidate = false;
            message = getString(R.string.error_select_reqiured_field);
            cancel = true;
        }

        if (cancel) {
            CommonUtilities.AlertDialog(message, getActivity());
        }
    }

    /**
     * params[0] is the card segment taken from the scanned code. Both it and the user's "id" are
     * parsed as ints before the server call. A parse error or a failing call leaves obj null,
     * which makes onPostExecute throw and show the generic error toast.
     */
    public class GetQRCodeData extends AsyncTask<String, Void, Boolean> {

        JSONObject obj;
        String account_id;
        String card_id;

        @Override
        protected Boolean doInBackground(String... params) {
            sa = new ServerAccess();
            try {
                obj = sa.GetQrcodeData(Integer.parseInt(userObject.getString("id")), Integer.parseInt(params[0]));
            } catch (Exception e) {
            }
            return false;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            // The fragment may have been detached while the task ran. Without this check,
            // getActivity could return null.
            if (isAdded()) {
                mQrCodeData = null;
                try {
                    // Status is parsed before the branch, so a non-numeric value goes straight to
                    // the generic error toast. The value 101 shows the no-network message, 1 means
                    // the payload is under "msg", and any other value shows the server's "msg"
                    // text.
                    final int status = Integer.parseInt(obj.getString("Status"));
                    if (obj.getString("Status").equals("101")) {
                        Toast.makeText(getActivity().getApplicationContext(), getActivity().getResources().getString(R.string.error_no_network), Toast.LENGTH_LONG).show();
                    } else if (status == 1) {
                        obj = obj.getJSONObject("msg");
                        // If "connection_data" is missing, nothing is shown and nothing is opened.
                        if (obj.has("connection_data")) {
                            JSONArray connectionList = obj.getJSONArray("connection_data");
                            // Each pass overwrites account_id and card_id, so the last entry wins.
                            // With an empty array, card_id stays null, parseInt throws below and
                            // the generic error toast appears.
                            for (int i = 0; i < connectionList.length(); i++) {
                                JSONObject dataObject = connectionList.getJSONObject(i);
                                account_id = dataObject.getString("account_id");
                                card_id = dataObject.getString("card_id");

                            }
                            Intent intent = new Intent(getActivity(), SearchConnectionsActivity.class);
                            // accountId is the signed-in user's ID from userObject.
                            intent.putExtra("accountId", Integer.parseInt(userObject.getString("id")));
                            intent.putExtra("cardId", Integer.parseInt(card_id));
                            intent.putExtra("flag", CommonUtilities.QR_CODE);
                            startActivity(intent);
                        }

                    } else {
                        Toast.makeText(getActivity().getApplicationContext(), obj.getString("msg"), Toast.LENGTH_LONG).show();
                    }
                } catch (Exception e) {
                    Toast.makeText(getActivity().getApplicationContext(), getResources().getString(R.string.error_genric), Toast.LENGTH_LONG).show();
                }
            }
        }

        @Override
        protected void onCancelled() {
            mQrCodeData = null;
        }
    }

    /**
     * The request code is not checked, so any successful result carrying QRRESULT is treated as a
     * scan.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            if (data != null) {
                String qrCodeResult = data.getStringExtra("QRRESULT");
                // Splitting "a/cards/42" gives ["a", "cards", "42"], so cardIdIndex becomes 2 and
                // "42" is looked up. With more than one "cards" segment, the last one wins.
                String[] result = qrCodeResult.split("/");

                // Index of the path segment following "cards"
                int cardIdIndex = 0;
                for (int i = 0; i < result.length; i++) {
                    if (result[i].equals("cards")) {
                        cardIdIndex = i + 1;
                    }
                }

                // split drops trailing empty strings, so "a/cards/" gives ["a", "cards"].
                // cardIdIndex then equals the length and the no-record toast is shown.
                if (cardIdIndex > 0 && cardIdIndex != result.length) {
                    if (result[cardIdIndex] != null) {
                        // Connectivity is checked before the task starts, so with no connection no
                        // request is sent.
                        if (!CommonUtilities.isNetworkAvailable(getActivity())) {
                            CommonUtilities.showToast(getResources().getString(R.string.error_no_internet), getActivity());
                            return;
                        }
                        mQrCodeData = new GetQRCodeData();
                        mQrCodeData.execute(result[cardIdIndex]);
                    }
                } else {
                    Toast.makeText(getActivity(), "No Recoed Found", Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

}
