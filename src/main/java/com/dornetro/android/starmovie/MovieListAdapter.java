package com.dornetro.android.starmovie;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

//This class populates a list of movies for displaying in the UI
public class MovieListAdapter extends BaseAdapter {
	/**
	 * TAG for logging.
	 */
	private static final String TAG = "MovieAdapter";
	
	/** Remember our context so we can use it when constructing views. */
	private Context mContext;
	
	/**
	 * setListItems replaces this by reference, so afterwards the adapter shows the caller's list
	 * and clear() empties that same list.
	 */
	private List<HashMap<String, String>> mMovieItems = new ArrayList<HashMap<String, String>>();
	
	private int mSourceId;
	private String[] mStrArray;
	private int[] mIdArray;
	
	public MovieListAdapter(Context context, int sourceId, String[] strArray, int[] idArray) {
		this.mContext = context;
		this.mSourceId = sourceId;
		this.mStrArray = strArray;
		this.mIdArray = idArray;
	}
	
	public void clear() {
		mMovieItems.clear();
	}
	
	public void addItem(HashMap<String, String> it) {
		mMovieItems.add(it);
	}
	public void setListItems(List<HashMap<String, String>> lit) {
		mMovieItems = lit;
	}

	/** Return the number of items in the movie list. */
	public int getCount() {
		return mMovieItems.size();
	}

	/** Return the Item instance at the requested position. */
	public Object getItem(int position) {
		// Out of range returns null instead of throwing.
		return (position >= mMovieItems.size() ? null : mMovieItems.get(position));
	}

	public boolean areAllItemsSelectable() {
		return false;
	}

	/** Use the array index as a unique id. */
	public long getItemId(int position) {
		return position;
	}
	
	/** 
	* Make a view to hold each row.
	* 
	* @see android.widget.ListAdapter#getView(int, android.view.View,
	*android.view.ViewGroup)
	*/
	public View getView(int position, View convertView, ViewGroup parent)
	{
		Log.d("MovieListAdapter/getView", String.valueOf(position));

	    LinearLayout ll;

		//如果之前沒初始化過就分配出一個鍵結起來
	    if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) mContext
			.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Inflated with attachToRoot false so the parent's layout params apply while the list
			// itself attaches the row.
			ll  = (LinearLayout) inflater.inflate(mSourceId, parent, false);
	    } else {
			// 如果之前有初始化就重新使用他
			ll = (LinearLayout) convertView;
		}
		
		// An out-of-range row is logged and returned as is; a recycled view keeps its old content.
		if (position >= mMovieItems.size())
		{
			Log.e(TAG, "getView out of bound. position=" + position + " size=" + mMovieItems.size());
		}
		else
		{
			drawItem(position, ll);
		}
		return ll;
	}
	
	private boolean isSubcatItem(int position)
	{
		// Every item needs a "location" value, since it is read without a null check.
		return (mMovieItems.get(position).get("location").startsWith("redirect://"));
	}
	
	public void drawItem(int position, View v)
	{
		if (mMovieItems.size() > position)
		{
			if (isSubcatItem(position))
			{
				// Both row sections live in one layout, so one is shown and the other hidden each
				// time to undo what a recycled row held.
				v.findViewById(R.id.subcatitem).setVisibility(View.VISIBLE);
				v.findViewById(R.id.MyListItem).setVisibility(View.GONE);
				
				TextView titleView = (TextView)v.findViewById(R.id.subcatTitle);
				titleView.setText(mMovieItems.get(position).get(mStrArray[1]));
			}
			else
			{
				v.findViewById(R.id.subcatitem).setVisibility(View.GONE);
				v.findViewById(R.id.MyListItem).setVisibility(View.VISIBLE);
				
				ImageView IconView = (ImageView)v.findViewById(mIdArray[0]);
				TextView TitleView = (TextView) v.findViewById(mIdArray[1]);
				TextView TextView = (TextView) v.findViewById(mIdArray[2]);
				
				//先放一張圖片
				IconView.setImageResource(R.drawable.placeholder);
				
				HashMap<String, String> movieItem = mMovieItems.get(position);
				//載入圖片
				try {
					new HttpImageLoader(position, IconView, true)
						.setImageBitmapURL(movieItem.get(mStrArray[0]));
				} catch (Exception e) {
					e.printStackTrace();
				}
				TitleView.setText(movieItem.get(mStrArray[1]));
				TextView.setText(movieItem.get(mStrArray[2]));
			}
		}
	}
}
