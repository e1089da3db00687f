/*
 * Inflates a section header row for the forecast list, reusing a recycled view when one is passed,
 * and writes the stored name into its text view.
 */
package com.welrotro.itsraining;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

public class ForecastListViewHeader implements ListViewItem {
	private final String _name;
	
	public ForecastListViewHeader(String name) {
		_name = name;
	}
	
	@Override
	public int getViewType() {
		return ListViewWithHeadersArrayAdapter.RowType.HEADER_ITEM.ordinal();
	}

	@Override
	public View getView(LayoutInflater inflater, View convertView) {
		View view;
		// ListView recycles views by type, so a non-null convertView here came from an earlier
		// header row.
		if (convertView == null) {
			view = inflater.inflate(R.layout.header_forecast, null);
		} else {
			view = convertView;
		}

		TextView text = (TextView) view.findViewById(R.id.header_text);
		text.setText(_name);

		return view;
	}
}
