/*
 * Binds one ForecastItem to a daily forecast row. The row shows the weekday and day number, an
 * icon chosen by name, and the current, minimum and maximum temperatures in the unit picked in the
 * default preferences. It also shows rain in millimetres, and getViewType reports the daily-item
 * row kind to the list adapter.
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

public class DailyForecastListItemView implements ListViewItem {

    private Context _context;
    private final ForecastItem _forecastItem;

    public DailyForecastListItemView(Context context, ForecastItem forecastItem) {
        _context = context;
        _forecastItem = forecastItem;
    }

    @Override
    public View getView(LayoutInflater layoutInflater, View convertView) {
        View view;
        // A recycled row is reused and every field is overwritten below, so no value from a
        // previous item survives.
        if (convertView == null) {
            view = layoutInflater.inflate(R.layout.row_daily_forecast, null);
        } else {
            view = convertView;
        }

        TextView dayTextView = (TextView) view.findViewById(R.id.forecast_item_day);
        ImageView iconImageView = (ImageView) view.findViewById(R.id.forecast_item_icon);
        TextView temperatureTextView = (TextView) view.findViewById(R.id.forecast_item_temperature);
        TextView minTemperatureTextView = (TextView) view.findViewById(R.id.forecast_item_min_temperature);
        TextView maxTemperatureTextView = (TextView) view.findViewById(R.id.forecast_item_max_temperature);
        TextView rainTextView = (TextView) view.findViewById(R.id.forecast_item_rain);

        // Formats with the default locale, giving an abbreviated weekday name followed by the day
        // of the month.
        SimpleDateFormat dayOfWeek = new SimpleDateFormat("E d");
        // Item time is a long in seconds, so multiplying by 1000 cannot overflow. Example:
        // 1400000000 becomes 1400000000000 ms.
        dayTextView.setText(dayOfWeek.format(new Date(_forecastItem.getTime()*1000)));
        // The icon is found by building the drawable name "icon" plus the item's icon value and
        // looking it up at runtime, so each icon code needs a drawable of that name.
        iconImageView.setImageResource(_context.getResources().getIdentifier("icon" + _forecastItem.getIcon(), "drawable", _context.getPackageName()));

        SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(_context);
        // The unit preference is stored as a string: "0" means Celsius and any other number
        // selects Fahrenheit.
        int temperature_unit = Integer.parseInt(mPrefs.getString("temperature_unit_list", "0"));

        // Math.rint rounds halves to even, so 20.5 shows as 20 and 21.5 as 22.
        if (temperature_unit == 0) {
            // If temperature in ºC
            temperatureTextView.setText((int)Math.rint(_forecastItem.getTemperature()) + "\u00BA" + "C");
            minTemperatureTextView.setText((int)Math.rint(_forecastItem.getMinTemperature()) + "\u00BA" + "C");
            maxTemperatureTextView.setText((int)Math.rint(_forecastItem.getMaxTemperature()) + "\u00BA" + "C");
        } else {
            // If temperature in ºF
            temperatureTextView.setText((int)Math.rint(32 + 9 * _forecastItem.getTemperature() / 5) + "\u00BA" + "F");
            // Each Fahrenheit value uses F = 32 + 9C/5 before rounding; for example, 21.4 gives 32
            // + 38.52 = 70.52, shown as 71ºF.
            minTemperatureTextView.setText((int)Math.rint(32 + 9 * _forecastItem.getMinTemperature() / 5) + "\u00BA" + "F");
            maxTemperatureTextView.setText((int)Math.rint(32 + 9 * _forecastItem.getMaxTemperature() / 5) + "\u00BA" + "F");
        }

        DecimalFormat df = new DecimalFormat("#.#");
        df.setRoundingMode(RoundingMode.HALF_UP);
        // Shows at most one decimal, rounding half up: 2.25 becomes "2.3" and 3.0 becomes "3".
        rainTextView.setText(df.format(_forecastItem.getRain()) + " mm");

        return view;
    }

    @Override
    public int getViewType() {
        // The value is the enum position, so reordering RowType changes the type number this row
        // reports.
        return ListViewWithHeadersArrayAdapter.RowType.LIST_DAILY_ITEM.ordinal();
    }
}
