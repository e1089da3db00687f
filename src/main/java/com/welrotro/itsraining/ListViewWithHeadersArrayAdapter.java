/*
 * Adapter that lets each row object report its own view type and build its own view, so headers
 * and forecast rows share one list.
 */
package com.welrotro.itsraining;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.util.List;

public class ListViewWithHeadersArrayAdapter extends ArrayAdapter<ListViewItem> {

	private LayoutInflater _inflater;

	/**
	 * Ordinals serve as the view type numbers; adding a constant raises getViewTypeCount.
	 */
	public static enum RowType {
		LIST_ITEM,
		HEADER_ITEM,
		LIST_DAILY_ITEM,
		DRAWER_LIST_ITEM,
		DRAWER_TOP_HEADER
	}

	public ListViewWithHeadersArrayAdapter(Context context, List<ListViewItem> listItems) {
		super(context, 0, listItems);
		_inflater = LayoutInflater.from(context);
	}

	@Override
	public boolean isEnabled(int position) {
		// Every row, headers included, is reported as clickable.
		return true;
	}

	@Override
	public int getItemViewType(int position) {
		return getItem(position).getViewType();
	}

	@Override
	public int getViewTypeCount() {
		// Five constants give five types, and each item's ordinal falls in 0 to 4, as ListView
		// requires.
		return RowType.values().length;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return getItem(position).getView(_inflater, convertView);
	}   
}
