/*
 * Lets the user edit one card's details and change or remove that card's profile picture. The card
 * JSON arrives in the "json" extra, and setData shows its image. Five rows each open
 * CreateNewCardActivity on one section index, passing that same JSON. A new picture comes from the
 * camera or the gallery, passes through CropImage, and comes back through
 * CommonUtilities.transferDat; UploadPhotoTask then posts it with UploadImage, or asks
 * ServerAccess to remove it. Outcomes return to the caller as a "MESSAGE" extra, and a successful
 * change on the stored default card also rewrites the saved user detail.
 */
package com.lorbetra.swaponceandroid;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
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

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStreamReader;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.json.JSONException;
import org.json.JSONObject;

public class EditPersonalActivity extends Activity {
	private TextView titleTextView;
	RelativeLayout personalInforRelativeLayout, phoneRelativeLayout,
			addressRelativeLayout, profileRelativeLayout, workRelativeLayout;
	ImageView imgUser;
	ListView lv;
	TextView txtPersonal, txtPhone, txtAddress, txtProfiles, txtWork,
			txtCreateCard;
	Button btnUpload, btnRemove;
	ServerAccess sa;
	/**
	 * obj holds the parsed card JSON; userObject holds the stored user detail, which supplies the
	 * account "id" and "default_card_id".
	 */
	JSONObject obj, userObject;
	AppPreferences pref;
	/**
	 * Raw card JSON from the "json" extra; it is forwarded to every section editor and parsed
	 * again for card_id, image_id, isimage and image_data.
	 */
	String response;
	ProgressBar imgProgressBar;
	/**
	 * Request codes for startActivityForResult; onActivityResult tells results apart by these
	 * values and by the literal 1020 used for the section editors.
	 */
	private static final int SELECT_PICTURE = 0;
	private static final int REQUEST_CODE = 2;
	private static final int PICK_FROM_CAMERA = 1;
	private static final int UPLOAD_PHOTO = 3;
	private static final int PICK_FROM_GALLERY = 4;
	/**
	 * File the camera app is told to write into, kept so the PICK_FROM_CAMERA result can hand its
	 * path to CropImage.
	 */
	Uri mImageCaptureUri;
	UploadPhotoTask photoTask;
	Transformation transformation;
	/**
	 * 1 while the card has a picture, 0 otherwise; selectImage offers "Remove" only at 1. It
	 * starts from the card's isimage flag and flips when an upload or removal starts.
	 */
	int isProfileSelected = 0;
	/**
	 * Cropped picture waiting to be sent; UploadImage compresses it on the background thread.
	 */
	private Bitmap uploadBitmap;
	/**
	 * true for an upload, false for a removal; each UploadPhotoTask copies this value when it is
	 * constructed.
	 */
	boolean isUpload = true;
	/**
	 * Sent back as the "MESSAGE" extra on back or home. It becomes "true" once an upload or
	 * removal reports status 1.
	 */
	String isUpdated = "false";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_edit_details);

		getActionBar().setLogo(R.drawable.arrow_black_back);

		setUpActionBar();
		// If the stored user detail can't be parsed, an empty object is used instead. Later
		// lookups of "id" or "default_card_id" then throw inside the task's catch blocks.
		pref = new AppPreferences(getApplicationContext());
		try {
			userObject = new JSONObject(pref.getUserDetail());
		} catch (Exception e) {
			userObject = new JSONObject();
		}

		// InitViews must run before setData, because setData loads into imgUser with the
		// transformation built there.
		InitViews();
		response = getIntent().getStringExtra("json");
		setData();

		// Each of the five rows opens CreateNewCardActivity on one section, with indices 0 to 4 in
		// screen order. Every row passes the same card JSON and uses request 1020.
		personalInforRelativeLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(EditPersonalActivity.this,
						CreateNewCardActivity.class);
				i.putExtra("index", 0);
				i.putExtra("json", response);
				startActivityForResult(i, 1020);
			}
		});
		phoneRelativeLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(EditPersonalActivity.this,
						CreateNewCardActivity.class);
				i.putExtra("index", 1);
				i.putExtra("json", response);
				startActivityForResult(i, 1020);
			}
		});
		addressRelativeLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(EditPersonalActivity.this,
						CreateNewCardActivity.class);
				i.putExtra("index", 2);
				i.putExtra("json", response);
				startActivityForResult(i, 1020);
			}
		});
		profileRelativeLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(EditPersonalActivity.this,
						CreateNewCardActivity.class);
				i.putExtra("index", 3);
				i.putExtra("json", response);
				startActivityForResult(i, 1020);
			}
		});
		workRelativeLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(EditPersonalActivity.this,
						CreateNewCardActivity.class);
				i.putExtra("index", 4);
				i.putExtra("json", response);
				startActivityForResult(i, 1020);
			}
		});
		btnUpload.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				// Marks the coming task as an upload; the Remove branch in selectImage sets this
				// back to false.
				isUpload = true;
				selectImage();

			}
		});

		ApplyFont();
	}

	public void ApplyFont() {
		Button upload = (Button) findViewById(R.id.btnUpload);
		upload.setTypeface(CommonUtilities.GetFont(getAssets(),
				CommonUtilities.font_name));

		TextView personalInfor = (TextView) findViewById(R.id.txtPeronalinfo);
		personalInfor.setTypeface(CommonUtilities.GetFont(getAssets(),
				CommonUtilities.font_name));

		TextView phone = (TextView) findViewById(R.id.txtPhone);
		phone.setTypeface(CommonUtilities.GetFont(getAssets(),
				CommonUtilities.font_name));

		TextView address = (TextView) findViewById(R.id.txtAdress);
		address.setTypeface(CommonUtilities.GetFont(getAssets(),
				CommonUtilities.font_name));

		TextView onlineProfile = (TextView) findViewById(R.id.txtOnlieProfiles);
		onlineProfile.setTypeface(CommonUtilities.GetFont(getAssets(),
				CommonUtilities.font_name));

		TextView workRelated = (TextView) findViewById(R.id.txtWorkRelated);
		workRelated.setTypeface(CommonUtilities.GetFont(getAssets(),
				CommonUtilities.font_name));
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// When a section editor returns MESSAGE "true", this screen passes "true" to its own
		// caller and closes.
		if (requestCode == 1020) {
			String message = data.getStringExtra("MESSAGE");
			if (message.equals("true")) {
				Intent intent = new Intent();
				intent.putExtra("MESSAGE", message);
				setResult(RESULT_OK, intent);
				finish();
			}
		}
		// CropImage hands the cropped bitmap over through the static CommonUtilities.transferDat.
		// Clearing it after reading means a later UPLOAD_PHOTO result with no new crop does
		// nothing.
		if (requestCode == UPLOAD_PHOTO) {
			if (CommonUtilities.transferDat != null) {
				uploadBitmap = CommonUtilities.transferDat;
				CommonUtilities.transferDat = null;
				imgUser.setImageBitmap(uploadBitmap);
				ByteArrayOutputStream stream = new ByteArrayOutputStream();
				// The Base64 PNG string only decides whether the task starts. doInBackground
				// ignores its argument, and UploadImage re-encodes uploadBitmap as JPEG.
				uploadBitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
				byte[] bgArray = stream.toByteArray();
				String encodedString = Base64.encodeToString(bgArray, Base64.DEFAULT);
				if (encodedString != null) {
					if (!CommonUtilities
							.isNetworkAvailable(getApplicationContext())) {
						CommonUtilities.showToast(
								getResources().getString(
										R.string.error_no_internet),
								getApplicationContext());

					} else {
						// The card is marked as having a picture before the server answers, so the
						// next dialog already offers Remove.
						isProfileSelected = 1;
						imgProgressBar.setVisibility(View.VISIBLE);
						photoTask = new UploadPhotoTask();
						photoTask.execute(encodedString);
					}
				}
			}
		} else if (requestCode == PICK_FROM_GALLERY) {
			if (resultCode == Activity.RESULT_OK) {
				// Get the Image from data
				Uri selectedImage = data.getData();

				// The picked content Uri is resolved to a file path through the MediaStore DATA
				// column, because CropImage takes a path string in "imageUri".
				String[] filePathColumn = { MediaStore.Images.Media.DATA };
				// Get the cursor
				Cursor cursor = getContentResolver().query(selectedImage,
						filePathColumn, null, null, null);
				// Move to first row
				cursor.moveToFirst();

				int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
				String picturePath = cursor.getString(columnIndex);
				Log.v("path", "" + picturePath);
				cursor.close();

				Intent intent = new Intent(this, CropImage.class);
				intent.putExtra("imageUri", picturePath);
				startActivityForResult(intent, UPLOAD_PHOTO);
			}
		}

		if (requestCode == PICK_FROM_CAMERA) {
			if (resultCode == Activity.RESULT_OK) {
				// The camera wrote into mImageCaptureUri, so that file's path goes to CropImage,
				// whose result returns as UPLOAD_PHOTO.
				Intent intent = new Intent(this, CropImage.class);
				intent.putExtra("imageUri", mImageCaptureUri.getPath());
				startActivityForResult(intent, UPLOAD_PHOTO);
			}
		}

	}

	public void InitViews() {
		imgUser = (ImageView) findViewById(R.id.imgProfile);
		txtPersonal = (TextView) findViewById(R.id.txtPeronalinfo);
		txtPhone = (TextView) findViewById(R.id.txtPhone);
		txtAddress = (TextView) findViewById(R.id.txtAdress);
		txtProfiles = (TextView) findViewById(R.id.txtOnlieProfiles);
		txtWork = (TextView) findViewById(R.id.txtWorkRelated);
		personalInforRelativeLayout = (RelativeLayout) findViewById(R.id.rl_personalinfo);
		phoneRelativeLayout = (RelativeLayout) findViewById(R.id.rl_AddPhoneNumber);
		addressRelativeLayout = (RelativeLayout) findViewById(R.id.rl_Address);
		profileRelativeLayout = (RelativeLayout) findViewById(R.id.rl_Profiles);
		workRelativeLayout = (RelativeLayout) findViewById(R.id.rl_workRelated);
		imgProgressBar = (ProgressBar) findViewById(R.id.progressBar);
		btnUpload = (Button) findViewById(R.id.btnUpload);
		// Rounds corners to 10dp with a zero-width border; the same transformation is reused for
		// every Picasso load into imgUser.
		transformation = new RoundedTransformationBuilder().borderColor(
				Color.WHITE).borderWidthDp(0).scaleType(
				ImageView.ScaleType.FIT_XY).cornerRadiusDp(10).oval(false)
				.build();
	}

	private void selectImage() {

		// Choices are dispatched by comparing their label text, so each label here must match its
		// branch below exactly.
		CharSequence[] optionItems = { "Take Photo", "Choose from Library",
				"Remove", "Cancel" };

		// "Remove" is only offered while a profile picture is set
		if (isProfileSelected == 0) {
			optionItems = new CharSequence[] { "Take Photo", "Choose from Library",
					"Cancel" };
		}
		final CharSequence[] items = optionItems;

		AlertDialog.Builder builder = new AlertDialog.Builder(
				EditPersonalActivity.this);
		builder.setTitle("Change Profile Picture");

		builder.setItems(items, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int item) {
				if (items[item].equals("Take Photo")) {

					Intent intent = new Intent(
							MediaStore.ACTION_IMAGE_CAPTURE);

					// Each capture gets a new file in the external storage root, named from the
					// current millisecond.
					File f = new File(Environment.getExternalStorageDirectory(), "tmp_contact_"
							+ String.valueOf(System.currentTimeMillis())
							+ ".jpg");
					mImageCaptureUri = Uri.fromFile(f);
					intent.putExtra(MediaStore.EXTRA_OUTPUT, mImageCaptureUri);
					// If no app handles the capture intent, the exception is caught and nothing
					// else happens.
					try {
						intent.putExtra("return-data", true);
						startActivityForResult(intent, PICK_FROM_CAMERA);
					} catch (ActivityNotFoundException e) {
					}

				} else if (items[item].equals("Choose from Library")) {

					Intent intent = new Intent(
							Intent.ACTION_PICK,
							android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
					startActivityForResult(intent, PICK_FROM_GALLERY);
				} else if (items[item].equals("Remove")) {

					if (!CommonUtilities
							.isNetworkAvailable(getApplicationContext())) {
						CommonUtilities.showToast(
								getResources().getString(
										R.string.error_no_internet),
								getApplicationContext());
					} else {
						// isUpload has to be false before the task is constructed, because the
						// task copies it at construction. That copy routes doInBackground to the
						// remove call, so the empty argument is never read.
						isProfileSelected = 0;
						isUpload = false;
						photoTask = new UploadPhotoTask();
						photoTask.execute("");
					}
				} else if (items[item].equals("Cancel")) {
					dialog.dismiss();
				}
			}
		});
		builder.show();
	}

	/**
	 * Reads the picture state from the card JSON. If "isimage" is absent, isProfileSelected keeps
	 * its earlier value, which is 0 on first load.
	 */
	public void setData() {
		try {
			obj = new JSONObject(response);
			if (obj.has("isimage")) {
				if (obj.getString("isimage").equals("0")) {
					isProfileSelected = 0;
				} else {
					isProfileSelected = 1;
				}
			}

			// An image_data of literal "null" or empty falls back to the default no-image path.
			// Either path is appended to the web service URL.
			String imagePath = CommonUtilities.getDefaultPathForNoImage;
			if (obj.getString("image_data") != null
					&& !obj.getString("image_data").equals("null")
					&& !obj.getString("image_data").equals("")) {
				imagePath = obj.getString("image_data");
			}
			// Both Picasso caches are skipped, so a picture just changed on the server is
			// downloaded again rather than shown from an earlier copy.
			Picasso.with(getApplicationContext())
					.load(CommonUtilities.GetWebServiceURL() + imagePath)
					.memoryPolicy(MemoryPolicy.NO_CACHE)
					.networkPolicy(NetworkPolicy.NO_CACHE)
					.placeholder(R.drawable.no_image).error(R.drawable.no_image)
					.transform(transformation).fit().into(imgUser);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Starts the system crop action for the given image.
	 * 
	 * @param picUri
	 *            : uri of the image which will be cropped.
	 */
	public void cropCapturedImage(Uri picUri) {
		// call the standard crop action intent (the user device may not
		// support it)
		Intent cropIntent = new Intent("com.android.camera.action.CROP");
		// indicate image type and Uri
		cropIntent.setDataAndType(picUri, "image/*");
		// set crop properties
		cropIntent.putExtra("crop", "true");
		// indicate aspect of desired crop
		cropIntent.putExtra("aspectX", 1);
		cropIntent.putExtra("aspectY", 1);
		// indicate output X and Y
		cropIntent.putExtra("outputX", 256);
		cropIntent.putExtra("outputY", 256);
		// retrieve data on return
		cropIntent.putExtra("return-data", true);
		// start the activity
		startActivityForResult(cropIntent, REQUEST_CODE);
	}

	private void setUpActionBar() {

		// A centred custom title replaces the default title, which is hidden. The up arrow enabled
		// here arrives in onOptionsItemSelected as android.R.id.home.
		ActionBar.LayoutParams layoutParams = new ActionBar.LayoutParams(
				ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.WRAP_CONTENT,
				Gravity.CENTER);

		getActionBar().setDisplayShowTitleEnabled(false);
		getActionBar().setDisplayUseLogoEnabled(true);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		
		getActionBar().setDisplayShowCustomEnabled(true);
		View cView = getLayoutInflater().inflate(
				R.layout.layout_action_bar_title, null);

		titleTextView = (TextView) cView.findViewById(R.id.lblActionBarTitle);
		titleTextView.setText("Edit Details");
		getActionBar().setCustomView(titleTextView, layoutParams);

		((TextView) findViewById(R.id.lblActionBarTitle))
				.setTypeface(CommonUtilities.GetFont(getAssets(),
						CommonUtilities.font_name));
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// Home acts like back: it reports isUpdated to the caller and finishes.
		case android.R.id.home:
			Intent intent = new Intent();
			intent.putExtra("MESSAGE",isUpdated);
			setResult(RESULT_OK, intent);
			finish();
			break;
		}
		return super.onOptionsItemSelected(item);
	}
	@Override
	public void onBackPressed() {
		Intent intent = new Intent();
		intent.putExtra("MESSAGE",isUpdated);
		setResult(RESULT_OK, intent);
		finish();
	}

	/**
	 * Runs on the task's background thread. It posts account_id, card_id and the JPEG bytes of
	 * uploadBitmap as multipart fields, then parses only the first line of the reply as JSON. Any
	 * failure, from the network to an empty or non-JSON reply, yields {"Status":100};
	 * onPostExecute then falls into its generic error toast, because that object has no "msg" key.
	 */
	public JSONObject UploadImage(Integer Account_Id, Integer Card_Id) {
		JSONObject obj = null;
		try {

			obj = new JSONObject();
			HttpClient httpClient = new DefaultHttpClient();
			HttpContext localContext = new BasicHttpContext();
			HttpPost httpPost = new HttpPost(CommonUtilities
					.GetWebServiceURL()
					+ "client/client_upload_profile_pic.php");

			MultipartEntity entity = new MultipartEntity(
					HttpMultipartMode.BROWSER_COMPATIBLE);

			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			// Quality 100 sends the crop at full JPEG quality; the part is always named
			// myImage.jpg.
			uploadBitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
			byte[] data = bos.toByteArray();
			entity.addPart("account_id", new StringBody(String
					.valueOf(Account_Id)));
			entity.addPart("card_id", new StringBody(String.valueOf(Card_Id)));
			entity.addPart("profile_image", new ByteArrayBody(data,
					"myImage.jpg"));
			httpPost.setEntity(entity);
			HttpResponse response = httpClient
					.execute(httpPost, localContext);
			BufferedReader reader = new BufferedReader(new InputStreamReader(
					response.getEntity().getContent(), "UTF-8"));
			String sResponse = reader.readLine();
			obj = new JSONObject(sResponse.toString());
		} catch (Exception e) {
			obj = new JSONObject();
			try {
				obj.put("Status", 100);
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
		}
		return obj;
	}

	/**
	 * Shows each string with a right-arrow icon. Every getView call inflates a new row and does
	 * not reuse convertView.
	 */
	public class MenuList extends ArrayAdapter<String> {
		private final Context context;
		private final String[] values;

		public MenuList(Context context, String[] values) {
			super(context, R.layout.listviewlayout, values);
			this.context = context;
			this.values = values;

		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View rowView = inflater.inflate(R.layout.listviewlayout, parent,
					false);

			TextView txt = (TextView) rowView.findViewById(R.id.lable);

			ImageView img = (ImageView) rowView
					.findViewById(R.id.imgRightArrow);
			txt.setText(values[position]);
			img.setImageResource(R.drawable.arrow_connections);
			return rowView;
		}
	}

	/**
	 * Uploads or removes the card picture off the UI thread. The outcome reaches onPostExecute
	 * through jsonObject and obj, not through the Boolean result, which is always false.
	 */
	public class UploadPhotoTask extends AsyncTask<String, Void, Boolean> {
		JSONObject jsonObject, obj;
		// Taken when the task is made, so a later Upload or Remove doesn't change this task's branch.
		boolean isUpload = EditPersonalActivity.this.isUpload;

		@Override
		protected Boolean doInBackground(String... para) {
			try {
				// On the first run sa is still null, so this call throws and the catch creates the
				// ServerAccess. Later runs ask the existing instance to cancel its request first.
				sa.cancelHTTPRequest();
			} catch (Exception e) {
				sa = new ServerAccess();
			}
			try {
				if (isUpload) {
					try {
						// The account id comes from the stored user detail and the card id from
						// the card JSON. obj ends up holding the card JSON, and onPostExecute
						// reads card_id from it.
						obj = new JSONObject(pref.getUserDetail());
						int account_id = Integer.parseInt(obj.getString("id"));
						obj = new JSONObject(response);
						int card_id = Integer.parseInt(obj.getString("card_id"));
						jsonObject = UploadImage(account_id, card_id);
					} catch (JSONException e) {
						// A missing or malformed key leaves jsonObject null; onPostExecute then
						// fails on it and shows the generic error.
						e.printStackTrace();
					}
				} else {
					try {
						obj = new JSONObject(response);
						// image_id and card_id both come from the card JSON this screen was opened
						// with.
						int image_id = Integer.parseInt(obj
								.getString("image_id"));
						int card_id = Integer.parseInt(obj.getString("card_id"));
						jsonObject = sa.RemoveMySwapCardProfile(image_id, card_id);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}

			} catch (Exception e) {

			}
			return false;

		}

		@Override
		protected void onPostExecute(Boolean result) {
			try {
				// Status is parsed as an int first, so a missing or non-numeric Status, or a null
				// jsonObject, ends in the generic error toast.
				int status = Integer.parseInt(jsonObject.getString("Status"));
				// 101 is checked before 1. Any other status shows the server's "msg" text.
				if (jsonObject.getString("Status").equals("101")) {
					Toast.makeText(getApplicationContext(),
							getResources().getString(R.string.error_no_network),
							Toast.LENGTH_LONG).show();
				} else if (status == 1) {
					isUpdated = "true";
					// keep the stored user detail in sync when the default card changed
					if (Integer.parseInt(obj.getString("card_id")) == Integer
							.parseInt(userObject.getString("default_card_id"))) {
						if (isUpload) {
							// On upload, the new path is read from msg.image_data in the reply;
							// jsonObject is replaced by that inner object.
							jsonObject = jsonObject.getJSONObject("msg");
							userObject
									.put("image_data", jsonObject.getString("image_data"));
							pref.saveUserDetail(userObject.toString());
						} else {
							String imagePath = CommonUtilities.getDefaultPathForNoImage;
							Picasso.with(getApplicationContext())
									.load(CommonUtilities.GetWebServiceURL()
											+ imagePath)
									.placeholder(R.drawable.no_image)
									.error(R.drawable.no_image)
									.transform(transformation).fit()
									.into(imgUser);
							userObject.put("image_data", imagePath);
							pref.saveUserDetail(userObject.toString());
						}
					}
					// After a removal the default image is shown whatever the card, with a removal
					// toast; an upload only confirms, because imgUser already shows the crop.
					if (isUpload == false) {
						String imagePath = CommonUtilities.getDefaultPathForNoImage;
						Picasso.with(getApplicationContext())
								.load(CommonUtilities.GetWebServiceURL()
										+ imagePath)
								.placeholder(R.drawable.no_image)
								.error(R.drawable.no_image)
								.transform(transformation).fit().into(imgUser);
						Toast.makeText(
								getApplicationContext(),
								getResources().getString(
										R.string.image_remove),
								Toast.LENGTH_LONG).show();
					} else {
						Toast.makeText(
								getApplicationContext(),
								getResources()
										.getString(R.string.image_upload),
								Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(getApplicationContext(),
							jsonObject.getString("msg").toString(), Toast.LENGTH_LONG)
							.show();
				}
			} catch (Exception e) {
				Toast.makeText(getApplicationContext(),
						getResources().getString(R.string.error_genric),
						Toast.LENGTH_LONG).show();
			}

			// The progress bar is hidden whatever the outcome, including after the catch.
			imgProgressBar.setVisibility(View.GONE);
		}

		@Override
		protected void onCancelled() {
			// A cancelled task never reaches onPostExecute, so the progress bar is hidden here as
			// well.
			imgProgressBar.setVisibility(View.GONE);
		}
	}
}
