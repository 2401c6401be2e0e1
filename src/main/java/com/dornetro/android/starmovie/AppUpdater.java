/*
 * Checks a server-hosted XML file for the newest version code and package URL, then compares that
 * code with the installed app's versionCode. checkUpdate stores both values in the shared
 * singleton's fields, and update reads packageURL from there, so update opens nothing until a
 * check has found a URL. The values persist between calls, so a later check whose download fails
 * still compares against the values from the last successful check.
 */
package com.dornetro.android.starmovie;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class AppUpdater {
	public static AppUpdater instance_ = new AppUpdater();
	static enum Status {
		NOT_AVAILABLE,
		NEWER,
		OLDER,
	};
	int latestVersionCode = 0;
	String packageURL = "";
	
	public static AppUpdater instance() {
		return instance_;
	}
	
	public Status checkUpdate() {
		int versionCode = getVersionCode();
		String location = ((MainActivity) MainActivity.main).getServerURL()
				+ MainActivity.main.getResources().getString(R.string.update_file);
		// A cache time of 0 makes the cached file count as stale almost every time, so each check
		// downloads the file again; the call returns null when the download fails.
		InputStream in = FileDownloader.getInstance().downloadWithCache(location, 0);
		if (in != null) {
			(new XmlParser(in, new XmlParser.StartElementListener() {
				@Override
				public boolean OnStartElement(XmlPullParser xpp) throws XmlPullParserException {
					// Both attributes are read from the element handed to this listener and stored
					// in the fields that update and the final comparison rely on.
					latestVersionCode = Integer.valueOf(xpp.getAttributeValue("", "versionCode"));
					packageURL = xpp.getAttributeValue("", "url");
					return false;
				}
			})).run();
			try {
				in.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		// A stored code of 0 means no update file has been parsed yet.
		if (latestVersionCode == 0) {
			return Status.NOT_AVAILABLE;
		} else if (versionCode < latestVersionCode) {
			return Status.NEWER;
		}
		// Equal codes also land here: installed 5 and latest 5 give OLDER, while installed 4 and
		// latest 5 give NEWER.
		return Status.OLDER;
	}
	
	public boolean update() {
		if ("".equals(packageURL)) {
			return false;
		} else {			
			// The URL is handed to whatever activity handles ACTION_VIEW for it, such as a
			// browser.
			Uri uri = Uri.parse(packageURL);
			Intent i = new Intent(Intent.ACTION_VIEW, uri);
		    MainActivity.main.startActivity(i);
		    return true;
		}
	}
	
	private int getVersionCode() {
		// Stays 0 when the package manager cannot find this package, which makes any positive
		// latest code compare as NEWER.
		int versionCode = 0;
        try {
            Activity activity = MainActivity.main;
            PackageManager pm = activity.getPackageManager();
            PackageInfo pi = pm.getPackageInfo(activity.getPackageName(), 0);
            versionCode = pi.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionCode;
	}
}
