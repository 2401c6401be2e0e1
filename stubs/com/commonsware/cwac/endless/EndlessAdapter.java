/*
 * Stand-in for the outside library's EndlessAdapter, which no registry here serves. Written from
 * this app's callers (EndlessMovieListAdapter, ListAppearance): it shows the wrapped adapter's rows
 * and, while more may come, one pending row last; showing that row loads more in the background.
 */
package com.commonsware.cwac.endless;

import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

public abstract class EndlessAdapter extends BaseAdapter {
	private final ListAdapter wrapped;
	private final Handler handler = new Handler(Looper.getMainLooper());
	/** Wrapped rows shown; changed on the UI thread only, as appendInBackground adds off it. */
	private int shownCount;
	private boolean keepOnAppending = true;
	private View pendingView = null;

	public EndlessAdapter(ListAdapter wrapped) {
		this.wrapped = wrapped;
		shownCount = wrapped.getCount();
	}

	protected abstract View getPendingView(ViewGroup parent);

	/** Runs off the UI thread; returns false once there is nothing more to append. */
	protected abstract boolean appendInBackground();

	protected abstract void rebindPendingView(int position, View pendingView);

	public ListAdapter getWrappedAdapter() {
		return wrapped;
	}

	@Override
	public int getCount() {
		return shownCount + (keepOnAppending ? 1 : 0);
	}

	@Override
	public Object getItem(int position) {
		return position < shownCount ? wrapped.getItem(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getViewTypeCount() {
		return wrapped.getViewTypeCount();
	}

	@Override
	public int getItemViewType(int position) {
		return position < shownCount ? wrapped.getItemViewType(position) : AdapterView.ITEM_VIEW_TYPE_IGNORE;
	}

	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	@Override
	public boolean isEnabled(int position) {
		return position < shownCount && wrapped.isEnabled(position);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (position < shownCount) {
			return wrapped.getView(position, convertView, parent);
		}
		if (pendingView == null) {
			pendingView = getPendingView(parent);
			append(position);
		}
		return pendingView;
	}

	private void append(final int position) {
		new Thread() {
			@Override
			public void run() {
				final boolean more = appendInBackground();
				handler.post(new Runnable() {
					public void run() {
						keepOnAppending = more;
						shownCount = wrapped.getCount();
						rebindPendingView(position, pendingView);
						pendingView = null;
						notifyDataSetChanged();
					}
				});
			}
		}.start();
	}
}
