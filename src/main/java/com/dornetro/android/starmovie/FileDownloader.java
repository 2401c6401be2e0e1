/*
 * Downloads HTTP resources to local files, sending a fixed User-Agent and using a 30-second
 * connect timeout. downloadWithCache names each cached file after the MD5 hex of its URL, inside
 * the app's cache directory. It reuses that file while it is younger than cacheTime milliseconds
 * and otherwise downloads it again. The method returns a stream on the file, or null when no file
 * is left. testConnect only checks whether the server answers with status 200.
 */
package com.dornetro.android.starmovie;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class FileDownloader {
	private static FileDownloader instance = new FileDownloader();
	public static FileDownloader getInstance() {
		return instance;
	}
	
	public boolean download(String remoteLocation, String localFile) {
		return downloadFile(remoteLocation, localFile);
	}

	public boolean testConnect(String remoteLocation) {
		HttpURLConnection urlConnection = null;
		try {
	        URL url = new URL(remoteLocation);
	        urlConnection = (HttpURLConnection) url.openConnection();
	        urlConnection.setConnectTimeout(30000);
	        urlConnection.setRequestProperty ( "User-Agent", "starmovie/1.0" );
	        urlConnection.connect();
	        // Only an HTTP 200 counts as reachable; any other code or any exception yields false.
	        Log.d( "testConnect", String.valueOf(urlConnection.getResponseCode()) );
	        if (urlConnection.getResponseCode() == 200) {
	            return true;
	        }
		} catch (Exception e) {
			Log.e( "testConnect", e.toString() );
		} finally {
			if ( urlConnection != null )
				urlConnection.disconnect();
		}
		return false;
	}
	
	public InputStream downloadWithCache(String remoteLocation, long cacheTime) {
		try {
			// The same URL always maps to the same file name, so repeated requests for one
			// resource share a cache entry.
			File tmpFile = new File(MainActivity.main.getCacheDir() + "/tmp" + CalcUniqueLocalName(remoteLocation));
			// With cacheTime 86,400,000 (one day), a file modified two hours ago is reused, while
			// one modified 25 hours ago is fetched again.
			if (!tmpFile.exists() || tmpFile.lastModified() < System.currentTimeMillis() - cacheTime) {
				String tmpFilePath = tmpFile.getPath();
				if (!downloadFile(remoteLocation, tmpFilePath)) {
					// A failed refresh deletes the file, including any older cached copy, so the
					// method returns null instead of possibly partial content.
					tmpFile.delete();
				};
			}
			if (tmpFile.exists()) {
				return new FileInputStream(tmpFile);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	private String CalcUniqueLocalName(String remoteLocation) {
		MessageDigest md;
		try {
			md = MessageDigest.getInstance("MD5");
			md.reset();
			md.update(remoteLocation.getBytes());
			
			byte[] ary = md.digest();
			StringBuffer sb = new StringBuffer();
			for (int i=0; i<ary.length; i++) {
				// The mask turns each signed byte into 0 to 255 before it is converted to hex.
				sb.append(Integer.toHexString(ary[i] & 0xff));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Returns true only after a 200 response whose whole body has been copied to the file. Any
	 * exception is logged and returns false, and the finally block closes both streams and
	 * disconnects in every case.
	 */
	private static boolean downloadFile( String remoteLocation, String localFile ) {
	    InputStream in = null;
	    FileOutputStream out = null;
	    HttpURLConnection urlConnection = null;

	    try
	    {
	        Log.d( "downloadFile", remoteLocation );
	        URL url = new URL(remoteLocation);
	        urlConnection = (HttpURLConnection) url.openConnection();
	        urlConnection.setConnectTimeout(30000);
	        urlConnection.setRequestProperty ( "User-Agent", "starmovie/1.0" );
	        urlConnection.connect();
	         
	        Log.d( "downloadFile", String.valueOf(urlConnection.getResponseCode()) );
	        // A non-200 answer returns before the output file is opened, so no file is created.
	        if ( urlConnection.getResponseCode() != 200 )
	            return false;

	        in = urlConnection.getInputStream();

	        byte data[] = new byte[2048];
	        long total = 0;
	        int count;

	        out = new FileOutputStream( localFile );

	        // read returns -1 at the end of the stream; each pass writes exactly the count bytes
	        // just read.
	        while ((count = in.read(data)) >= 0) {
	            total += count;

	            out.write( data, 0, count );
	        }

	         return true;            
	     } catch ( Exception e ) {
	         Log.e( "downloadFile", e.toString() );
	     } finally {
	         try {
	             if ( in != null )
	                 in.close();
	         } catch (IOException e) {
	         }
	          
	         try {
	             if ( out != null )
	                 out.close();
	         } catch (IOException e) {
	         }
	          
	         if ( urlConnection != null )
	             urlConnection.disconnect();
	     }

	     return false;
	 }
}
