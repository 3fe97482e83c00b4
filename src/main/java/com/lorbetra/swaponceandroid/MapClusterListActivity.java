/*
 * Lists the items of the shared CommonUtilities.cluster by name. When the user taps a row, the
 * activity returns that item's index to the caller as the "MESSAGE" result extra and closes. The
 * action bar shows a custom title with the item count. CommonUtilities.cluster must be set before
 * this activity starts, because onCreate reads it at once.
 */
package com.lorbetra.swaponceandroid;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.lorbetra.swaponceandroid.utils.CommonUtilities;
import com.lorbetra.swaponceandroid.views.MyItem;

public class MapClusterListActivity extends Activity {
	ListView lstData;
	String[] connection;
	Object[] cluster;
	SearchConnectionsActivity.MyListAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_map_cluster_list);
		getActionBar().setLogo(R.drawable.arrow_black_back);
		lstData = (ListView) findViewById(R.id.lstConnection);
		// The cluster items are copied into an array once. Rows and click positions refer to this
		// array, not to the live cluster.
		cluster = CommonUtilities.cluster.getItems().toArray();
		// Runs after cluster is assigned because the title uses its length.
		setUpActionBar();
		setListView();
	}

	public void setListView() {
		connection = new String[cluster.length];
		for (int i = 0; i < cluster.length; i++) {
			// connection[i] comes from cluster[i], so a list row's position is also the array
			// index used in the click handler.
			connection[i] = ((MyItem) cluster[i]).getName();
		}
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_list_item_1, connection);

		lstData.setAdapter(adapter);
		lstData.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				Intent intent_R = new Intent();
				// Returns the item's own getIndex value, not the row position. setResult must come
				// before finish for the caller to receive it.
				intent_R.putExtra("MESSAGE",
						((MyItem) cluster[position]).getIndex());
				MapClusterListActivity.this.setResult(RESULT_OK, intent_R);
				finish();
			}
		});
	}

	public void ApplyFont() {
		TextView lbl = (TextView) findViewById(R.id.lblActionBarTitle);
		lbl.setTypeface(CommonUtilities.GetFont(getAssets(),
				CommonUtilities.font_name));
	}
	private void setUpActionBar() {
		ActionBar.LayoutParams params = new ActionBar.LayoutParams(
				ActionBar.LayoutParams.WRAP_CONTENT,
				ActionBar.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
		getActionBar().setDisplayShowTitleEnabled(false);
		getActionBar().setDisplayUseLogoEnabled(true);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setDisplayShowCustomEnabled(true);
		View v = getLayoutInflater().inflate(R.layout.layout_action_bar_title, null);
		TextView lbl = (TextView) v.findViewById(R.id.lblActionBarTitle);
		// For example, a cluster of 3 items gives the title "3 Connection".
		lbl.setText(cluster.length + " Connection");
		// The label itself, not the inflated layout v, becomes the action bar's custom view,
		// centred by params.
		getActionBar().setCustomView(lbl, params);
		ApplyFont();
	}
}
