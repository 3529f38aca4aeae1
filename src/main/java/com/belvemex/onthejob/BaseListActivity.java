/*
 * Looks up and wires the list each time a layout is set. getListView and setListAdapter therefore
 * work only after setContentView(int) has run; before that the field is null.
 */
package com.belvemex.onthejob;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * BaseActivity for screens built around one list: the layout holds a ListView with id
 * android.R.id.list, and optionally an android.R.id.empty view that shows while the list is
 * empty, as with a ListActivity. A row click calls onListItemClick unless the subclass sets its
 * own item click listener on the list.
 */
public class BaseListActivity extends BaseActivity {
	private ListView listView;

	@Override
	public void setContentView(int layoutResId) {
		super.setContentView(layoutResId);
		// The layout must contain android.R.id.list, otherwise listView is null and the calls
		// below fail.
		listView = (ListView) findViewById(android.R.id.list);
		View emptyView = findViewById(android.R.id.empty);
		if (emptyView != null) {
			listView.setEmptyView(emptyView);
		}
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The cast holds because this listener is attached only to listView.
				onListItemClick((ListView) parent, view, position, id);
			}
		});
	}

	protected ListView getListView() {
		return listView;
	}

	protected void setListAdapter(ListAdapter adapter) {
		listView.setAdapter(adapter);
	}

	/**
	 * Empty by default, so subclasses that ignore clicks need not override it.
	 */
	protected void onListItemClick(ListView l, View v, int position, long id) {
	}
}
