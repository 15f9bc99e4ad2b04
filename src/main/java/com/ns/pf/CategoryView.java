/*
 * A row with a category label and a delete icon that reports both clicks through one listener.
 * Before calling the listener, each inner handler stores the clicked child as this row's tag,
 * which lets the listener tell a label click from a delete click. A label click flips the checked
 * state first, so the listener reads the new value.
 */
package com.ns.pf;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class CategoryView extends LinearLayout {
	
	private boolean checked = false;
	private TextView category = null;
	private ImageView delete = null;
	private OnClickListener listener;

	public CategoryView(Context context) {
		super(context);
		LayoutInflater.from(context).inflate(R.layout.category_item, this);
		category = (TextView) findViewById(R.id.categoryItem);
		category.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				setChecked(!checked);
				if(listener!=null) {
					setTag(view);
					listener.onClick(CategoryView.this);
				}
			}
		});
		
		delete = (ImageView) findViewById(R.id.deleteCategory);
		delete.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				if(listener!=null) {
					setTag(view);
					listener.onClick(CategoryView.this);
				}
			}
		});
	}
	
	public void setCat(String name) {
		category.setText(name);
	}
	
	/**
	 * The icon on the label's left side is the only display of this state.
	 */
	public void setChecked(boolean b) {
		this.checked = b;
		if(b) {
			category.setCompoundDrawablesWithIntrinsicBounds(R.drawable.on, 0,0,0);
		} else {
			category.setCompoundDrawablesWithIntrinsicBounds(R.drawable.off, 0,0,0);
		}
	}
	
	public String getData() {
		return "" + category.getText();
	}
	
	public boolean getChecked() {
		return checked;
	}
	
	public void setListener(OnClickListener l) {
		listener = l;
	}

}
