/*
 * Keeps a newest-first list of at most ten played entries, each a map of string attributes, stored
 * in an XML file named at construction. load reads id, location and title from each item element
 * through XmlParser, add moves or inserts an entry by its location, and save writes every map back
 * as item attributes under a recent root.
 */
package com.dornetro.android.starmovie;

import android.util.Xml;

import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class RecentPlay {
	private ArrayList<Map<String, String>> list = new ArrayList<Map<String, String>>();
	private String filename;
	private final int LIMIT_SIZE = 10;

	public RecentPlay(String filename) {
		this.filename = filename;
	}

	/**
	 * Parsed items are appended to whatever the list already holds; a missing file leaves the list
	 * unchanged, because run catches and prints the error.
	 */
	public void load() {
		new XmlParser(filename, new XmlParser.StartElementListener() {

			@Override
			public boolean OnStartElement(XmlPullParser xpp)
					throws XmlPullParserException {
				if (xpp.getName().equals("item")) {
					HashMap<String, String> m = new HashMap<String, String>();
					XmlParser.readAttributes(xpp, m, new String[] {"id", "location", "title" });
					list.add(m);
				}
				return true;
			}
		}).run();
	}

	/**
	 * Each map's own keys become the item's attributes; any failure is only printed and may leave
	 * a partly written file.
	 */
	public void save() {
		FileWriter writer = null;
		try {
			XmlSerializer serializer = Xml.newSerializer();
			writer = new FileWriter(filename);
			serializer.setOutput(writer);
			serializer.startDocument("UTF-8", true);
			serializer.startTag("", "recent");

			Iterator<Map<String, String>> iter = list.iterator();
			while (iter.hasNext()) {
				Map<String, String> item = iter.next();

				serializer.startTag("", "item");
				XmlParser.writeAttributes(serializer, item);
				serializer.endTag("", "item");
			}

			serializer.endTag("", "recent");
			serializer.endDocument();
			writer.close();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (writer != null)
					writer.close();
			} catch (IOException e) {
			}
		}
	}

	/**
	 * With ten entries and a new location, the map lands at index 0 and the eleventh is dropped;
	 * an entry with the same location is removed first, so the size stays the same and that entry
	 * moves to the front.
	 */
	public void add(Map<String, String> newItem) {
		Iterator<Map<String, String>> iter = list.iterator();
		while (iter.hasNext()) {
			Map<String, String> item = iter.next();
			if (item.get("location").equals(newItem.get("location"))) {
				list.remove(item);
				break;
			}
		}
		list.add(0, newItem);
		if (list.size() > LIMIT_SIZE)
			list.remove(list.size() - 1);
	}

	/**
	 * Returns the live list, not a copy.
	 */
	public List<Map<String, String>> getList() {
		return list;
	}
}
