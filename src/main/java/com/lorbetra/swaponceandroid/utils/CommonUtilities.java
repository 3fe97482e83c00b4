/*
 * Process-wide static state and helpers shared across screens. The lst* arrays start empty. The
 * lookups search them with findByKey, a case-insensitive match on one key, and answer -1, "" or 0
 * when nothing matches, including before the arrays are filled. transferDat and cluster pass
 * objects between screens through static fields. GetLocation and GetLocationDetail fetch JSON
 * through getJSON and turn any failure into an empty result, and getAllContacts reads the device's
 * phone contacts.
 */
package com.lorbetra.swaponceandroid.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.ContactsContract;
import android.util.Patterns;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.facebook.Session;
import com.google.maps.android.clustering.Cluster;
import com.lorbetra.swaponceandroid.R;
import com.lorbetra.swaponceandroid.views.MyItem;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashSet;

/**
 * Shared constants, lookup lists filled by GetCommonDetails, and small helpers used by every screen.
 */
public class CommonUtilities {

	// Page indexes: row positions in main_menu_text / actionbar_title_text / main_menu_images /
	// main_menu_codes (codes 101, 102, 104, 103, 105, 109, 106, then 108 invite and 107 logout).
	public static final int MY_SWAP_CARD_INDEX = 0;
	public static final int CONNECTION_INDEX = 1;
	public static final int NOTIFICATION_INDEX = 2;
	public static final int INSIGHT_INDEX = 3;
	public static final int MAP_INDEX = 4;
	public static final int PEOPLE_INDEX = 5;
	public static final int SETTINGS_INDEX = 6;
	// "index" extra to the Dashboard after sign-in; not a page.
	public static final int LOGIN_INDEX = 99;

	public static final int QR_CODE = 1;
	public static final int SCAN_BUSINESS_CARD = 2;

	public static final String broadcastName = "com.lorbetra.swaponceandroid.COMMON_DETAILS";
	public static final String INITVALUEUPDATED = "INITVALUEUPDATED";
	public static final String SENDER_ID = "swaponce";

	public static final String MobilePhoneType = "mobile";
	public static final String PhonePhoneType = "phone";
	public static final String FaxPhoneType = "fax";

	public static final String font_name = "fonts/DejaVuSans.ttf";
	public static final String font_name_bold = "fonts/DejaVuSans-Bold.ttf";
	public static final int animationSpeed = 300;
	public static final String getDefaultPathForNoImage = "images/no_image.png";

	/**
	 * Static and shared by the whole process, so they last until the process ends. Every lookup
	 * below sees an empty array until they are filled.
	 */
	public static JSONArray lstCountry = new JSONArray();
	public static JSONArray lstAccountType = new JSONArray();
	public static JSONArray lstRepresents = new JSONArray();
	public static JSONArray lstNotification = new JSONArray();
	public static JSONArray lstSocial = new JSONArray();
	public static Integer noticatoinCount = 0;
	/**
	 * Empty until assigned; GetNumberAndCountryCode falls back to the CountryCodes resource while
	 * it has no entries.
	 */
	public static String[] CountryCode = new String[0];

	/**
	 * Hands a bitmap between activities. CropImage sets it to the crop or to null, and the reader
	 * takes it once the result arrives.
	 */
	public static Bitmap transferDat;
	public static Cluster<MyItem> cluster;

	public static String GetWebServiceURL() {
		// Read from the swaponce.server system property on every call, with a built-in fallback.
		// Callers append relative paths such as "client/..." or an image path, so the base must
		// end with a slash.
		return System.getProperty("swaponce.server", "http://127.0.0.1:8085/");
	}

	public static Typeface GetFont(AssetManager assets, String name) {
		// Creates a new Typeface from the asset on every call; nothing is cached here.
		return Typeface.createFromAsset(assets, name);
	}

	public static void showToast(String message, Context context) {
		Toast.makeText(context, message, Toast.LENGTH_LONG).show();
	}

	public static void AlertDialog(String message, Activity activity) {
		new AlertDialog.Builder(activity).setMessage(message)
				.setPositiveButton(android.R.string.ok, null).show();
	}

	public static void hideSoftKeyboard(Activity activity) {
		View view = activity.getCurrentFocus();
		if (view != null) {
			InputMethodManager imm = (InputMethodManager) activity
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}

	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// True only when an active network exists and is connected; it says nothing about whether
		// the server can be reached.
		return info != null && info.isConnected();
	}

	public static boolean isValidEmailAddress(String email) {
		// A null email answers false instead of reaching the matcher.
		return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
	}

	/** Clears the stored user and the Facebook session; the caller then starts SplashActivity. */
	public static void LogoutUser(Context context) {
		new AppPreferences(context).saveUserDetail("");
		Session session = Session.getActiveSession();
		if (session != null) {
			// Only the active Facebook session, if there is one, is closed and has its token
			// cleared.
			session.closeAndClearTokenInformation();
		}
	}

	/** Country id for a country name, -1 when unknown. */
	public static int GetCountryId(String countryName) {
		JSONObject country = findByKey(lstCountry, "name", countryName);
		return country == null ? -1 : country.optInt("id", -1);
	}

	/** Phone code without "+" for a country name, "" when unknown. */
	public static String GetPhoneCode(String countryName) {
		JSONObject country = findByKey(lstCountry, "name", countryName);
		return country == null ? "" : country.optString("phone_code", "");
	}

	/** Phone prefixes ("+44") of lstCountry, in list order. */
	public static String[] GetCountryCode() {
		String[] codes = new String[lstCountry.length()];
		for (int i = 0; i < codes.length; i++) {
			// Positions match lstCountry, so index i here is country i there.
			codes[i] = "+" + lstCountry.optJSONObject(i).optString("phone_code");
		}
		return codes;
	}

	/** Position of phoneCode (with or without "+") in codes, 0 when absent. */
	public static int GetCountryCodeFromArray(String[] codes, String phoneCode) {
		// Example: "44" and "+44" both look up "+44". A code not in codes answers 0, the first
		// entry, so a caller cannot tell a missing code from the first one.
		String code = phoneCode.startsWith("+") ? phoneCode : "+" + phoneCode;
		for (int i = 0; i < codes.length; i++) {
			if (codes[i].equals(code)) {
				return i;
			}
		}
		return 0;
	}

	/** Label of a represents id (1 individual, other business), "" when unknown. */
	public static String GetAccountType(String representsId) {
		JSONObject type = findByKey(lstRepresents, "id", representsId);
		return type == null ? "" : type.optString("name");
	}

	/** Position in lstAccountType of a card level (account type id or name), 0 when absent. */
	public static int GetAccountTypeLocation(String cardLevel) {
		for (int i = 0; i < lstAccountType.length(); i++) {
			JSONObject type = lstAccountType.optJSONObject(i);
			// Matches either the id or the name, so a caller may pass whichever it has.
			if (type.optString("id").equals(cardLevel) || type.optString("name").equals(cardLevel)) {
				return i;
			}
		}
		return 0;
	}

	/** Display text of a notification object_type (its entry in lstNotification), "" when unknown. */
	public static String GetNotificationType(String objectType) {
		JSONObject type = findByKey(lstNotification, "object_type", objectType);
		return type == null ? "" : type.optString("name");
	}

	/** {number without prefix, "+code"} by the longest known prefix; {number, ""} when none. */
	public static String[] GetNumberAndCountryCode(String number, Context context) {
		String[] codes = CountryCode;
		if (codes == null || codes.length == 0) {
			codes = context.getResources().getStringArray(R.array.CountryCodes);
		}
		String found = "";
		for (String code : codes) {
			// The longest matching prefix wins. Example: with codes "+1" and "+1242",
			// "+12425551234" splits into "5551234" and "+1242".
			if (number.startsWith(code) && code.length() > found.length()) {
				found = code;
			}
		}
		// When no prefix matches, found stays "", so the whole number comes back with an empty
		// code.
		return new String[] { number.substring(found.length()), found };
	}

	public static String getApproxLocation(String approxLocation) {
		// A JSON null read as text arrives as the string "null" and is treated like a missing
		// value.
		if (approxLocation == null || approxLocation.equals("null")) {
			return "";
		}
		return approxLocation.trim();
	}

	/** Place autocomplete; never null, {"predictions":[]} on failure. The int and flag are unused. */
	public static JSONObject GetLocation(String input, int offset, boolean isAddress) {
		try {
			// The input is URL-encoded so that spaces and symbols survive in the query string.
			return getJSON(placesURL() + "autocomplete?input=" + URLEncoder.encode(input, "UTF-8"));
		} catch (Exception e) {
			JSONObject empty = new JSONObject();
			try {
				empty.put("predictions", new JSONArray());
			} catch (Exception ex) {
			}
			// Callers can read predictions without a null check, even after a failure.
			return empty;
		}
	}

	/** Place details; never null, {} on failure. */
	public static JSONObject GetLocationDetail(String placeId, int offset) {
		try {
			return getJSON(placesURL() + "details?placeid=" + URLEncoder.encode(placeId, "UTF-8"));
		} catch (Exception e) {
			return new JSONObject();
		}
	}

	/** The phone's contacts as {first_name, number, image_uri, is_selected, is_connection}. */
	public static JSONArray getAllContacts(Context context) {
		JSONArray contacts = new JSONArray();
		HashSet<String> seen = new HashSet<String>();
		// Rows come sorted by display name, one per phone number, so a person with several numbers
		// appears once for each number.
		Cursor cursor = context.getContentResolver().query(
				ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
				new String[] { ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
						ContactsContract.CommonDataKinds.Phone.NUMBER,
						ContactsContract.CommonDataKinds.Phone.PHOTO_URI },
				null, null, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " ASC");
		if (cursor == null) {
			return contacts;
		}
		try {
			while (cursor.moveToNext()) {
				String name = cursor.getString(0), number = cursor.getString(1), image = cursor.getString(2);
				// Rows missing a name or a number are skipped, and a repeated name-and-number pair
				// is added only once.
				if (name == null || number == null || !seen.add(name + "\n" + number)) {
					continue;
				}
				JSONObject contact = new JSONObject();
				contact.put("first_name", name);
				contact.put("number", number);
				contact.put("image_uri", image == null ? "" : image);
				contact.put("is_selected", false);
				contact.put("is_connection", "2");
				contacts.put(contact);
			}
		} catch (Exception e) {
			// An error stops reading but keeps the contacts gathered so far.
			e.printStackTrace();
		} finally {
			// Closed in finally, so the cursor is released on every path.
			cursor.close();
		}
		return contacts;
	}

	private static String placesURL() {
		return System.getProperty("swaponce.places", "http://127.0.0.1:8085/places/");
	}

	private static JSONObject findByKey(JSONArray list, String key, String value) {
		for (int i = 0; i < list.length(); i++) {
			JSONObject item = list.optJSONObject(i);
			// Compares as text and ignores case. String.valueOf turns a null value into "null", so
			// a null matches only an item whose field reads "null".
			if (item != null && item.optString(key).equalsIgnoreCase(String.valueOf(value))) {
				return item;
			}
		}
		return null;
	}

	private static JSONObject getJSON(String url) throws Exception {
		// A plain GET. The whole body is read into one string before parsing, and its line breaks
		// are dropped.
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
			StringBuilder text = new StringBuilder();
			String line;
			while ((line = reader.readLine()) != null) {
				text.append(line);
			}
			reader.close();
			return new JSONObject(text.toString());
		} finally {
			// Disconnect runs even when reading or parsing throws.
			conn.disconnect();
		}
	}
}
