/*
 * Loads one card from the server and fills a detail screen with it. onCreate reads viewId,
 * accountId and cardId from the Intent and wires the buttons, then calls loadCard, which starts
 * GetCardDetailTask. The task's onPostExecute keeps the card's JSON text in response and passes
 * the card to setData, which builds each text row with join and show and loads the picture with
 * Picasso. Edit does nothing until response is set. A successful edit comes back through
 * onActivityResult, which sets isUpdated and reloads the card, and Back cancels any running load
 * before returning isUpdated to the caller.
 */
package com.lorbetra.swaponceandroid;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.makeramen.roundedimageview.RoundedTransformationBuilder;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;
import com.lorbetra.swaponceandroid.utils.AppPreferences;
import com.lorbetra.swaponceandroid.utils.CommonUtilities;
import com.lorbetra.swaponceandroid.webservice.ServerAccess;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Shows one card. viewId 1 is a connection's card (offers Recommend), 2 a card from a request or a
 * search, 3 the user's own card (offers Edit and reports "MESSAGE" back to the caller).
 */
public class CardsDetailActivity extends Activity {
	/**
	 * Copied from the Intent extras in onCreate. A missing extra reads as 0, and a viewId of 0
	 * shows neither Edit nor Recommend.
	 */
	int viewId, accountId, cardId;
	/**
	 * The last loaded card as JSON text. It stays null until GetCardDetailTask succeeds, and it is
	 * the payload handed to EditPersonalActivity.
	 */
	String response;
	/** Sent back as "MESSAGE"; becomes "true" once the card was edited. */
	String isUpdated = "false";
	AppPreferences pref;
	/**
	 * The stored user detail, or an empty object when the preference is not JSON. With an empty
	 * object the task's getString("id") throws, and the screen ends on the generic error toast.
	 */
	JSONObject userObject;
	View viewLoading;
	ImageView imgCard;
	TextView txtName, txtLabel, txtEmail, txtPhone, txtAddress, txtWork, txtProfiles;
	Button btnEdit, btnRecommend;
	/**
	 * Built once and reused for every Picasso load: 10dp corners, a zero-width border and the
	 * image stretched with FIT_XY.
	 */
	Transformation transformation;
	/**
	 * Kept so onBackPressed can cancel a load that is still running. Each loadCard replaces it, so
	 * only the newest task can be cancelled.
	 */
	GetCardDetailTask mTask;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_cards_detail);
		getActionBar().setLogo(R.drawable.arrow_black_back);
		Intent i = getIntent();
		viewId = i.getIntExtra("viewId", 0);
		accountId = i.getIntExtra("accountId", 0);
		cardId = i.getIntExtra("cardId", 0);
		setUpActionBar(i.getStringExtra("title"));
		pref = new AppPreferences(getApplicationContext());
		try {
			userObject = new JSONObject(pref.getUserDetail());
		} catch (Exception e) {
			userObject = new JSONObject();
		}
		viewLoading = findViewById(R.id.viewLoading);
		imgCard = (ImageView) findViewById(R.id.imgCard);
		txtName = (TextView) findViewById(R.id.txtCardName);
		txtLabel = (TextView) findViewById(R.id.txtCardLabel);
		txtEmail = (TextView) findViewById(R.id.txtCardEmail);
		txtPhone = (TextView) findViewById(R.id.txtCardPhone);
		txtAddress = (TextView) findViewById(R.id.txtCardAddress);
		txtWork = (TextView) findViewById(R.id.txtCardWork);
		txtProfiles = (TextView) findViewById(R.id.txtCardProfiles);
		btnEdit = (Button) findViewById(R.id.btnEditCard);
		btnRecommend = (Button) findViewById(R.id.btnRecommend);
		transformation = new RoundedTransformationBuilder().borderColor(Color.WHITE)
				.borderWidthDp(0).scaleType(ImageView.ScaleType.FIT_XY)
				.cornerRadiusDp(10).oval(false).build();

		// The buttons depend only on viewId: 3 shows Edit, 1 shows Recommend, and any other value
		// hides both.
		btnEdit.setVisibility(viewId == 3 ? View.VISIBLE : View.GONE);
		btnRecommend.setVisibility(viewId == 1 ? View.VISIBLE : View.GONE);
		btnEdit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Enabled only once the card has loaded.
				if (response == null)
					return;
				Intent intent = new Intent(CardsDetailActivity.this, EditPersonalActivity.class);
				intent.putExtra("json", response);
				// Request code 1020 is the only one onActivityResult acts on.
				startActivityForResult(intent, 1020);
			}
		});
		btnRecommend.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(CardsDetailActivity.this, RecommendationActivity.class);
				// Only cardId is passed on; the recommend screen gets nothing else from this card.
				intent.putExtra("cardId", cardId);
				startActivity(intent);
			}
		});
		// Runs on every creation, so a recreated activity fetches the card again.
		loadCard();
	}

	private void loadCard() {
		// Without a network no task starts, the loading view stays hidden and response stays null,
		// so Edit does nothing.
		if (!CommonUtilities.isNetworkAvailable(getApplicationContext())) {
			CommonUtilities.showToast(getResources().getString(R.string.error_no_internet), getApplicationContext());
			return;
		}
		viewLoading.setVisibility(View.VISIBLE);
		mTask = new GetCardDetailTask();
		// The thread-pool executor lets this load run alongside other AsyncTasks instead of
		// queueing behind them on the default serial executor.
		mTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	private void setUpActionBar(String title) {
		ActionBar.LayoutParams params = new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT,
				ActionBar.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
		getActionBar().setDisplayShowTitleEnabled(false);
		getActionBar().setDisplayUseLogoEnabled(true);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setDisplayShowCustomEnabled(true);
		TextView titleTextView = (TextView) getLayoutInflater().inflate(R.layout.layout_action_bar_title, null);
		titleTextView.setText(title);
		titleTextView.setTypeface(CommonUtilities.GetFont(getAssets(), CommonUtilities.font_name));
		getActionBar().setCustomView(titleTextView, params);
	}

	/** Joins the card's non-empty values of keys; a JSON null reads as "null" and is skipped. */
	private static String join(JSONObject obj, String sep, String... keys) {
		// The separator goes only between kept values. Example: flat_number "4", address_1 "High
		// St", town_city missing and post_code "null" joined with ", " give "4, High St".
		StringBuilder sb = new StringBuilder();
		for (String key : keys) {
			String value = obj.optString(key);
			if (value.length() > 0 && !value.equals("null"))
				sb.append(sb.length() > 0 ? sep : "").append(value);
		}
		return sb.toString();
	}

	private static void show(TextView view, String text) {
		view.setText(text);
		// An empty text hides the whole row, so missing fields leave no gap on screen.
		view.setVisibility(text.length() > 0 ? View.VISIBLE : View.GONE);
	}

	private void setData(JSONObject card) {
		show(txtName, join(card, "", "name"));
		show(txtLabel, join(card, "", "label"));
		show(txtEmail, join(card, "", "email"));
		show(txtAddress, join(card, ", ", "flat_number", "address_1", "address_second_line",
				"town_city", "post_code", "country_name"));
		show(txtWork, join(card, "\n", "job_title", "industry", "website"));
		StringBuilder phones = new StringBuilder();
		JSONArray numbers = card.optJSONArray("contact_numbers");
		// A missing or non-array contact_numbers leaves the phone row empty and hidden.
		for (int i = 0; numbers != null && i < numbers.length(); i++) {
			JSONObject number = numbers.optJSONObject(i);
			// number starts with prefix_code; an entry with nothing after the prefix is empty.
			if (number != null && number.optString("number").length() > number.optString("prefix_code").length())
				phones.append(phones.length() > 0 ? "\n" : "").append(number.optString("number"));
		}
		show(txtPhone, phones.toString());
		StringBuilder profiles = new StringBuilder();
		JSONObject social = card.optJSONObject("social_data");
		// The order and the labels are fixed, and each key must match social_data's key exactly,
		// because join looks it up by name.
		for (String key : new String[] { "LinkedIn", "Facebook", "Twitter", "Google+", "Skype" }) {
			String value = social == null ? "" : join(social, "", key);
			if (value.length() > 0)
				profiles.append(profiles.length() > 0 ? "\n" : "").append(key).append(": ").append(value);
		}
		show(txtProfiles, profiles.toString());
		// With no image_data the server's default picture path is used. The placeholder and the
		// error image are both no_image, shown while loading and on failure.
		String imagePath = join(card, "", "image_data");
		// Both caches are bypassed, so a freshly edited picture is fetched again instead of an old
		// copy being shown.
		Picasso.with(getApplicationContext())
				.load(CommonUtilities.GetWebServiceURL()
						+ (imagePath.length() > 0 ? imagePath : CommonUtilities.getDefaultPathForNoImage))
				.memoryPolicy(MemoryPolicy.NO_CACHE).networkPolicy(NetworkPolicy.NO_CACHE)
				.placeholder(R.drawable.no_image).error(R.drawable.no_image)
				.transform(transformation).fit().into(imgCard);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a result whose "MESSAGE" is "true" marks the card as changed. A cancelled edit that
		// returns no data changes nothing.
		if (requestCode == 1020 && data != null && "true".equals(data.getStringExtra("MESSAGE"))) {
			isUpdated = "true";
			loadCard();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			onBackPressed();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onBackPressed() {
		// A cancelled task runs onCancelled instead of onPostExecute, so a late reply never fills
		// a closing screen.
		if (mTask != null)
			mTask.cancel(true);
		Intent intent = new Intent();
		intent.putExtra("MESSAGE", isUpdated);
		// The result code is always RESULT_OK, so callers must read "MESSAGE" to tell whether
		// anything changed.
		setResult(RESULT_OK, intent);
		finish();
	}

	public class GetCardDetailTask extends AsyncTask<Void, Void, Void> {
		JSONObject obj;

		@Override
		protected Void doInBackground(Void... params) {
			try {
				// Any failure, including a missing or non-numeric user id, is swallowed and leaves
				// obj null for onPostExecute to report.
				obj = new ServerAccess().GetCardDetail(Integer.parseInt(userObject.getString("id")), accountId, cardId);
			} catch (Exception e) {
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			try {
				// A null obj, or a missing or non-numeric Status, throws here and ends in the
				// generic error toast.
				int status = Integer.parseInt(obj.getString("Status"));
				// "101" is what ServerAccess answers when the request itself failed, so it is
				// reported as a network error.
				if (obj.getString("Status").equals("101")) {
					Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_no_network), Toast.LENGTH_LONG).show();
				} else if (status == 1) {
					JSONObject card = obj.getJSONObject("msg");
					response = card.toString();
					setData(card);
				} else {
					// Any other status shows the server's own msg text.
					Toast.makeText(getApplicationContext(), obj.getString("msg"), Toast.LENGTH_LONG).show();
				}
			} catch (Exception e) {
				Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_genric), Toast.LENGTH_LONG).show();
			}
			// Runs after every outcome, success or error, so the loading view never stays up.
			viewLoading.setVisibility(View.GONE);
		}

		@Override
		protected void onCancelled() {
			viewLoading.setVisibility(View.GONE);
		}
	}
}
