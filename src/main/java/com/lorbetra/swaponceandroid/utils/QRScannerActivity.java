/*
 * Shows a full-screen ZBar camera scanner and returns the scanned text to the caller. A successful
 * scan returns RESULT_OK with the contents in the "QRRESULT" extra. Leaving by back or the
 * action-bar home returns RESULT_CANCELED. The camera starts in onResume and stops in onPause, and
 * the action bar shows a centred custom title.
 */
package com.lorbetra.swaponceandroid.utils;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MenuItem;
import android.widget.TextView;

import com.lorbetra.swaponceandroid.R;

import me.dm7.barcodescanner.zbar.Result;
import me.dm7.barcodescanner.zbar.ZBarScannerView;

public class QRScannerActivity extends Activity implements ZBarScannerView.ResultHandler {
	private ZBarScannerView mScannerView;
	TextView titleTextView;

	@Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        mScannerView = new ZBarScannerView(this);
        setContentView(mScannerView);

        // setUpActionBar turns home-as-up on, and the next line turns it off again, so only this
        // back-arrow logo shows while home stays clickable.
        getActionBar().setLogo(R.drawable.arrow_black_back);
		setUpActionBar();
		getActionBar().setDisplayHomeAsUpEnabled(false);
		getActionBar().setHomeButtonEnabled(true);
    }
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()){
	        case android.R.id.home:
	        	Intent resultIntent = new Intent();
	    	    setResult(RESULT_CANCELED, resultIntent);
	    	    finish();
	    	    // finish does not pause the activity at once, so the camera is stopped here as
	    	    // well as in onPause.
	    	    mScannerView.stopCamera();
	            return super.onOptionsItemSelected(item);
	        default:
	        	return super.onOptionsItemSelected(item);
        }
    }

	@SuppressWarnings("deprecation")
	private void setUpActionBar() {
		// These layout params centre the custom title view in the action bar.
		final ActionBar.LayoutParams params = new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
		
		getActionBar().setDisplayShowTitleEnabled(false);
		getActionBar().setDisplayUseLogoEnabled(true);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setDisplayShowCustomEnabled(true);
		// The title layout is inflated without a parent, and only its TextView is kept as the
		// custom view.
		titleTextView = (TextView)getLayoutInflater().inflate(R.layout.layout_action_bar_title, null).findViewById(R.id.lblActionBarTitle);
		titleTextView.setText("Scan QR Code");
		getActionBar().setCustomView(titleTextView, params);
		ApplyFont();
	}

	public void ApplyFont(){
		titleTextView.setTypeface(CommonUtilities.GetFont(getAssets(), CommonUtilities.font_name));
	}
    @Override
    public void onResume() {
        super.onResume();
        // The handler is registered before startCamera on every resume, so results reach this
        // activity.
        mScannerView.setResultHandler(this);
        mScannerView.startCamera();
 }

    @Override
    public void onPause() {
        super.onPause();
        mScannerView.stopCamera();          // Stop camera on pause
    }

    @Override
    public void onBackPressed() {
    	Intent resultIntent = new Intent();
	    setResult(RESULT_CANCELED, resultIntent);
	    finish();
	    mScannerView.stopCamera();
    }
    @Override
    public void handleResult(Result rawResult) {
    		  Intent resultIntent = new Intent();
    		  resultIntent.putExtra("QRRESULT", rawResult.getContents());
    		  setResult(RESULT_OK, resultIntent);
    		  finish();
  }
}
