/*
 * Row contract: a view type index plus a view built from a possibly recycled one.
 */
package com.welrotro.itsraining;

import android.view.LayoutInflater;
import android.view.View;

public interface ListViewItem {
	public int getViewType();
	
	public View getView(LayoutInflater inflater, View convertView);
}
