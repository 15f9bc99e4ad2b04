/*
 * Small replacement for the imagezoom library's ImageViewTouch: an ImageView with just the members
 * the picture viewer calls (no pinch zoom); a reset fits the picture into the view. The published
 * artifact lacks setImageBitmapReset and setSingleTapAction.
 */
package it.sephiroth.android.library.imagezoom;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.ImageView;

public class ImageViewTouch extends ImageView {
	private Runnable singleTapAction;
	private final GestureDetector gestureDetector;

	public ImageViewTouch(Context context, AttributeSet attrs) {
		super(context, attrs);
		setScaleType(ScaleType.MATRIX);
		gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				return true;
			}

			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {
				if (singleTapAction != null) {
					singleTapAction.run();
				}
				return true;
			}
		});
	}

	/**
	 * Shows the bitmap; with reset the whole picture is fitted into the view and centred.
	 */
	public void setImageBitmapReset(Bitmap bitmap, boolean reset) {
		setImageBitmap(bitmap);
		if (reset) {
			fit();
		}
	}

	/** A picture set before layout, or a view that changes its size, is fitted again. */
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		fit();
	}

	private void fit() {
		Drawable d = getDrawable();
		Matrix m = new Matrix();
		if (d != null && getWidth() > 0 && getHeight() > 0) {
			float scale = Math.min((float) getWidth() / d.getIntrinsicWidth(),
					(float) getHeight() / d.getIntrinsicHeight());
			m.setScale(scale, scale);
			m.postTranslate((getWidth() - d.getIntrinsicWidth() * scale) / 2,
					(getHeight() - d.getIntrinsicHeight() * scale) / 2);
		}
		setImageMatrix(m);
	}

	/**
	 * Moves the picture to the middle of the view on the asked axes.
	 */
	public void center(boolean horizontal, boolean vertical) {
		Drawable d = getDrawable();
		if (d == null) {
			return;
		}
		Matrix m = new Matrix(getImageMatrix());
		RectF rect = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
		m.mapRect(rect);
		float dx = horizontal ? (getWidth() - rect.width()) / 2 - rect.left : 0;
		float dy = vertical ? (getHeight() - rect.height()) / 2 - rect.top : 0;
		m.postTranslate(dx, dy);
		setImageMatrix(m);
	}

	/**
	 * A confirmed single tap runs the action; null clears it.
	 */
	public void setSingleTapAction(Runnable action) {
		singleTapAction = action;
	}

	public void dispose() {
		setImageBitmap(null);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Only confirmed single taps act here; the library's ImageViewTouch also scrolls the
		// picture and zooms on double tap.
		return gestureDetector.onTouchEvent(event);
	}
}
