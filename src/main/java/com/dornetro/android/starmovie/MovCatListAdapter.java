/*
 * Provides the category tab images for a Gallery, built once in the constructor, one per category.
 * Each tab starts as a grey placeholder, receives the list's "img" URL through HttpImageLoader,
 * and is drawn in grayscale with the styled gallery background. getView returns the prebuilt view,
 * and getItem returns just the position.
 */
package com.dornetro.android.starmovie;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.ColorFilter;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import java.util.HashMap;
import java.util.List;

public class MovCatListAdapter extends BaseAdapter
{
	private int mItemBackground;
	private List<HashMap<String, String>> mCatList = null;
    private final ColorFilter colorFilter;
    private ImageView[] images;
	
	public MovCatListAdapter(Context c, List<HashMap<String, String>> catList)
	{
		mCatList = catList;
    	TypedArray attr = c.obtainStyledAttributes(R.styleable.catgallery);
    	// Reads the first attribute of the catgallery styleable, defaulting to 0 when it is
    	// absent.
    	mItemBackground = attr.getResourceId(0, 0);
    	attr.recycle();

        // create a color matrix that has no saturation - creating grayscale
        ColorMatrix cm = new ColorMatrix();
        // Saturation 0 removes all colour, so every tab draws in grayscale.
        cm.setSaturation(0);
        // create a cf that only allows grayscale colors
        colorFilter = new ColorMatrixColorFilter(cm);

        final float density = c.getResources().getDisplayMetrics().density;
        // Tab size in pixels from 80 by 64 dp; density 1.5 gives 120 by 96.
        final int width = Math.round(80 * density);
        final int height = Math.round(64 * density);

        images = new ImageView[catList.size()];
		for (int i = 0; i < images.length; i++)
		{
			ImageView image = new ImageView(c);
			image.setImageResource(R.drawable.empty_tab);
			image.setColorFilter(colorFilter);
			image.setScaleType(ImageView.ScaleType.CENTER);
			image.setLayoutParams(new Gallery.LayoutParams(width, height));
			image.setPadding(0, 0, 0, 0);
			image.setBackgroundResource(mItemBackground); //背景

			// Loading starts for every tab here at construction, not when the tab scrolls into
			// view.
			new HttpImageLoader(i, image, false).setImageBitmapURL(mCatList.get(i).get("img"));
			
			images[i] = image;
		}
	}
	
	@Override
	public int getCount()
	{
		return mCatList.size();
	}

	@Override
	public Object getItem(int position)
	{
		return position;
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		// convertView is ignored; the same ImageView is returned for a position each time.
		return images[position];
	}
}
