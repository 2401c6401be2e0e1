/*
 * Holds a category, subcategory and keyword and renders them as the cat, subcat and keyword query
 * parameters that MovieListDownloader appends to its request.
 */
package com.dornetro.android.starmovie;

import java.net.URLEncoder;

public class QueryCondition {
	
	private String cat = null;
	private String subcat = null;
	private String keyword = null;
	
	public QueryCondition(String category, String subcat, String keyword) {
		this.cat = category;
		this.subcat = subcat;
		this.keyword = keyword;
	}
	
	public String getConditionString() {
		// Each value is URL-encoded, and none may be null.
		String s = String.format("cat=%1$s&subcat=%2$s&keyword=%3$s", 
									URLEncoder.encode(cat), 
									URLEncoder.encode(subcat), 
									URLEncoder.encode(keyword));
		return s;
	}
}
