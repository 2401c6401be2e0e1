/*
 * Fetches one page of movies and returns them as attribute maps. The request URL is the list
 * location plus the device's Android ID, and, when a condition is set, its query string with
 * offset and count. The stream comes from FileDownloader.downloadWithCache and is read by
 * XmlParser. Each "movie" element becomes a map of seven attributes. A null stream yields an empty
 * list.
 */
package com.dornetro.android.starmovie;

import android.provider.Settings;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class MovieListDownloader {
	
	private String listLocation = null;
	private QueryCondition condition = null;
	
	MovieListDownloader(String listLocation, QueryCondition c)
	{
		this.listLocation = listLocation;
		this.setCondition(c);
	}
	
	MovieListDownloader(String listLocation, String category, String subcat, String keyword)
	{
		this.listLocation = listLocation;
		this.setCondition(new QueryCondition(category, subcat, keyword));
	}
	
	public void setCondition(QueryCondition c) {
		this.condition = c;
	}
	
	public QueryCondition getCondition() {
		return this.condition;
	}
	
	private InputStream download(int offset, int count)
	{
		//下載影片資訊
		String url = listLocation + "?userid="+ getUserID();
		if (this.condition != null) {
			// With offset 20 and count 10 this appends "&" + condition + "&offset=20&count=10";
			// with no condition, paging is not sent at all.
			url += "&" +this.condition.getConditionString() + "&offset=" + offset + "&count=" + count;
		}
		return FileDownloader.getInstance().downloadWithCache(url, 300000L);
	}
	
	private String getUserID() {
		String userid = Settings.Secure.getString(
			MainActivity.main.getContentResolver(), Settings.Secure.ANDROID_ID);
		// A null ID falls back to the fixed string "emulator".
		if (userid == null) // 模擬器
			userid = "emulator";
		return userid;
	}
	
	public List<HashMap<String, String>> getMovieList(int offset, int count) {
		final List<HashMap<String, String>> movies = new ArrayList<HashMap<String, String>>();
		InputStream is = download(offset, count);
		if (is != null) {
			// 解析 XML 並取得內容
			new XmlParser(is, new XmlParser.StartElementListener() {
				@Override
				public boolean OnStartElement(XmlPullParser xpp) throws XmlPullParserException {
					int eventType = xpp.getEventType();
					if (eventType == XmlPullParser.START_TAG) {
						String name = xpp.getName();
						// A fresh map is made for each start tag, but only "movie" elements are
						// added to the list.
						HashMap<String, String> nowMovie = new HashMap<String, String>();
						if (name.equals("movie")) {
							XmlParser.readAttributes(xpp, nowMovie, new String[] {"id", "category", "subcat", "title","text","location","img"});
							// readAttributes stores "" for a missing title, so a titleless movie is logged as empty and kept.
							Log.i("cache",nowMovie.get("title").toString());
							movies.add(nowMovie); //一次放一個值
						}
					}
					return true;
				}
			}).run();
			try {
				// The stream is closed after parsing finishes; a failed close is only printed.
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return movies;
	}
}
