/*
 * Adds paging to a MovieListAdapter through the CWAC EndlessAdapter. In the background,
 * appendInBackground fetches pages of 15 rows from a MovieListDownloader, starting at the wrapped
 * adapter's current row count, and appends them. rebindPendingView then turns the placeholder row
 * back into a real item. When a fetch returns nothing, it stops the footer's spinner, removes the
 * footer and notifies the load-complete listener. The last fetched page is kept in a field so the
 * UI-side rebind can tell whether the fetch was empty.
 */
package com.dornetro.android.starmovie;

import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.commonsware.cwac.endless.EndlessAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class EndlessMovieListAdapter extends EndlessAdapter
{
	private MovieListAdapter wrapped = null;
	private MovieListDownloader listDownloader = null;
	private OnLoadCompleteListener onLoadCompleteListener = null;
	public interface OnLoadCompleteListener {
		void OnLoadComplete();
	};
	private LinearLayout mFooterView = null;
	private ListView mListView = null;
	private ImageView mRotateView = null;
	/**
	 * Holds only the most recently fetched page; rebindPendingView reads its size to decide
	 * whether loading has ended.
	 */
	private 	List<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
	
	public EndlessMovieListAdapter(ListView listview, LinearLayout footerview, ImageView rotateview,
			MovieListAdapter wrapped, String listLocation, QueryCondition condition) {
		super(wrapped);
		mListView = listview;
		mFooterView = footerview;
		mRotateView = rotateview;
		listDownloader = new MovieListDownloader(listLocation, condition);
		this.wrapped = wrapped;
	}
	
	public void setOnLoadCompleteListener(OnLoadCompleteListener l) {
		onLoadCompleteListener = l;
	}
	
	public void setQueryCondition(QueryCondition condition)
	{
		// Clearing the rows resets the offset, so the next fetch under the new condition starts at
		// 0.
		listDownloader.setCondition(condition);
		((MovieListAdapter)getWrappedAdapter()).clear();
	}

	@Override
	protected View getPendingView(ViewGroup parent) {
		Log.d("EndlessMovieListAdapter", "getPendingView");
		// The placeholder reuses the item layout with its content hidden, so it occupies a row
		// while the next page loads.
		View view = MainActivity.main.getLayoutInflater().inflate(R.layout.movielistitem, null);
		View myListItem = view.findViewById(R.id.MyListItem);
		myListItem.setVisibility(View.GONE);
		return view;
	}

	@Override
	protected boolean appendInBackground() {
		Log.d("EndlessMovieListAdapter", "appendInBackground");
		MovieListAdapter adapter = (MovieListAdapter)getWrappedAdapter();
		int itemsPerPage = 15;
		// The offset is the number of rows already shown: with 30 rows loaded, this asks for rows
		// 30 to 44.
		list = getMovieList(adapter.getCount(), itemsPerPage);
		Iterator<HashMap<String, String>> iter = list.iterator();
		while (iter.hasNext()) {
			HashMap<String, String> row = iter.next();
			adapter.addItem(row);
		}
		// Returning false tells EndlessAdapter there is no more data, so it stops asking for
		// further pages.
		return (list.size() > 0);
	}

	@Override
	protected void rebindPendingView(int position, View pendingView) {
		Log.d("EndlessMovieListAdapter", "rebindPendingView");        
		if (pendingView != null) {
			View myListItem = pendingView.findViewById(R.id.MyListItem);
			myListItem.setVisibility(View.VISIBLE);
			// The footer is removed only after an empty page and only while exactly one footer is
			// attached, so removal happens once.
			if (list.size() == 0 && mListView.getFooterViewsCount() == 1) {
				mRotateView.clearAnimation();
				mListView.removeFooterView(mFooterView);
			}
			wrapped.drawItem(position, pendingView);
			if (onLoadCompleteListener != null) {
				onLoadCompleteListener.OnLoadComplete();
			}
		}
	}

	private List<HashMap<String, String>> getMovieList(int offset, int count) {
		return listDownloader.getMovieList(offset, count);
	}
	
	
}
