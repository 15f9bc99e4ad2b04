/*
 * Shows a LinearLayout and hides it again once hideDelayed milliseconds pass without a new show().
 * show() stamps lastUpdated and starts a background thread running delayHide, unless counting says
 * one is already looping. That thread rechecks the elapsed time after each timed wait. Once the
 * delay is passed, it posts hide() through the handler, so the view change happens on the
 * handler's thread.
 */
package clx.lib;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.widget.LinearLayout;

public class AutoHideLayout extends LinearLayout {

	private Animation in;
	private Animation out;
	private long hideDelayed = 3000;
	/**
	 * Made with the no-argument constructor, so it posts to the looper of the thread that builds
	 * the view.
	 */
	private Handler handler = new Handler();
	private boolean counting = false;
	private long lastUpdated;
	
	public AutoHideLayout(Context context) {
		super(context);
	}
	
	public AutoHideLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	private void startCounting() {
		lastUpdated = System.currentTimeMillis();
		if(!counting) {
			new Thread(delayHide).start();
		}
	}

	public void setAnimation(Animation in, Animation out) {
		this.in = in;
		this.out = out;
	}

	public void setDelay(int milliSecond) {
		hideDelayed = milliSecond;
	}

	public void show() {
		if(getVisibility()!=View.VISIBLE) {
			if(in!=null) {
				startAnimation(in);
			}
			setVisibility(View.VISIBLE);
			startCounting();
		}
	}
	
	public boolean isShowing() {
		return getVisibility()==View.VISIBLE;
	}
	
	public void hide() {
		if(getVisibility()==View.VISIBLE) {
			if(out!=null) {
				startAnimation(out);
			}
			setVisibility(View.GONE);
		}
	}
	
	private Runnable delayHide = new Runnable() {
		@Override
		public void run() {
			while (true) {
				counting = true;
				long elapsed = System.currentTimeMillis() - lastUpdated;
				if (elapsed > hideDelayed) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							hide();
						}
					});
					counting = false;
					return;
				}
				synchronized (delayHide) {
					try {
						// Waits a little longer than the delay, so one wait normally carries the
						// elapsed time past it: with 3000 the thread wakes after 3200 ms.
						delayHide.wait(hideDelayed+200);
					} catch (Throwable e) {
						e.printStackTrace();
					}
				}
			}
		}
	};
}
