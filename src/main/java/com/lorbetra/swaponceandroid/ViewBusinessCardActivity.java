/*
 * Shows a business card image from the server, or gets a new one from the camera or the gallery
 * and uploads it. onCreate either shows the path it was given or opens the picker dialog. The
 * chosen picture comes back in onActivityResult as a file path. upload checks the network and
 * starts UploadBusinessCardTask, and a successful reply sets isUpdated and shows the server's new
 * image_url. Back always returns RESULT_OK with isUpdated as "MESSAGE".
 */
package com.lorbetra.swaponceandroid;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;
import com.lorbetra.swaponceandroid.utils.AppPreferences;
import com.lorbetra.swaponceandroid.utils.CommonUtilities;
import com.lorbetra.swaponceandroid.webservice.ServerAccess;

import java.io.File;

import org.json.JSONObject;

/**
 * Shows the user's business card ("IsNew" false with "ImagePath"), or lets the user take or pick
 * one ("IsNew" true, or Change) and uploads it. Returns "MESSAGE" "true" after an upload.
 */
public class ViewBusinessCardActivity extends Activity {
	/**
	 * Request codes for startActivityForResult; onActivityResult tells camera results from gallery
	 * results by them.
	 */
	private static final int PICK_FROM_CAMERA = 1;
	private static final int PICK_FROM_GALLERY = 4;
	ImageView imgBusinessCard;
	View viewLoading;
	/**
	 * The file the camera app is asked to write its photo to. It must still be set when
	 * onActivityResult reads its path.
	 */
	Uri mImageCaptureUri;
	JSONObject userObject;
	/**
	 * Sent back as "MESSAGE"; it becomes "true" only after a successful upload.
	 */
	String isUpdated = "false";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_view_business_card);
		getActionBar().setLogo(R.drawable.arrow_black_back);
		setUpActionBar();
		try {
			// Falls back to an empty object when the stored detail is not JSON. An upload then
			// fails on the missing id and shows the generic error.
			userObject = new JSONObject(new AppPreferences(getApplicationContext()).getUserDetail());
		} catch (Exception e) {
			userObject = new JSONObject();
		}
		imgBusinessCard = (ImageView) findViewById(R.id.imgBusinessCard);
		viewLoading = findViewById(R.id.viewLoading);
		((Button) findViewById(R.id.btnChangeBusinessCard)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				selectImage();
			}
		});
		String imagePath = getIntent().getStringExtra("ImagePath");
		// The picker opens straight away when IsNew is true or when no ImagePath was passed.
		if (!getIntent().getBooleanExtra("IsNew", false) && imagePath != null)
			showImage(imagePath);
		else
			selectImage();
	}

	private void setUpActionBar() {
		ActionBar.LayoutParams params = new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT,
				ActionBar.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
		getActionBar().setDisplayShowTitleEnabled(false);
		getActionBar().setDisplayUseLogoEnabled(true);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setDisplayShowCustomEnabled(true);
		TextView titleTextView = (TextView) getLayoutInflater().inflate(R.layout.layout_action_bar_title, null);
		titleTextView.setText("Business Card");
		titleTextView.setTypeface(CommonUtilities.GetFont(getAssets(), CommonUtilities.font_name));
		getActionBar().setCustomView(titleTextView, params);
	}

	private void showImage(String imagePath) {
		// Bypassing both caches makes a card that was just uploaded show, rather than a stale copy
		// stored under the same path.
		Picasso.with(getApplicationContext()).load(CommonUtilities.GetWebServiceURL() + imagePath)
				.memoryPolicy(MemoryPolicy.NO_CACHE).networkPolicy(NetworkPolicy.NO_CACHE)
				.placeholder(R.drawable.no_image).error(R.drawable.no_image).into(imgBusinessCard);
	}

	private void selectImage() {
		final CharSequence[] items = { "Take Photo", "Choose from Library", "Cancel" };
		AlertDialog.Builder builder = new AlertDialog.Builder(ViewBusinessCardActivity.this);
		builder.setTitle("Business Card");
		builder.setItems(items, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int item) {
				if (item == 0) {
					Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
					// The time-stamped name gives each capture its own file in external storage.
					File f = new File(Environment.getExternalStorageDirectory(), "tmp_business_card_"
							+ System.currentTimeMillis() + ".jpg");
					mImageCaptureUri = Uri.fromFile(f);
					intent.putExtra(MediaStore.EXTRA_OUTPUT, mImageCaptureUri);
					try {
						// With no camera app installed, this choice silently does nothing.
						startActivityForResult(intent, PICK_FROM_CAMERA);
					} catch (ActivityNotFoundException e) {
					}
				} else if (item == 1) {
					startActivityForResult(new Intent(Intent.ACTION_PICK,
							MediaStore.Images.Media.EXTERNAL_CONTENT_URI), PICK_FROM_GALLERY);
				} else {
					// Cancel only closes the dialog; the screen stays, and Change opens the dialog
					// again.
					dialog.dismiss();
				}
			}
		});
		builder.show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled camera shot or gallery pick leaves everything as it was.
		if (resultCode != RESULT_OK)
			return;
		if (requestCode == PICK_FROM_CAMERA) {
			// The camera returns no data of its own, so the photo is read from the file named
			// before launch.
			upload(mImageCaptureUri.getPath());
		} else if (requestCode == PICK_FROM_GALLERY && data != null) {
			String[] filePathColumn = { MediaStore.Images.Media.DATA };
			// Resolves the gallery content URI to a file path through the DATA column, because the
			// upload reads a file from disk.
			Cursor cursor = getContentResolver().query(data.getData(), filePathColumn, null, null, null);
			// When the query finds no row nothing is uploaded; the cursor is closed either way.
			if (cursor != null && cursor.moveToFirst())
				upload(cursor.getString(cursor.getColumnIndex(filePathColumn[0])));
			if (cursor != null)
				cursor.close();
		}
	}

	private void upload(String filePath) {
		if (!CommonUtilities.isNetworkAvailable(getApplicationContext())) {
			CommonUtilities.showToast(getResources().getString(R.string.error_no_internet), getApplicationContext());
			return;
		}
		viewLoading.setVisibility(View.VISIBLE);
		// The path goes to the task as its only parameter and is read there as params[0].
		new UploadBusinessCardTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, filePath);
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
		Intent intent = new Intent();
		intent.putExtra("MESSAGE", isUpdated);
		setResult(RESULT_OK, intent);
		finish();
	}

	public class UploadBusinessCardTask extends AsyncTask<String, Void, Void> {
		JSONObject obj;

		@Override
		protected Void doInBackground(String... params) {
			try {
				// Failures, including a missing user id, leave obj null, and onPostExecute reports
				// that as the generic error.
				obj = new ServerAccess().UploadBusinessCard(Integer.parseInt(userObject.getString("id")), params[0]);
			} catch (Exception e) {
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			try {
				int status = Integer.parseInt(obj.getString("Status"));
				// "101" is ServerAccess's answer for a request that failed, so it is shown as a
				// network error.
				if (obj.getString("Status").equals("101")) {
					Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_no_network), Toast.LENGTH_LONG).show();
				} else if (status == 1) {
					isUpdated = "true";
					// The image shown comes from the server's reply, not from the local file, so
					// it matches what the server stored.
					showImage(obj.getJSONObject("msg").getString("image_url"));
					Toast.makeText(getApplicationContext(), getResources().getString(R.string.image_upload), Toast.LENGTH_LONG).show();
				} else {
					Toast.makeText(getApplicationContext(), obj.getString("msg"), Toast.LENGTH_LONG).show();
				}
			} catch (Exception e) {
				Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_genric), Toast.LENGTH_LONG).show();
			}
			// Hides the loading view after every outcome.
			viewLoading.setVisibility(View.GONE);
		}
	}
}
