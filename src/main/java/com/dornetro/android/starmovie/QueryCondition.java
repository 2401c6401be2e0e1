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
		// Only keyword is URL-encoded, and it must not be null. A null cat or subcat is sent as
		// the text "null".
		String s = String.format("cat=%1$s&subcat=%2$s&keyword=%3$s", 
									cat, 
									subcat, 
									URLEncoder.encode(keyword));
		return s;
	}
}
