/*
 * A TextView that shows a message and hides itself hideDelayed milliseconds after the last
 * setMsg(). setMsg() sets the text, shows the view, stamps lastUpdated and starts the timer thread
 * again if counting is false. delayHide polls the elapsed time on a background thread and posts
 * the hide to the handler. The posted task checks the time again on the handler's thread and
 * restarts counting instead of hiding when a newer message arrived.
 */
package clx.lib;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.widget.TextView;

public class MsgBox extends TextView {
	
	private Animation in;
	private Animation out;
	private long hideDelayed = 3000;
	private Handler handler = new Handler();
	private boolean counting = false;
	private long lastUpdated;
	
	public MsgBox(Context context) {
		super(context);
		// lastUpdated is still 0 here, so the first check is already past the delay and a hide is
		// posted at once. A visible view is hidden unless a message is set before that post runs.
		startCounting();
	}
	
	public MsgBox(Context context, AttributeSet attrs) {
		super(context, attrs);
		startCounting();	
	}
	
	public MsgBox(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		startCounting();
	}
	
	private void startCounting() {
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

	public void setMsg(CharSequence msg) {
		setText(msg);
		show();
		invalidate();
		lastUpdated = System.currentTimeMillis();
		startCounting();
	}
	
	public void show() {
		if(getVisibility()!=View.VISIBLE) {
			if(in!=null) {
				startAnimation(in);
			}
			setVisibility(View.VISIBLE);
		}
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
							// A message set since the check keeps its full time on screen.
							if (System.currentTimeMillis() - lastUpdated > hideDelayed) {
								hide();
							} else {
								startCounting();
							}
						}
					});
					counting = false;
					return;
				}
				synchronized (delayHide) {
					try {
						delayHide.wait(hideDelayed+200);
					} catch (Throwable e) {
						e.printStackTrace();
					}
				}
			}
		}
	};
}
