/*
 * A slide switch: a touch down on the button or its background slides the button across the
 * background over 200 ms, then calls the move listener. isMoving is static, so while one switcher
 * animates, every switcher ignores touches. The animation is reset afterwards, so the button does
 * not stay at the far end.
 */
package com.dornetro.android.starmovie;

import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;

public class PlayerSwitcher
{
	private View background = null;
	private ImageView button = null;
	private boolean toLeft = false;
	private final long duration = 200;
	
	public static boolean isMoving = false;
	
	private OnMoveListener mOnMoveListener = null;
	public interface OnMoveListener {
		public void onMoveComplete();
	}

	public PlayerSwitcher(View background, ImageView button, boolean toLeft) {
		this.background = background;
		this.button = button;
		this.toLeft = toLeft;
		
		// 注册响应触控
		View.OnTouchListener onTouchListener = new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					Log.d("playSwitch", "onTouch");
					move();
					// Returning true for ACTION_DOWN consumes the gesture.
					return true;
				}
				return false;
			}
		};

		button.setOnTouchListener(onTouchListener);
		background.setOnTouchListener(onTouchListener);
	}

	public void setOnMoveListener(OnMoveListener l) {
		mOnMoveListener = l;
	}
	
	public void move() {

		if (isMoving) return;
		isMoving = true;
		
		// Free track width: a 200 px background and an 80 px button give 120, negated when toLeft.
		final int distance = (background.getWidth() - button.getWidth()) * (toLeft ? -1: 1);
		Log.d("playSwitch", "move");
		final Animation ani = new TranslateAnimation(0, distance, 0, 0); 
        ani.setDuration(duration); // 动画执行时间
        button.startAnimation(ani);
		ani.setAnimationListener(new Animation.AnimationListener() {
			public void onAnimationEnd(Animation animation) {
				Log.d("playSwitch", "onAnimationEnd");
				// setOnMoveListener must have been called before the first touch, as this call has
				// no null check.
				mOnMoveListener.onMoveComplete();
				// The reset is posted so it runs after this end callback returns.
				button.post(new Runnable() {
					public void run() {
						ani.reset();
					}
				});
				isMoving = false;
			}
			public void onAnimationRepeat(Animation animation) {}
			public void onAnimationStart(Animation animation) {}
		});
	}
}
