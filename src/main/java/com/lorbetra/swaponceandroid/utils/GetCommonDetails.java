/*
 * Fetches lookup data from ServerAccess on a background thread, stores it in CommonUtilities
 * static fields and broadcasts after each result. details[0] picks one list by code ("C", "A",
 * "R", "N", "S", "NC") or "ALL". details[1] must be integer text whenever the notification count
 * is requested. Each parseData call sends one broadcast, so "ALL" sends six.
 */
package com.lorbetra.swaponceandroid.utils;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;

import com.lorbetra.swaponceandroid.webservice.ServerAccess;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetCommonDetails {
	Context mContext;
	/**
	 * statusCode goes out with every broadcast, and message is attached only when statusCode
	 * matches NOTIFICATION_INDEX.
	 */
	public String statusCode = CommonUtilities.INITVALUEUPDATED, message = "";
	String[] details;

	public GetCommonDetails(Context context, String[] data) {
		this.mContext = context;
		this.details = data;
	}

	public void call() {
		// From Honeycomb on, the thread-pool executor lets this task run beside other AsyncTasks
		// instead of waiting in the default serial queue.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			new callCommonDetail().executeOnExecutor(
					AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
		} else {
			new callCommonDetail().execute(new Void[0]);
		}
	}

	public class callCommonDetail extends AsyncTask<Void, Void, Boolean> {

		String index = "0";
		JSONObject obj;

		@Override
		protected Boolean doInBackground(Void... params) {
			ServerAccess sa = new ServerAccess();
			// With "ALL" or "NC", a non-numeric details[1] throws NumberFormatException inside the
			// background task.
			index = details[0];
			if (index.equals("ALL")) {

				obj = sa.GetCountryList();
				parseData(obj, "C");

				obj = sa.GetAccountTypeList();
				parseData(obj, "A");

				obj = sa.GetRepresentsList();
				parseData(obj, "R");
				
				obj =sa.GetNotificationType();
				parseData(obj, "N");

				obj = sa.GetNotificationCount(Integer.parseInt(details[1]));
				parseData(obj, "NC");
				// Switching index to "S" lets the shared parse below handle the social list, which
				// is the sixth result in the "ALL" path.
				index = "S";
				obj = sa.GetSocialList();

			} else {
				// An unknown code leaves obj null. parseData then throws NullPointerException,
				// which it catches, and still broadcasts.
				if (index.equals("C")) {
					obj = sa.GetCountryList();
				} else if (index.equals("A")) {
					obj = sa.GetAccountTypeList();
				} else if (index.equals("R")) {
					obj = sa.GetRepresentsList();
				} else if (index.equals("N")) {
					obj = sa.GetNotificationType();
				} else if (index.equals("S")) {
					obj = sa.GetSocialList();
				} else if (index.equals("NC")) {
					obj = sa.GetNotificationCount(Integer.parseInt(details[1]));
				}

			}
			parseData(obj, index);
			return false;
		}

		@Override
		protected void onPostExecute(Boolean isLogin) {

		}

		@Override
		protected void onCancelled() {
		}

		public void parseData(JSONObject obj, String type) {
			try {
				// A non-numeric Status throws here, before any branch runs, so the stored lists
				// stay unchanged while the broadcast still goes out.
				int status = Integer.parseInt(obj.getString("Status"));

				// "101" and any status other than 1 both reset the target. For example, Status "1"
				// with type "C" stores msg.Countries instead.
				if (obj.getString("Status").equals("101")) {

					if (type.equals("C")) {
						CommonUtilities.lstCountry = new JSONArray();
					} else if (type.equals("A")) {
						CommonUtilities.lstAccountType = new JSONArray();
					} else if (type.equals("R")) {
						CommonUtilities.lstRepresents = new JSONArray();
					} else if (type.equals("N")) {
						CommonUtilities.lstNotification = new JSONArray();
					} else if (type.equals("S")) {
						CommonUtilities.lstSocial = new JSONArray();
					} else if (type.equals("NC")) {
						CommonUtilities.noticatoinCount = 0;
					}

				} else if (status == 1) {

					JSONObject jsonObject = obj.getJSONObject("msg");
					if (type.equals("C")) {
						CommonUtilities.lstCountry = jsonObject
								.getJSONArray("Countries");
						// CountryCode is recomputed only after the new country list is stored.
						CommonUtilities.CountryCode = CommonUtilities.GetCountryCode();
					} else if (type.equals("A")) {
						CommonUtilities.lstAccountType = jsonObject
								.getJSONArray("Account Type");
					} else if (type.equals("R")) {
						CommonUtilities.lstRepresents = jsonObject
								.getJSONArray("represents_list");
					} else if (type.equals("N")) {
						CommonUtilities.lstNotification = jsonObject
								.getJSONArray("notification_types");
					} else if (type.equals("S")) {
						CommonUtilities.lstSocial = jsonObject
								.getJSONArray("account_types");
					} else if (type.equals("NC")) {
						CommonUtilities.noticatoinCount = Integer
								.parseInt(jsonObject
										.getString("notification_count"));
					}
				} else {
					if (type.equals("C")) {
						CommonUtilities.lstCountry = new JSONArray();
					} else if (type.equals("A")) {
						CommonUtilities.lstAccountType = new JSONArray();
					} else if (type.equals("R")) {
						CommonUtilities.lstRepresents = new JSONArray();
					} else if (type.equals("N")) {
						CommonUtilities.lstNotification = new JSONArray();
					} else if (type.equals("S")) {
						CommonUtilities.lstSocial = new JSONArray();
					}else if (type.equals("NC")) {
						CommonUtilities.noticatoinCount = 0;
					}
				}
			} catch (Exception ex) {
			}
			// The broadcast sits outside the try, so it is sent after every parse, whether it
			// succeeded or failed.
			Intent intent = new Intent();
			intent.setAction(CommonUtilities.broadcastName);
			intent.putExtra("Status", statusCode);
			if(String.valueOf(CommonUtilities.NOTIFICATION_INDEX).equals(statusCode)) {
				intent.putExtra("NotifyNow", true);
				intent.putExtra("Message", message);
			}
			mContext.sendBroadcast(intent);

		}
	}
}
