/*
 * Adapter for the playlist: each row shows a title and a state text, read from the map keys
 * mStrArray[0] and mStrArray[1] into the views mIdArray[0] and mIdArray[1]. The list is held by
 * reference, so changes the caller makes show up on the next getView. Row layouts are inflated
 * only when no recycled view is offered.
 */
package com.dornetro.android.starmovie;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

// 　播放清單部份
public class PlayerListAdapter extends BaseAdapter
{
	private Context mContext;
	private ArrayList<HashMap<String, String>> mPlayerItems = new ArrayList<HashMap<String, String>>();
	final Handler mHandler = new Handler();
	private int mSourceId;
	private String[] mStrArray;
	private int[] mIdArray;
	
	public PlayerListAdapter(Context context, ArrayList<HashMap<String, String>> items, int sourceId, String[] strArray, int[] idArray)
	{
		this.mContext = context;
		// The caller's list is stored directly, so addItem also adds to that list.
		mPlayerItems = items;
		this.mSourceId = sourceId;
		this.mStrArray = strArray;
		this.mIdArray = idArray;
	}
	
	public void addItem(HashMap<String, String> it) {
		mPlayerItems.add(it);
	}

	public void setListItems(ArrayList<HashMap<String, String>> lit) {
		mPlayerItems = lit;
	}

	public int getCount()
	{
		return mPlayerItems.size();
	}

	public Object getItem(int position)
	{
		// Unlike getView, there is no bounds check, so a bad position throws.
		return mPlayerItems.get(position);
	}

	public boolean areAllItemsSelectable()
	{
		return false;
	}

	public long getItemId(int position)
	{
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent)
	{
		View v;
		if(convertView == null){
			LayoutInflater vi = (LayoutInflater) mContext
							.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = vi.inflate(mSourceId, parent, false);
					}else{
			v = convertView;
		}

		// 如果現在位置小於資料長度表示有資料
		if (position < mPlayerItems.size()) {
			TextView TitleView = (TextView) v.findViewById(mIdArray[0]);
			TextView StateView = (TextView) v.findViewById(mIdArray[1]);
			TitleView.setText(mPlayerItems.get(position).get(mStrArray[0]));
			StateView.setText(mPlayerItems.get(position).get(mStrArray[1]));
		}
		return v;
	}
}
