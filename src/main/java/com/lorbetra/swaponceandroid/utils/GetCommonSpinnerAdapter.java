/*
 * An ArrayAdapter for string arrays that builds both the closed spinner view and its drop-down
 * rows through one method. A layout code given at construction picks one of four row layouts. Each
 * row's lblItemName shows the item in the app font.
 */
package com.lorbetra.swaponceandroid.utils;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.lorbetra.swaponceandroid.R;

public class GetCommonSpinnerAdapter extends ArrayAdapter<String> {

	private Activity activity;
	private String[] data;
	public Context mContext;
	public int res;
	/**
	 * Code 1, 2 or 3 selects an alternative layout, and 0 or any other value falls back to the
	 * default card layout.
	 */
	int alternateLayout = 0;
	LayoutInflater inflater;

	public GetCommonSpinnerAdapter(Activity activitySpinner,
			int textViewResourceId, String[] objects) {
		super(activitySpinner, textViewResourceId, objects);
		activity = activitySpinner;
		data = objects;
		// The application context is kept only to reach the assets used to load the font.
		this.mContext = activitySpinner.getApplicationContext();
		this.alternateLayout = 0;
		inflater = (LayoutInflater) activity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public GetCommonSpinnerAdapter(Activity activitySpinner,
			int textViewResourceId, String[] objects, int altLayout) {
		super(activitySpinner, textViewResourceId, objects);
		activity = activitySpinner;
		data = objects;
		this.mContext = activitySpinner.getApplicationContext();
		this.alternateLayout = altLayout;
		inflater = (LayoutInflater) activity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		return getCustomView(position, convertView, parent);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return getCustomView(position, convertView, parent);
	}

	/**
	 * A fresh row is inflated on every call and convertView is ignored. Every layout chosen here
	 * must contain lblItemName, or the label lookup returns null.
	 */
	public View getCustomView(int position, View convertView, ViewGroup parent) {
		View row;
		if(alternateLayout == 1) {
			row = inflater.inflate(R.layout.layout_card_spinner_item_2, parent, false);
		} else if (alternateLayout == 2) {
			row = inflater.inflate(R.layout.layout_card_spinner_item_map, parent, false);
		} else if (alternateLayout == 3) {
			row = inflater.inflate(R.layout.layout_recommend_spinner_item, parent, false);
		} else  {
			row = inflater.inflate(R.layout.layout_card_spinner_item, parent, false);
		}
		TextView label = (TextView) row.findViewById(R.id.lblItemName);
		label.setTypeface(CommonUtilities.GetFont(mContext.getAssets(), CommonUtilities.font_name));
		// Text comes straight from the array given to the constructor.
		label.setText(data[position]);
		return row;
	}
}
