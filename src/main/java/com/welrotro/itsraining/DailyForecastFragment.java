/*
 * Shows the stored daily forecast as a list, or a message when there is none. onCreateView
 * inflates the layout, and onActivityCreated looks up the views, loads an ad, wires the settings
 * button and does the first load. onResume reloads, so changes made in settings appear on return.
 * updateForecastData reads the saved forecast and either fills the list with one row per item or
 * falls back to enableAppropriateMessage, which picks the no-location or no-data message from the
 * saved coordinates. showMessage and showProgress toggle the same set of views, so whichever is
 * called last decides what is visible.
 */
package com.welrotro.itsraining;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class DailyForecastFragment extends Fragment {

    /**
     * Codes accepted by showMessage; any other value hides the content and the button but leaves
     * the message text unchanged.
     */
    public static final int NO_LOCATION_MESSAGE = 0;
    public static final int NO_DATA_MESSAGE = 1;

    private View _fetchingStatusView;
    private TextView _noDataTextView;
    private TextView _updateDateTextView;
    private TextView _locationTextView;
    private Button _settingsButton;
    private LinearLayout _noDataLayout;
    private ListView _forecastListView;
    private List<ListViewItem> _forecastItems = new ArrayList<ListViewItem>();
    private ListViewWithHeadersArrayAdapter _forecastListItemAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_daily_forecast, container, false);
    }

    public void enableAppropriateMessage() {
        // Returns silently when the fragment is not attached, since the preferences are reached
        // through the activity.
        if (getActivity() != null) {
            SharedPreferences settings = getActivity().getSharedPreferences("LOCATION_PREFERENCES", Context.MODE_PRIVATE);
            // 200 is used as the default because real coordinates lie within ±180, so a missing
            // key reads as no location saved. Example: stored 51.5 and -0.1 give the no-data
            // message, while no stored values give 200 > 180 and the no-location message.
            double lat = settings.getFloat("latitude", 200.0f);
            double lon = settings.getFloat("longitude", 200.0f);
            Log.d("DBG", "latitude: " +lat);
            Log.d("DBG", "longitude: " +lon);

            if (lat > 180.0 || lon > 180.0) {
                showMessage(NO_LOCATION_MESSAGE);
            } else {
                showMessage(NO_DATA_MESSAGE);
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Views are looked up through the activity, which only works once the layout from
        // onCreateView is attached, so these lookups must not move earlier than onActivityCreated.
        _forecastListView = (ListView) getActivity().findViewById(R.id.forecast_list);
        _fetchingStatusView = getActivity().findViewById(R.id.fetching_status);
        _noDataTextView = (TextView) getActivity().findViewById(R.id.no_forecast_data_text);
        _updateDateTextView = (TextView) getActivity().findViewById(R.id.last_update_date);
        _locationTextView = (TextView) getActivity().findViewById(R.id.current_location);
        _settingsButton = (Button) getActivity().findViewById(R.id.settings_button);
        _noDataLayout = (LinearLayout) getActivity().findViewById(R.id.no_forecast_data);

        AdView mAdView = (AdView) getActivity().findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder()
                .addTestDevice("")
                .build();
        // The ad view is made visible as soon as the request is issued, not when loading
        // completes.
        mAdView.loadAd(adRequest);
        mAdView.setVisibility(View.VISIBLE);

        // Make settings button text to display in uppercase
        _settingsButton.setText(_settingsButton.getText().toString().toUpperCase());

        _settingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), SettingsActivity.class);
                startActivity(intent);
            }
        });

        // On a first start this load is followed by another in onResume, since onResume always
        // comes after onActivityCreated.
        updateForecastData();
    }

    @Override
    public void onResume() {
        super.onResume();
        updateForecastData();
    }

    /**
     * Hides the spinner, list and button first so that only the message layout remains. It then
     * shows the button again only in the no-location case, where it opens SettingsActivity.
     */
    public void showMessage(int message) {
        _locationTextView.setText("");
        _fetchingStatusView.setVisibility(View.GONE);
        _forecastListView.setVisibility(View.GONE);
        _settingsButton.setVisibility(View.GONE);
        _noDataLayout.setVisibility(View.VISIBLE);

        switch (message) {
            case NO_LOCATION_MESSAGE:
                _noDataTextView.setText(getString(R.string.no_location_data));
                _settingsButton.setVisibility(View.VISIBLE);
                break;
            case NO_DATA_MESSAGE:
                _noDataTextView.setText(getString(R.string.no_forecast_data));
                _settingsButton.setVisibility(View.GONE);
                break;
        }
    }

    /**
     * Passing false only hides the spinner and brings back neither the list nor the message, so
     * the caller must follow with updateForecastData or showMessage.
     */
    public void showProgress(boolean status) {
        if (status) {
            _fetchingStatusView.setVisibility(View.VISIBLE);
            _noDataLayout.setVisibility(View.GONE);
            _settingsButton.setVisibility(View.GONE);
            _forecastListView.setVisibility(View.GONE);
        } else {
            _fetchingStatusView.setVisibility(View.GONE);
        }
    }

    public void updateForecastData() {
        ForecastDataAdapter fda = new ForecastDataAdapter(getActivity());
        Forecast forecast = fda.loadDailyForecastData();

        // The backing list is cleared and rebuilt on each call, and a new adapter is created over
        // it, so rows never pile up across reloads.
        _forecastItems.clear();

        if (forecast != null) {

            ArrayList<ForecastItem> forecastItems = forecast.getForecastItems();

            if (forecastItems != null && forecastItems.size() > 0) {
                for (int j = 0; j < forecastItems.size(); j++)
                    _forecastItems.add(new DailyForecastListItemView(getActivity(), forecastItems.get(j)));

                // Setup adapter
                _forecastListItemAdapter = new ListViewWithHeadersArrayAdapter(getActivity(), _forecastItems);
                _forecastListView.setAdapter(_forecastListItemAdapter);

                SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
                Calendar updateDate = Calendar.getInstance();
                // The forecast date is taken as milliseconds and printed in the device time zone,
                // as the updated label followed by day/month/year and hours:minutes:seconds.
                updateDate.setTimeInMillis(forecast.getDate());
                _updateDateTextView.setText(getString(R.string.updated) + " " + dateFormat.format(updateDate.getTime()));

                // A city is shown only together with a country. City and country give "City,
                // Country", a country alone gives just the country, and a city without a country
                // shows nothing.
                if (forecast.getCountry() != null && !forecast.getCountry().equals("")) {
                    if (forecast.getCity() != null && !forecast.getCity().equals(""))
                        _locationTextView.setText(forecast.getCity() + ", " + forecast.getCountry());
                    else
                        _locationTextView.setText(forecast.getCountry());
                } else {
                    _locationTextView.setText("");
                }

                _fetchingStatusView.setVisibility(View.GONE);
                _forecastListView.setVisibility(View.VISIBLE);
                _noDataLayout.setVisibility(View.GONE);
                // Returning here skips the fallback message; reaching the end means either no
                // forecast or an empty item list.
                return;
            }
        }
        enableAppropriateMessage();
    }
}
