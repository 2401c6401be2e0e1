/*
 * Walks an XML document with a pull parser, read either from a file named at construction or from
 * a caller's stream, and passes each start tag to a StartElementListener, which can stop the walk
 * by returning false. The static helpers copy named attributes between a parser or serializer and
 * a string map, so callers can turn each element into a map and back. run does not rethrow errors;
 * it reports success only through its boolean result.
 */
package com.dornetro.android.starmovie;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

public class XmlParser {
	private StartElementListener mStartElementListener = null;
	private String mFilename = null;
	private InputStream is = null;

	public interface StartElementListener {
		public boolean OnStartElement(XmlPullParser xpp)
				throws XmlPullParserException;
	}

	public XmlParser(InputStream is, StartElementListener listener) {
		this.is = is;
		mStartElementListener = listener;
	}

	public XmlParser(String filename, StartElementListener listener) {
		mFilename = filename;
		mStartElementListener = listener;
	}

	/**
	 * Returns true when the loop ends at the end of the document or at the listener's request, and
	 * false if opening or parsing throws; the exception is only printed.
	 */
	public boolean run() {
		boolean rv = false;
		int eventType;
		boolean autoOpen = (is == null);

		try {
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			// Without namespace processing, getName gives the tag name as written, prefix
			// included.
			factory.setNamespaceAware(false);
			XmlPullParser xpp = factory.newPullParser();

			if (autoOpen)
				is = new FileInputStream(mFilename);

			// A null encoding lets the parser detect the encoding from the stream.
			xpp.setInput(is, null);
			eventType = xpp.getEventType();
			// start parsing...
			for (;;) {
				if (eventType == XmlPullParser.END_DOCUMENT) {
					break;
				}

				if (eventType == XmlPullParser.START_TAG) {
					if (!mStartElementListener.OnStartElement(xpp))
						break;
				}
				eventType = xpp.next(); // move to next element
			}
			rv = true;
		} catch (org.xmlpull.v1.XmlPullParserException ep) {
			ep.printStackTrace();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Only a stream this call opened from mFilename is closed, and forgotten so the next
			// call opens the file again. A stream passed to the constructor stays open for the caller.
			if (is != null && autoOpen) {
				try {
					is.close();
				} catch (IOException e) {
				}
				is = null;
			}
		}
		return rv;
	}

	public static void writeAttribute(XmlSerializer serializer,
			Map<String, String> item, String name)
			throws IllegalArgumentException, IllegalStateException, IOException {
		serializer.attribute("", name, item.get(name));
	}

	public static String readAttribute(XmlPullParser xpp,
			Map<String, String> m, String name) {
		String value;

		// A missing attribute is stored as an empty string; the literal two-character sequence
		// backslash-n becomes a newline in the map, while the returned value keeps the raw text.
		value = xpp.getAttributeValue(null, name);
		if (value == null)
			value = "";
		m.put(name, value.replace("\\n", "\n"));
		return value;
	}

	public static void writeAttributes(XmlSerializer serializer,
			Map<String, String> item) throws IllegalArgumentException,
			IllegalStateException, IOException {
		Iterator<String> iter = item.keySet().iterator();

		while (iter.hasNext()) {
			String name = iter.next();
			writeAttribute(serializer, item, name);
		}
	}

	public static void writeAttributes(XmlSerializer serializer,
			HashMap<String, String> item, String[] attrs)
			throws IllegalArgumentException, IllegalStateException, IOException {
		for (String name : attrs) {
			writeAttribute(serializer, item, name);
		}
	}

	public static void readAttributes(XmlPullParser xpp,
			Map<String, String> m, String[] attrs) {
		for (String name : attrs) {
			readAttribute(xpp, m, name);
		}
	}
}
