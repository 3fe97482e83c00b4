/*
 * Lets the user photograph or pick a picture of a business card, uploads it, and passes any e-mail
 * addresses found on the card to SearchConnectionsActivity. onCreate opens a chooser dialog at
 * once, and the chosen option launches the camera or gallery through startActivityForResult.
 * onActivityResult decodes the picture into the static CommonUtilities.transferDat, and
 * uploadPhoto takes it from there, writes a JPEG copy to external storage and starts
 * UploadPhotoTask with that file's path. The task parses a vCard reply for e-mail addresses, then
 * either opens the search screen or shows a toast, and in both cases closes this activity. A
 * dimmed loading overlay with pulsing images is shown while the upload runs.
 */
package com.lorbetra.swaponceandroid;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.lorbetra.swaponceandroid.utils.AppPreferences;
import com.lorbetra.swaponceandroid.utils.CommonUtilities;
import com.lorbetra.swaponceandroid.webservice.ServerAccess;

import ezvcard.Ezvcard;
import ezvcard.VCard;
import ezvcard.property.Email;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

import org.json.JSONObject;

public class ScanBusinessCardActivity extends Activity {
	private ImageView imgPreview;
	
	/**
	 * Request codes that onActivityResult branches on; a result with any other code closes the
	 * activity.
	 */
	private static final int SELECT_PICTURE = 0;
	private static final int PICK_FROM_CAMERA = 1;
	private static final int UPLOAD_PHOTO = 3;
	private static final int PICK_FROM_GALLERY = 4;
	
	/**
	 * File the camera is told to write into through EXTRA_OUTPUT; onActivityResult decodes the
	 * photo from this path.
	 */
	Uri mImageCaptureUri;
	
	JSONObject userObject;
	UploadPhotoTask photoTask;
	Bitmap uploadBitmap;
	TextView titleTextView;
	View viewLoading;
	View viewLoadingBack;
	
	AppPreferences pref;
	/**
	 * Filled on the background thread by doInBackground and read in onPostExecute; an empty string
	 * means no address was found.
	 */
	String lstEmail;
	
	ImageView imgLoading1;
    ImageView imgLoading2;
    ImageView imgLoading3;

    Animation loadingAnimationOnFirst;
    Animation loadingAnimationOffFirst;
    Animation loadingAnimationOnSecond;
    Animation loadingAnimationOffSecond;
    Animation loadingAnimationOnThird;
    Animation loadingAnimationOffThird;
    
    private Handler mLoadingHandler;
    /**
     * Two-state toggle for the loading pulse: 0 means the next message plays the zoom-in set, 1
     * means it plays the zoom-out set.
     */
    private int currentAnimationIndex = 0;
    /**
     * Reschedules itself every CommonUtilities.animationSpeed milliseconds and sends one message
     * per run, so the handler alternates zoom-in and zoom-out. Removing pending copies first keeps
     * a single loop alive.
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
    
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_scan_business_card);
		
		imgPreview = (ImageView)findViewById(R.id.imgPreview);
		
		pref = new AppPreferences(ScanBusinessCardActivity.this);
        
        try{
            // If the stored user detail is missing or isn't valid JSON, an empty object is used
            // instead.
            userObject = new JSONObject(pref.getUserDetail());
        }
        catch(Exception e){
            userObject = new JSONObject();
        }
        
        // The camera's file, kept across a recreation while the camera app is in front.
        if (savedInstanceState != null)
            mImageCaptureUri = savedInstanceState.getParcelable("mImageCaptureUri");
    
        
        // Has to run before showProgress, which uses viewLoading and mLoadingHandler.
        setLoadinInit();
        // Starts with the overlay hidden and no animation loop pending.
        showProgress(false);
        
        getActionBar().setLogo(R.drawable.arrow_black_back);
        // setUpActionBar turns home-as-up on, so the next line must follow it to turn that off
        // again while the home button stays clickable.
        setUpActionBar();
        getActionBar().setDisplayHomeAsUpEnabled(false);
        getActionBar().setHomeButtonEnabled(true);
		
		// Runs on every onCreate, so the chooser also reappears when the activity is recreated.
		selectImage();
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Keeps the camera target path so onActivityResult can still read the photo after a
		// recreation.
		outState.putParcelable("mImageCaptureUri", mImageCaptureUri);
	}
	
	private void setLoadinInit() {
		viewLoading  = findViewById(R.id.viewLoading);
    	viewLoadingBack = findViewById(R.id.viewLoadingBack);
    	
    	loadingAnimationOnFirst = AnimationUtils.loadAnimation(ScanBusinessCardActivity.this, R.anim.zoom_in_first);
        loadingAnimationOffFirst = AnimationUtils.loadAnimation(ScanBusinessCardActivity.this, R.anim.zoom_out_first);
        loadingAnimationOnSecond = AnimationUtils.loadAnimation(ScanBusinessCardActivity.this, R.anim.zoom_in_second);
        loadingAnimationOffSecond = AnimationUtils.loadAnimation(ScanBusinessCardActivity.this, R.anim.zoom_out_seconds);
        loadingAnimationOnThird = AnimationUtils.loadAnimation(ScanBusinessCardActivity.this, R.anim.zoom_in_third);
        loadingAnimationOffThird = AnimationUtils.loadAnimation(ScanBusinessCardActivity.this, R.anim.zomm_out_third);

        
        // The callback runs on the thread that created this handler, the UI thread here, so it may
        // start view animations directly.
        mLoadingHandler = new Handler(new Handler.Callback() {
			@Override
			public boolean handleMessage(Message msg) {
				if (currentAnimationIndex == 0) {
					imgLoading1.startAnimation(loadingAnimationOnFirst);
					imgLoading2.startAnimation(loadingAnimationOnSecond);
					imgLoading3.startAnimation(loadingAnimationOnThird);
					currentAnimationIndex = currentAnimationIndex + 1;
				} else if (currentAnimationIndex == 1) {
					imgLoading1.startAnimation(loadingAnimationOffFirst);
					imgLoading2.startAnimation(loadingAnimationOffSecond);
					imgLoading3.startAnimation(loadingAnimationOffThird);
					currentAnimationIndex = 0;
				}
				return true;
			}
		});
        
        // Dims the backdrop behind the spinner to 60% opacity.
        viewLoadingBack.setAlpha((float) 0.6);
        // These are assigned after the handler is built, but no message is handled before
        // showAnimation posts mEvent, so they are set by then.
        imgLoading1 = (ImageView)viewLoading.findViewById(R.id.imgLoding1);
        imgLoading2 = (ImageView)viewLoading.findViewById(R.id.imgLoding2);
        imgLoading3 = (ImageView)viewLoading.findViewById(R.id.imgLoding3);
	}
	
	private void showAnimation(boolean show) {
		if (show) {
            try{
                // Cancels any loop that is already running before posting a fresh one, so repeated
                // show calls never stack timers.
                mLoadingHandler.removeCallbacks(mEvent);
            }catch(Exception e){}
            
            mLoadingHandler.post(mEvent);
        }else
        	mLoadingHandler.removeCallbacks(mEvent);
	}
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    private void showProgress(final boolean show) {
        // On Honeycomb MR2 we have the ViewPropertyAnimator APIs, which allow
        // for very easy animations. If available, use these APIs to fade-in
        // the progress spinner.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB_MR2) {
            // Platform short animation duration, used for both the fade-in and the fade-out.
            int shortAnimTime = getResources().getInteger(
                    android.R.integer.config_shortAnimTime);

            // Made visible before the fade so a fade-in can be seen; when hiding, the listener
            // sets GONE only after alpha reaches 0.
            viewLoading.setVisibility(View.VISIBLE);
            viewLoading
                    .animate()
                    .setDuration(shortAnimTime)
                    .alpha(show ? 1 : 0)
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            viewLoading.setVisibility(show ? View.VISIBLE
                                    : View.GONE);
                        }
                    });
        } else {
            viewLoading.setVisibility(show ? View.VISIBLE : View.GONE);
        }

        showAnimation(show);
    }
	
	private void selectImage() {
        // Clicks are matched by these label texts, so renaming an item means changing the matching
        // comparison below as well.
        final CharSequence[] items = {"Take Photo", "Choose from Library", "Cancel"};

        AlertDialog.Builder builder = new AlertDialog.Builder(ScanBusinessCardActivity.this);
        builder.setTitle("Scan Business Card");
        builder.setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                if (items[item].equals("Take Photo")) {
                	Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        	        // A millisecond timestamp gives each capture its own file in the external
        	        // storage root.
        	        mImageCaptureUri = Uri.fromFile(new File(Environment
        	                .getExternalStorageDirectory(), "tmp_contact_"
        	                + String.valueOf(System.currentTimeMillis()) + ".jpg"));
        	        intent.putExtra(MediaStore.EXTRA_OUTPUT, mImageCaptureUri);
        	        try {
        	            intent.putExtra("return-data", true);
        	            startActivityForResult(intent, PICK_FROM_CAMERA);
        	        } catch (ActivityNotFoundException e) {
        	        	finish();
        	        }
                    
                } else if (items[item].equals("Choose from Library")) {
                	Intent intent = new Intent(Intent.ACTION_PICK,
        	                android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        	        startActivityForResult(intent,
        	                PICK_FROM_GALLERY);
                    
                } else if (items[item].equals("Cancel")) {
                    dialog.dismiss();
                    finish();
                }
            }
        });
        builder.show();
    }

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		if (requestCode == UPLOAD_PHOTO) {
			uploadPhoto();
		}else if (requestCode == PICK_FROM_GALLERY) {
			if(resultCode == RESULT_OK){
				// Turns the picked content Uri into a file path through the MediaStore DATA
				// column, then decodes that file.
				Uri selectedImage = data.getData();
	            String[] filePathColumn = { MediaStore.Images.Media.DATA };

	            // Get the cursor
	            Cursor cursor = getContentResolver().query(selectedImage,
	                    filePathColumn, null, null, null);
	            // Move to first row
	            {
		            cursor.moveToFirst();
		
		            int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
		            String picturePath = cursor.getString(columnIndex);
		            Log.v("path",""+picturePath);
		
		            cursor.close();
	
		            BitmapFactory.Options options = new BitmapFactory.Options();
		            // A sample size of 2 halves each dimension, so a 4000x3000 image decodes as
		            // 2000x1500, a quarter of the pixels.
		            options.inSampleSize = 2;
		            
		            // The bitmap is handed over through this static field, and uploadPhoto reads
		            // it from there.
		            CommonUtilities.transferDat = BitmapFactory.decodeFile(picturePath, options);

		            uploadPhoto();
	            }
			}
			else
			{
				finish();
			}
		} else if (requestCode == PICK_FROM_CAMERA) {
			if(resultCode == RESULT_OK) {
				BitmapFactory.Options options = new BitmapFactory.Options();
	            options.inSampleSize = 2;
	            // The camera wrote the photo to the file set as EXTRA_OUTPUT, so it is decoded
	            // from that path.
	            CommonUtilities.transferDat = BitmapFactory.decodeFile(mImageCaptureUri.getPath(), options);

	            uploadPhoto();
			}
			else{
				finish();
			}
		} else {
			finish();
		}
	}

	private void uploadPhoto() {
		// The field is null when decoding failed; in that case the else branch closes the
		// activity.
		if(CommonUtilities.transferDat != null){
			uploadBitmap = CommonUtilities.transferDat;
			
			// Clearing the static field stops a later call from reusing this bitmap.
			CommonUtilities.transferDat = null;
			imgPreview.setImageBitmap(uploadBitmap);
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			// Re-encodes as JPEG at quality 90. These bytes are both written to the file below and
			// Base64-encoded.
			uploadBitmap.compress(Bitmap.CompressFormat.JPEG, 90, stream);
			byte[] byteArray = stream.toByteArray();
			
			String fileName = String.format("%d.jpg", System.currentTimeMillis());
			File f = new File(Environment.getExternalStorageDirectory(), fileName);
			
            // Write failures are only logged, and the upload is still started with this path.
            try {
                FileOutputStream outStream = new FileOutputStream(f);
                try {
                    outStream.write(byteArray);
                } finally {
                    outStream.close();
                }
                Log.d("Log", "onPictureTaken - wrote bytes: " + byteArray.length);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

			String encodedString = Base64.encodeToString(byteArray, Base64.DEFAULT);
			
			// A null encoding ends the flow with a toast; otherwise the upload starts only if a
			// network is available.
			if (encodedString == null) {
				Toast.makeText(getApplicationContext(), "Unable to fetch the photo selected", Toast.LENGTH_LONG).show();
				finish();
			}
			else{
				if (!CommonUtilities.isNetworkAvailable(getApplicationContext())) {
		            CommonUtilities.showToast(getResources().getString(R.string.error_no_internet), getApplicationContext());
		            
		            this.finish();
		        }else{
		        	// The overlay is shown before the task starts; onPostExecute or onCancelled
		        	// hides it again.
		        	showProgress(true);
		        	photoTask = new UploadPhotoTask();
		        	photoTask.execute(f.getAbsolutePath());
		        }
			}
			
			
		}else{
			finish();
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		boolean retVal = true;

		switch (item.getItemId()) {
			// The up/home icon closes this screen.
			case android.R.id.home:
				finish();
				
			default:
				retVal = super.onOptionsItemSelected(item);
		}
		
		return retVal;
	}

	@SuppressLint("InflateParams")
	private void setUpActionBar() {
	    // Centres the custom title within the action bar.
	    ActionBar.LayoutParams layout = new ActionBar.LayoutParams(
	            WindowManager.LayoutParams.WRAP_CONTENT,
	            WindowManager.LayoutParams.WRAP_CONTENT, Gravity.CENTER);

	    getActionBar().setDisplayShowTitleEnabled(false);
	    getActionBar().setDisplayUseLogoEnabled(true);
	    getActionBar().setDisplayHomeAsUpEnabled(true);
	    getActionBar().setDisplayShowCustomEnabled(true);

	    View mCustomView = getLayoutInflater().inflate( R.layout.layout_action_bar_title, null);
	    titleTextView = (TextView) mCustomView.findViewById(R.id.lblActionBarTitle);
	    titleTextView.setText("Scan Card");
	    
	    // The title TextView itself becomes the custom view, not the inflated root layout.
	    getActionBar().setCustomView(titleTextView, layout);

	    ApplyFont();
	}
	
	public void ApplyFont()
	{
	    // Loads the app font from assets for the action bar title.
	    Typeface Univia_font = CommonUtilities.GetFont(this.getAssets(),CommonUtilities.font_name);
	    titleTextView.setTypeface(Univia_font); 
	}
	
	/**
	 * Uploads the saved image file at the given path. The Boolean result is always false, so
	 * onPostExecute decides only from lstEmail.
	 */
	public class UploadPhotoTask extends AsyncTask<String, Void, Boolean> {
		String response;
	    
	    @Override
	    protected Boolean doInBackground(final String... para) {
	    	ServerAccess sa = new ServerAccess();
			// A blocking server call, which is why it runs in doInBackground rather than on the UI
			// thread.
			response = sa.UploadScanFile(para[0]);
			
			lstEmail="";
			
			// Collect the card's e-mail addresses as a comma-separated list
			if(response.startsWith("BEGIN:VCARD")){
				// Only the first card in the reply is read.
				VCard vcard = Ezvcard.parse(response).first();
				List<Email> emails = vcard.getEmails();

				for (Email email : emails) {
					if(lstEmail.length() > 0){
						lstEmail += ","+email.getValue().toString();
	    			}
	    			else{
	    				lstEmail = email.getValue().toString();
	    			}
				}
			}
			
	        return false;
	    }
	    
	    @Override
	    protected void onPostExecute(final Boolean success) {
	    	showProgress(false);
	    	
	    	// On both outcomes the activity finishes, so the scan screen never stays open behind
	    	// the result.
	    	if (lstEmail.equals("")) {
	    		Toast.makeText(getApplicationContext(), "No Email Address Found", Toast.LENGTH_LONG).show();
				finish();
			} else {
				// The search screen gets empty name, email, company, country and search-type
				// values; the scanned addresses travel in ScanEmail, marked by the
				// SCAN_BUSINESS_CARD flag.
				Intent i = new Intent(ScanBusinessCardActivity.this,SearchConnectionsActivity.class);
				i.putExtra("name", "");
				i.putExtra("email", "");
				i.putExtra("company", "");
				i.putExtra("country", "");
				i.putExtra("searchType", "");
				i.putExtra("flag", CommonUtilities.SCAN_BUSINESS_CARD);
				i.putExtra("ScanEmail", lstEmail);
				startActivity(i);
				finish();
			}
	    }
	    
	    @Override
	    protected void onCancelled() {
	    	// Hides the overlay and stops the pulse loop if the task is cancelled.
	    	showProgress(false);
	    }
	}

	/**
	 * These lifecycle overrides only defer to the superclass.
	 */
	@Override
    public void onResume() {
        super.onResume();
    }
	
	@Override
    public void onPause() {
        super.onPause();
    }

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
}
