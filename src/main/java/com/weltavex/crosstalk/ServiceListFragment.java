/*
 * Lists ServiceEntry items in a one-line-per-item ArrayAdapter, which shows each entry's toString
 * (the device name). A tapped entry goes to the host activity's connectToService.
 */
package com.weltavex.crosstalk;

import android.app.ListFragment;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;

public class ServiceListFragment extends ListFragment {

	public interface ServiceSelectListener {
		void connectToService(ServiceEntry entry);
	}

	/**
	 * Starts with an empty list; entries are added through the adapter.
	 */
	public static class ServiceListAdapter extends ArrayAdapter<ServiceEntry> {
		public ServiceListAdapter(Context context) {
			super(context, android.R.layout.simple_list_item_1, new ArrayList<ServiceEntry>());
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setListAdapter(new ServiceListAdapter(getActivity()));
	}

	/**
	 * The host activity must implement ServiceSelectListener, or the cast throws
	 * ClassCastException.
	 */
	@Override
	public void onListItemClick(ListView list, View view, int position, long id) {
		((ServiceSelectListener) getActivity()).connectToService((ServiceEntry) list.getItemAtPosition(position));
	}
}
