/*
 * Adapter that lists category names from a sorted map of name to enabled flag and lets each row
 * toggle or delete its entry. getView reuses or creates a CategoryView, binds the key at that
 * position with its checked state and attaches a click listener. The listener tells the two kinds
 * of click apart by the tag the row sets. It writes the new state back into the map or asks before
 * removing the key. The map given to setData is held by reference, so these edits change the
 * caller's map.
 */
package com.ns.pf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.SortedMap;
import java.util.TreeMap;

public class CategoryAdapter extends BaseAdapter {
	private SortedMap<String, Integer> items;
	
	private Context context;

	public CategoryAdapter(Context context) {
		items = new TreeMap<String, Integer>();
		this.context = context;
	}

	public void setData(SortedMap<String, Integer> items) {
		this.items = items;
	}

	public String getItem(int position) {
		// Copies the sorted keys to an array on each call, so positions follow key order; a
		// position past the end throws.
		return "" + items.keySet().toArray()[position];
	}

	public int getCount() {
		return items.size();
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		CategoryView categoryView = null;
		if (convertView != null) {
			categoryView = (CategoryView) convertView;
		} else {
			categoryView = new CategoryView(context);
		}

		categoryView.setListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Object tag = view.getTag();
				String key = ((CategoryView) view).getData();
				if (tag != null) {
					if (tag instanceof TextView) {
						boolean isChecked = ((CategoryView) view).getChecked();
						items.put(key, isChecked ? SearchParameters.CATEGORY_ENABLED
								: SearchParameters.CATEGORY_DISABLED);
					} else if (tag instanceof ImageView) {
						promptToDelete(key);
					}
				}
			}
		});
		String cat = getItem(position);
		categoryView.setCat(cat);
		categoryView.setChecked(items.get(cat)==SearchParameters.CATEGORY_ENABLED);

		return categoryView;
	}

	protected void promptToDelete(final String key) {
		AlertDialog.Builder alert = new AlertDialog.Builder(context);
		alert.setTitle("Please confirm");
		alert.setMessage("Are you sure to delete the category \"" + key + "\"?");
		alert.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// Removing a key shifts the position of every later key, hence the refresh.
				items.remove(key);
				notifyDataSetChanged();
			}
		});
		alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
			}
		});
		alert.show();
	}

}
