/*
 * Loads a bitmap from a URL in an AsyncTask and shows it in an ImageView. Lookups go through a
 * static in-memory map of at most 30 bitmaps, which is backed by FileDownloader's disk cache with
 * a one-day lifetime. For movie-list rows, the bitmap is set only if the row's position is still
 * visible when loading finishes.
 */
package com.dornetro.android.starmovie;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class HttpImageLoader {
	private static final int CACHE_SIZE = 30;
	/**
	 * Keeps the last CACHE_SIZE bitmaps; the one put first is dropped to make room.
	 */
	private static HashMap<String, Bitmap> mBitmapCache = new LinkedHashMap<String, Bitmap>() {
		@Override
		protected boolean removeEldestEntry(Map.Entry<String, Bitmap> eldest) {
			// Inserting a 31st bitmap pushes the size to 31, so the oldest entry is dropped.
			return size() > CACHE_SIZE;
		}
	};
	private ImageView mView = null;
	private Bitmap bmp = null;
	/**
	 * Holds the list position of the row that asked for the image; it is compared with the visible
	 * range when loading ends.
	 */
	private int mPos = -1;
	private boolean isMovieList = false;
	public HttpImageLoader(int pos, ImageView v, boolean movie) {
		mPos = pos;
		mView = v;
		isMovieList = movie;
	}

	public void setImageBitmapURL(final String url) {
		new AsyncTask<Void, Void, Void>() {
			protected void onPostExecute(Void result) {
				// 确保得到的图片就是当前View所显示的列表元素
				if (bmp != null) {
					if (isMovieList) {
						int firstPos = ListAppearance.mMovieListView.getFirstVisiblePosition();
						int lastPos = ListAppearance.mMovieListView.getLastVisiblePosition();
						Log.d("HttpImageLoader/onPostExecute", "firstPos/" + String.valueOf(firstPos) + ",Pos/" + String.valueOf(mPos) + ",lastPos/" + String.valueOf(lastPos));
						// With visible rows 10 to 18 and mPos 25, the bitmap is not set, because
						// that view may now be showing another row.
						if (mPos >= firstPos && mPos <= lastPos) {
							mView.setImageBitmap(bmp);
						} 
					} else {
						mView.setImageBitmap(bmp);
					}
					// The bitmap and view are released once the result has been handled, so each
					// loader sets at most one image.
					bmp = null;
					mView = null;
				} 
			}

			@Override
			protected Void doInBackground(Void... arg0) {
				bmp = GetBitmap(url);
				return null;
			}
		}.execute();
	}

	private Bitmap GetBitmap(String url) {
		// A stored null from a failed download counts as a miss, so the next request for that URL
		// tries again.
		if (mBitmapCache.containsKey(url) == false || mBitmapCache.get(url) == null) {
			mBitmapCache.put(url, DownloadBitmap(url));
		}

		return mBitmapCache.get(url);
	}

	private Bitmap DownloadBitmap(String url) {
	    Bitmap bmp = null;
        try {
	        // The disk copy is treated as fresh for 86,400,000 ms, one day.
	        InputStream in = FileDownloader.getInstance().downloadWithCache(url, 60*60*24*1000);
	        if (in != null) {
	        	bmp = BitmapFactory.decodeStream(in);
	        	in.close();
	        }
		} catch (IOException e) {
			Log.e("HttpImageLoader", e.toString());
		} 
	    		
		return bmp;
	}

}
