/*
 * Edits a private copy of the saved category map and publishes it only when the screen pauses.
 * onCreate copies the map from getRawCategory, and row toggles and the add dialog change that
 * copy. onPause hands a further copy to setCategory. Because the write sits in onPause, every way
 * of leaving, including another activity opening on top, publishes the edits, and nothing is
 * written while the screen is up.
 */
package com.ns.pf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Lets the user toggle, add and delete search categories; leaving the screen hands them to
 * SearchParameters.
 */
public class CategoryActivity extends Activity {

	/**
	 * A copy of the live map: setCategory tells its listeners only when the enabled set differs
	 * from the one it holds.
	 */
	private SortedMap<String, Integer> categories;

	private CategoryAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.category_list);
		// Copied so that edits stay local until onPause; the adapter and the dialog both work on
		// this same map.
		categories = new TreeMap<String, Integer>(PF.getSP().getRawCategory());
		adapter = new CategoryAdapter(this);
		adapter.setData(categories);
		((ListView) findViewById(R.id.category_list)).setAdapter(adapter);
		findViewById(R.id.addCategory).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				promptToAdd();
			}
		});
	}

	/**
	 * The new category is switched on; an empty name adds nothing.
	 */
	protected void promptToAdd() {
		final EditText input = new EditText(this);
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle("Add category");
		alert.setView(input);
		alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// Trimmed, so a name made only of spaces is refused like an empty one; a name that
				// already exists is overwritten and switched back on.
				String name = input.getText().toString().trim();
				if (name.length() > 0) {
					categories.put(name, SearchParameters.CATEGORY_ENABLED);
					adapter.notifyDataSetChanged();
				}
			}
		});
		alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
			}
		});
		alert.show();
	}

	@Override
	protected void onPause() {
		super.onPause();
		try {
			// A fresh copy is passed, so edits made after this pause can't reach the map
			// setCategory received; a failure is only printed, and the screen still pauses.
			PF.getSP().setCategory(new TreeMap<String, Integer>(categories));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
