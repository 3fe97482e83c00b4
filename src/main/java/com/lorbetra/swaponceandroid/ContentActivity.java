/*
 * Shows one page in a ContentFragment, taking the page title and key from the launching intent's
 * "PageTitle" and "PageKeyName" extras. onCreate reads both extras before setUpActionBar, because
 * the custom action bar title is filled from pageTitle. It then puts the fragment into
 * R.id.content_frame. The home button closes the activity.
 */
package com.lorbetra.swaponceandroid;

import android.app.ActionBar;
import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.lorbetra.swaponceandroid.fragment.ContentFragment;
import com.lorbetra.swaponceandroid.utils.CommonUtilities;

public class ContentActivity extends Activity {
	String pageTitle,pageKeyName;
	TextView titleTextView;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_content);		
		
		getActionBar().setLogo(R.drawable.arrow_black_back);
		pageTitle = getIntent().getStringExtra("PageTitle");
		pageKeyName =  getIntent().getStringExtra("PageKeyName");
		setUpActionBar();
		
		// replace removes any fragment already in the frame, so only this ContentFragment shows
		// there.
		getFragmentManager().beginTransaction().replace(R.id.content_frame, new ContentFragment(pageKeyName)).commit();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
	        case android.R.id.home:
	            // finish closes this screen and returns the user to whatever activity launched it.
	            finish();
	            return super.onOptionsItemSelected(item);
	        default:
	            return super.onOptionsItemSelected(item);
	    }
	}
	
	private void setUpActionBar() {
		
		ActionBar.LayoutParams params = new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER);
		getActionBar().setDisplayShowTitleEnabled(false);
		getActionBar().setDisplayUseLogoEnabled(true);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setDisplayShowCustomEnabled(true);
		View cView = getLayoutInflater().inflate(R.layout.layout_action_bar_title, null);
		titleTextView = (TextView) cView.findViewById(R.id.lblActionBarTitle);
		// Only the TextView from the inflated layout becomes the custom view, centred by params.
		getActionBar().setCustomView(titleTextView, params);

		titleTextView.setText(pageTitle);
		((TextView) findViewById(R.id.lblActionBarTitle)).setTypeface(
				CommonUtilities.GetFont(getAssets(), CommonUtilities.font_name));

	}

}
