/*
 * Builds one forecast row: it reads the temperature unit preference, inflates or reuses the row
 * layout, then fills in the hour, weather icon, temperature and rainfall from the wrapped
 * ForecastItem. The context is kept so each getView call can read preferences and resolve the
 * drawable when the row is bound.
 */
package com.welrotro.itsraining;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ForecastListViewItem implements ListViewItem {
	private Context _context;
	private final ForecastItem _forecastItem;
	
	public ForecastListViewItem(Context context, ForecastItem forecastItem) {
		_context = context;
		_forecastItem = forecastItem;
	}
	
	@Override
	public int getViewType() {
		return ListViewWithHeadersArrayAdapter.RowType.LIST_ITEM.ordinal();
	}

	@Override
	public View getView(LayoutInflater layoutInflater, View convertView) {
 
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(_context);
		// The preference is stored as a string; "0" selects Celsius and any other number selects
		// Fahrenheit.
		int units = Integer.parseInt(prefs.getString("temperature_unit_list", "0"));
		
		View view;
		if (convertView == null) {
			view = layoutInflater.inflate(R.layout.row_forecast, null);
		} else {
			view = convertView;
		}

		TextView hourTextView = (TextView) view.findViewById(R.id.forecast_item_hour);
		ImageView iconImageView = (ImageView) view.findViewById(R.id.forecast_item_icon);
		TextView temperatureTextView = (TextView) view.findViewById(R.id.forecast_item_temperature);
		TextView rainTextView = (TextView) view.findViewById(R.id.forecast_item_rain);

		SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
		// getTime() is multiplied by 1000 because Date takes milliseconds, so the item time is
		// treated as epoch seconds.
		hourTextView.setText(sdf.format(new Date(_forecastItem.getTime() * 1000L)));
		
		// The drawable is looked up by name, "icon" followed by the item's icon value;
		// getIdentifier returns 0 when no such drawable exists.
		iconImageView.setImageResource(_context.getResources().getIdentifier("icon" + _forecastItem.getIcon(), "drawable", _context.getPackageName()));
		
		// Both units are rounded with rint; for Fahrenheit, 20.4 becomes 32 + 9 * 20.4 / 5 =
		// 68.72, shown as 69ºF.
		if (units == 0)
			temperatureTextView.setText((int) Math.rint(_forecastItem.getTemperature()) + "\u00baC");
		else 
			temperatureTextView.setText((int) Math.rint((32 + 9 * _forecastItem.getTemperature()/5)) + "\u00baF");
		
		// Rain is shown with one decimal, rounding half up: 1.25 becomes "1.3" and 2.0 becomes
		// "2".
		DecimalFormat df = new DecimalFormat("#.#");
		df.setRoundingMode(RoundingMode.HALF_UP);
		rainTextView.setText(df.format(_forecastItem.getRain()) + " mm");

		return view;
	}
}
