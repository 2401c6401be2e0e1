/*
 * Callbacks that MainActivity forwards to each screen it hosts; only the currently shown screen
 * receives onKeyDown.
 */
package com.dornetro.android.starmovie;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;

interface MainAppearance
{
public			void	onCreate(Bundle bundle);
public			void	init();
public			void	onResume();
public			void	onPause();
public			void	onDestroy();
public			void	onHide();
public			void	onShow();
public			void	SetVisibility(int vis);
public			void	onCreateOptionsMenu(Menu menu);
/**
 * MainActivity posts its delayed show on this view.
 */
public			View	getMainView();
public			boolean	onKeyDown(int keyCode, KeyEvent kv);
public			void	onConfigurationChanged(Configuration newConfig);
}
