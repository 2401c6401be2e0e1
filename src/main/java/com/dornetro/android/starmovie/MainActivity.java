/*
 * Hosts two screens, a list at index 0 and a video player at index 1, and forwards the activity's
 * lifecycle, key, menu and configuration events to them. onCreate shows a splash image chosen for
 * the display, creates every screen, calls init on each after 100 ms and hides the splash 2 s
 * after that unless isNetworkFailure has been set. switchAppearance hides all screens and shows
 * the chosen one after a 50 ms delay. playVideo hands a playlist to the video screen. The static
 * main field exposes the running instance to other classes.
 */
package com.dornetro.android.starmovie;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MainActivity extends Activity
{
private interface EachAppearanceHandler
{
	public void onEachAppearance(MainAppearance app);
}

/**
 * Index order matters: switchAppearance(0) shows the list and playVideo casts apps[1] to
 * VideoAppearance. The array is filled while the activity is constructed, before onCreate runs.
 */
private MainAppearance[] apps = new MainAppearance[]
	{
		new ListAppearance(this),
		new VideoAppearance(this)
	};
/**
 * Starts at 1 because switchAppearance returns early when the index equals curApp, so the
 * switchAppearance(0) call at the end of onCreate really hides the video screen and shows the
 * list.
 */
private int curApp	= 1;
private void forEachAppearance(EachAppearanceHandler handle)
{
	for(int i=0;i<apps.length;i++)
	{
		handle.onEachAppearance(apps[i]);
	}
}

/**
 * Set to this in onCreate; MovieListDownloader reads the device ID through it, so such callers
 * need onCreate to have run first.
 */
public static Activity main;
public boolean isNetworkFailure = false;
/**
 * Filled once in onCreate from the music stream; nothing in this file updates them afterwards.
 */
public int maxVolume	= 0;
public int currentVolume = 0;
public int deskWidth	= 0;
public int deskHeight	= 0;
public int		oneCount = 0;

private ImageView splash;
public AudioManager audioMa;
	
	@Override
	public void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		main = this;

		// The layout must be set before findViewById, and setStartImage also fills deskWidth and
		// deskHeight.
		setContentView(R.layout.movielist);
		splash = (ImageView)findViewById(R.id.start);
		setStartImage();
		
	    audioMa = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		maxVolume = audioMa.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		currentVolume = audioMa.getStreamVolume(AudioManager.STREAM_MUSIC); 

		forEachAppearance(new EachAppearanceHandler(){public void onEachAppearance(MainAppearance app)
		{
			app.onCreate(savedInstanceState);
		}});
		
		// After 100 ms every screen gets init, and a second timer hides the splash 2000 ms later.
		splash.postDelayed(new Runnable(){public void run()
		{
			forEachAppearance(new EachAppearanceHandler(){public void onEachAppearance(MainAppearance app)
			{
				app.init();
			}});
			
			splash.postDelayed(new Runnable(){public void run()
			{
				// If isNetworkFailure was set by then, the splash is left on screen.
				if( !isNetworkFailure )
					splash.setVisibility(View.GONE);
			}}, 2000);
		}}, 100);
		// Runs at once, before the delayed init calls.
		switchAppearance(0);	
	}
	
	private void setStartImage()
	{
		final Display d = this.getWindow().getWindowManager().getDefaultDisplay();
		deskHeight = d.getHeight();
		deskWidth = d.getWidth();
		int h=deskHeight, w=deskWidth;
		// h becomes the longer side and w the shorter, so one check covers both orientations; an
		// 854 by 480 landscape display gives h=854, w=480.
		if(deskHeight < deskWidth){h = deskWidth; w=deskHeight;}

		// Only an exact 480 by 320 display gets the cover pair; every other size, including 854 by
		// 480, gets the higher and wider pair.
		int resVert=R.drawable.cover, resHorz=R.drawable.coverl;
		if(h==480 && w==320){
			resVert=R.drawable.cover;
			resHorz=R.drawable.coverl;
		} else if(h==854 && w==480){
			resVert=R.drawable.cover_higher;
			resHorz=R.drawable.coverl_wider;
		} else {
			resVert=R.drawable.cover_higher;
			resHorz=R.drawable.coverl_wider;
		}
			
		// The image is picked by the current orientation, not by the sorted h and w.
		splash.setImageResource(deskWidth > deskHeight ? resHorz : resVert);
	}

	public boolean isLandscape()
	{
		Display display = this.getWindow().getWindowManager().getDefaultDisplay(); 
		int h = display.getHeight();  
		int w = display.getWidth();
		return (h<w);
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		forEachAppearance(new EachAppearanceHandler(){public void onEachAppearance(MainAppearance app)
		{
			app.onResume();
		}});
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
		forEachAppearance(new EachAppearanceHandler(){public void onEachAppearance(MainAppearance app)
		{
			app.onPause();
		}});
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		forEachAppearance(new EachAppearanceHandler(){public void onEachAppearance(MainAppearance app)
		{
			app.onDestroy();
		}});
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent kv)
	{
		// The visible screen sees the key first; only when it returns false does the default
		// Activity handling run.
		return	apps[curApp].onKeyDown(keyCode, kv)  ||  super.onKeyDown(keyCode, kv);
	}
	
	public void switchAppearance(int appearanceIndex)
	{
		if(appearanceIndex == curApp) return;
		// The old screen gets onHide before every screen is set to GONE.
		apps[curApp].onHide();
		forEachAppearance(new EachAppearanceHandler(){public void onEachAppearance(MainAppearance app)
		{
			app.SetVisibility(View.GONE);
		}});
		
		curApp = appearanceIndex;
		// The runnable reads curApp when it runs, so if another switch happens within the 50 ms
		// the newest screen is the one shown.
		apps[curApp].getMainView().postDelayed(new Runnable(){public void run()
		{
			apps[curApp].onShow();
			apps[curApp].SetVisibility(View.VISIBLE);
		}}, 50);
	}
	
	// Set up item IDs
	private static final int ABOUT_ID = Menu.FIRST;
	private static final int RECENT_ID = Menu.FIRST +1;
	private static final int EXIT_ID = Menu.FIRST +2;
	private SubMenu recentPlayMenu;

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		menu.add(0, ABOUT_ID, 0, R.string.menu_item_about).setIcon(R.drawable.about);
		// Kept so getRecentPlayMenu can hand it out later.
		recentPlayMenu = menu.addSubMenu(0, RECENT_ID, 0, R.string.menu_item_recent).setIcon(R.drawable.media_search);
		menu.add(0, EXIT_ID, 0, R.string.menu_item_exit).setIcon(R.drawable.exit);
		
		//先取得第一个分页的menu
		apps[0].onCreateOptionsMenu(menu);
		
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			case ABOUT_ID:
				showAbout();
				break;
				
			case RECENT_ID:
				switchAppearance(curApp);
				
				break;

			case EXIT_ID:
				{
					// Terminates the process directly rather than finishing the activity.
					System.exit(0);
				}
				break;

			default:
				return super.onOptionsItemSelected(item);
		}
		return true;
	}
	
	public void playVideo(final String catname, final String url, final String title)
	{
		// Wraps the single URL in a one-row playlist with the "title" and "location" keys,
		// starting at index 0.
		final ArrayList<HashMap<String, String>> moviePlayerItems = new ArrayList<HashMap<String, String>>();
		final HashMap<String, String> row = new HashMap<String, String>();
		row.put("title", title);
		row.put("location", url);
		moviePlayerItems.add(row);
		playVideo(catname, 0, moviePlayerItems, title);
	}
	
	public void playVideo(final String catname, final int selectedItem, final List<HashMap<String, String>> listItems, final String firstTitle)
	{
		// An empty list leaves the screen unchanged. StarPlay runs at once, while the video screen
		// turns visible only after switchAppearance's 50 ms delay.
		if (listItems.size() > 0)
		{
			switchAppearance(1);
			((VideoAppearance)apps[1]).StarPlay(catname, selectedItem, listItems, firstTitle);
		}
	}

	public void onConfigurationChanged(Configuration newConfig) {
		// The orientation may have changed, so the splash image is chosen again while it is
		// showing; only the list screen is told about the change.
		if(splash.getVisibility() == View.VISIBLE)
			setStartImage();
		apps[0].onConfigurationChanged(newConfig);
		super.onConfigurationChanged(newConfig);
	}

	public void showAbout()
	{
		String message = this.getResources().getString(R.string.about_message);
		String build_num = this.getResources().getString(R.string.build_num);
		// The about text holds a "{build_num}" placeholder that is filled from the build_num
		// string.
		message = message.replace("{build_num}", build_num);
			
		new AlertDialog.Builder(this)
			.setIcon(R.drawable.icon)
			.setTitle(R.string.app_full_name)
			.setMessage(message)
			.setPositiveButton(R.string.ok, null)
			.create()
			.show();		
	}

	//從中間剪一個矩型下來
	private Bitmap clipBitmap(Bitmap src,int height,int width){
		if (src == null)
        {
			return null;
        }

	int w = src.getWidth(); //原圖大小
	int h = src.getHeight();
	
	//要剪的大小
	int w1=width;
	int h1=height;
	
	//左上右下的位置
	int left =(w-w1)/2;
	int top =(h-h1)/2;
	int right =w - (w-w1)/2;
	int bottom =h - (h-h1)/2;
	
	//建立一個新圖
	Bitmap tmpBitmap=Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
	//建立Canvas物件(在tmpBitmap上)
	Canvas CanvasTemp = new Canvas(tmpBitmap);
	CanvasTemp.clipRect(left,top,right,bottom);
	//將原圖畫到tmpBitmap上
	CanvasTemp.drawBitmap(src, 0, 0,null);
	CanvasTemp.save(Canvas.ALL_SAVE_FLAG); //儲存
	//儲存所有設定
	CanvasTemp.restore();//儲存後回復
	
	return tmpBitmap;
}
//縮放
private Bitmap scaleBitmap(Bitmap src,int height,int width){
	if (src == null)
		return null;

	int w = src.getWidth(); //原圖大小
	int h = src.getHeight();

	// Separate factors per axis: a 200x100 source with width 100 and height 50 gives 0.5 and 0.5,
	// and unequal factors stretch the image.
	float scaleWidth =(float) width/w;
	float scaleHeight = (float)height/h;
	Matrix matrix = new Matrix();
	matrix.postScale(scaleWidth, scaleHeight);//利用Matrix指定座標範圍

	Bitmap tmpBitmap=Bitmap.createBitmap(src, 0, 0, w, h, matrix, true);
	return tmpBitmap;
}

public SubMenu getRecentPlayMenu() {
	return this.recentPlayMenu;
}

public String getServerURL() {
	return getResources().getString(R.string.server_url);
}
}
