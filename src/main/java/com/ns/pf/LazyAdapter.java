/*
 * Adapter that shows PictureResult rows, each with a description and an image that ImageLoader
 * displays from the result's bitmap path. A row is reused when the list passes in an old view.
 * Only newly inflated rows get layout params. These come from two static objects, built from the
 * first new row and sized by PI_WIDTH.
 */
package com.ns.pf;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

public class LazyAdapter extends BaseAdapter {
	
	private static LayoutInflater inflater = null;
	public ImageLoader imageLoader; 
	private static FrameLayout.LayoutParams descLayout;
	private static FrameLayout.LayoutParams picLayout;
    private Activity activity;
    private List<PictureResult> data;
    
    public LazyAdapter(Activity a, List<PictureResult> prs) {
        activity = a;
        data=prs;
        inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        imageLoader = new ImageLoader(activity.getApplicationContext());
        // Each new adapter clears the shared static params, so the next new row builds them again.
        descLayout = null;
        picLayout = null;
    }

    public int getCount() {
        return data.size();
    }

    /**
     * Returns the position itself, not the PictureResult.
     */
    public Object getItem(int position) {
        return position;
    }

    public long getItemId(int position) {
        return position;
    }
    
    public View getView(int position, View convertView, ViewGroup parent) {
        View vi=convertView;
        if(convertView==null)
            vi = inflater.inflate(R.layout.listitem, null);

        TextView text = (TextView)vi.findViewById(R.id.desc);
        ImageView image = (ImageView)vi.findViewById(R.id.pic);
        
        PictureResult pr = data.get(position);
        
        // A reused view still carries the params it was given when inflated.
        if(convertView==null) {
	        if(descLayout == null) {
	        	descLayout = (FrameLayout.LayoutParams) text.getLayoutParams();
	        	descLayout.width = PF.PI_WIDTH;
	            descLayout.gravity = Gravity.LEFT|Gravity.BOTTOM;
	        }
	        
	        if(picLayout == null) {
	        	picLayout = (FrameLayout.LayoutParams) image.getLayoutParams();
	        	picLayout.width = PF.PI_WIDTH;
	        	picLayout.height = PF.PI_WIDTH;
	        }
	        // Every new row gets the same params objects, so a change to one applies to all rows.
	        image.setLayoutParams(picLayout);
	        text.setLayoutParams(descLayout);
        }

        text.setText(pr.getDesc());
        imageLoader.DisplayImage(pr.getBitmapPath(), activity, image);
        return vi;
    }
}
