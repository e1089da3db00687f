/*
 * Supplies city suggestions for an autocomplete text field. The Filter runs a database name lookup
 * capped at MAX_RESULTS rows and swaps the result into _resultList. getCount, getItem, getItemId
 * and getView all read that list. Each row shows the city name above its country, using a two-line
 * platform layout.
 */
package com.welrotro.itsraining;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class AutoCompleteCityAdapter extends BaseAdapter implements Filterable {
    private static final int MAX_RESULTS = 10;
    private Context _context;
    private List<City> _resultList = new ArrayList<City>();
    private LayoutInflater _inflater;

    public AutoCompleteCityAdapter(Context context) {
        _context = context;
    }

    /**
     * Opens a fresh database adapter for each query and closes it before returning, so no
     * connection outlives a single filtering pass; fetchCitiesByName decides how names match and
     * how rows are ordered.
     */
    private List<City> findCities(Context context, String cityName) {
        // Use database to populate list of results
        CitiesDBAdapter citiesDB = new CitiesDBAdapter(_context);
        citiesDB.open();
        ArrayList<City> cities = citiesDB.fetchCitiesByName(cityName, MAX_RESULTS);
        citiesDB.close();

        return cities;
    }

    @Override
    public int getCount() {
        return _resultList.size();
    }

    @Override
    public Object getItem(int position) {
        return _resultList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Returns the City record's own id rather than the row position.
        return _resultList.get(position).getId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // A recycled row is reused as it is and only a missing row is inflated; both texts are
        // rewritten below either way, so a reused row never keeps the previous city's name or
        // country.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) _context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(android.R.layout.simple_list_item_2, parent, false);
        }

        City data = _resultList.get(position);

        TextView cityTextView = (TextView) convertView.findViewById(android.R.id.text1);
        TextView countryTextView = (TextView) convertView.findViewById(android.R.id.text2);

        cityTextView.setText(data.getName());
        countryTextView.setText(data.getCountry());

        return convertView;
    }

    @Override
    public Filter getFilter() {
        Filter filter = new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults filterResults = new FilterResults();
                if (constraint != null) {
                    // Retrieve suggestions; this runs on a worker thread, so the list the rows
                    // read is replaced only in publishResults.
                    List<City> cities = findCities(_context, constraint.toString());

                    // Assign the data to the FilterResults
                    filterResults.values = cities;
                    filterResults.count = cities.size();
                }
                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // A null values field means no lookup was made, because the constraint was null,
                // so the previous list is kept rather than cleared.
                if (results != null && results.values != null) {
                    _resultList = (List<City>) results.values;
                }
                // Example: a query matching 3 cities gives count 3 and a refresh. A null
                // constraint leaves count at 0, so the dropdown is invalidated even though the old
                // list is still held.
                if (results != null && results.count > 0) {
                    notifyDataSetChanged();
                }
                else {
                    notifyDataSetInvalidated();
                }
            }};
        return filter;
    }
}
