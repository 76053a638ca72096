/*
 * Extends Gallery to act as its own touch listener. Two-finger moves zoom the selected MyImageView
 * around the fingers' midpoint, and drags pan a zoomed image until its edge is reached before the
 * gallery scrolls. A fling moves one item and a long press asks for the desktop. Each gesture
 * reaches one ScaleOrTranslateListener through uiHandler messages, and the public scaling and
 * translating flags stay set for the owner to read and reset.
 */
package com.zalletia.belnenex;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Gallery;

import unnamed.AppLog;

/**
 * 自定义Gallery，实现手势监听和多点触控放大监听
 */
public class MyGallery extends Gallery implements View.OnTouchListener {
	/**
	 * Refreshed from getSelectedView before each gesture uses it; messages 0 and 1 read its scale
	 * and offsets.
	 */
	private MyImageView sImage;
	/**
	 * Finger distance at the first two-finger move since the last ACTION_DOWN; 0 means not yet
	 * recorded.
	 */
	private float startDistance;
	private float initialScale;
	/**
	 * Set by any pinch and never cleared in this class.
	 */
	public Boolean scaling = false;
	public Boolean translating = false;
	private ScaleOrTranslateListener listener;// 手势监听接口
	/**
	 * Built without a looper, so it runs on the thread that created the view: 0 scale, 1 pan, 2
	 * pinch under way, 3 long press.
	 */
	private Handler uiHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				if (listener != null) {
					float[] offsets = sImage.getOffsetFractions();
					listener.onScale(sImage.getScale(), offsets[0], offsets[1]);
				}
				break;
			case 1:
				if (listener != null) {
					float[] offsets = sImage.getOffsetFractions();
					listener.onTranslate(sImage.getScale(), offsets[0], offsets[1]);
				}
				break;
			case 2:
				if (listener != null) {
					listener.onScrollEnd(scaling);
				}
				break;
			case 3:
				if (listener != null) {
					listener.onDesktopRequest();
				}
				break;
			}
		}

	};

	public MyGallery(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setOnTouchListener(this);
	}

	public MyGallery(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOnTouchListener(this);
	}

	public MyGallery(Context context) {
		super(context);
		setOnTouchListener(this);
	}

	private boolean isRightward(MotionEvent e1, MotionEvent e2) {
		return e2.getX() > e1.getX();
	}

	public ScaleOrTranslateListener getScaleOrTranslateListener() {
		return listener;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		// super.onFling is not called, so a fling moves exactly one item instead of gliding.
		onKeyDown(isRightward(e1, e2) ? KeyEvent.KEYCODE_DPAD_LEFT
				: KeyEvent.KEYCODE_DPAD_RIGHT, null);
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {
		uiHandler.sendEmptyMessage(3);
		super.onLongPress(e);
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		// Set on every scroll; ImageControl's adapter reads and clears it.
		translating = true;
		View v = getSelectedView();
		if (v instanceof MyImageView) {
			sImage = (MyImageView) v;
			float[] values = new float[9];
			Matrix m = sImage.getImageMatrix();
			m.getValues(values);

			float width = sImage.getImageWidth() * sImage.getScale();
			float height = sImage.getImageHeight() * sImage.getScale();

			// A zoomed image larger than the gallery is panned instead of scrolling the gallery.
			// values[2] is the matrix X translation, so rightEdge is the image's right edge.
			if (((int) width > getWidth()) || ((int) height > getHeight())) {
				// With a 1000-pixel gallery, an image drawn 1600 wide at X translation -300 has
				// rightEdge 1300, so a leftward drag still pans it.
				float rightEdge = values[2];
				rightEdge += width;
				Rect rect = new Rect();
				sImage.getGlobalVisibleRect(rect);
				if (distanceX > 0) {// right to left
					// Pans left only while the left side is off-screen and the right edge has not
					// come inside the gallery.
					if (rect.left <= 0 && !(rightEdge < getWidth())) {
						sImage.translateImage(-distanceX, -distanceY);
						uiHandler.sendEmptyMessage(1);
						return false;
					}
				} else if (distanceX < 0) {//left to right
					// Pans right only while the right side is off-screen and the left edge has not
					// passed 0.
					if (rect.right >= getWidth() && !(values[2] > 0)) {
						sImage.translateImage(-distanceX, -distanceY);
						uiHandler.sendEmptyMessage(1);
						return false;
					}
				} else {
					// A purely vertical drag of a zoomed image is consumed without moving
					// anything.
					return false;
				}

			}
		}
		// Reached for an image that fits, or once a zoomed image's edge meets the gallery's, so
		// the gallery then scrolls to the neighbour.
		super.onScroll(e1, e2, distanceX, distanceY);
		return false;

	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		View el = getSelectedView();
		if (el instanceof MyImageView) {
			sImage = (MyImageView) el;
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				// Each new touch resets the pinch start and takes the current scale as the base.
				startDistance = 0;
				initialScale = sImage.getScale();
				AppLog.info("origanlScale== " + initialScale);
			}
			if (event.getAction() == MotionEvent.ACTION_MOVE) {
				if (event.getPointerCount() == 2) {// 双点触控缩放
					float x = event.getX(0) - event.getX(1);
					float y = event.getY(0) - event.getY(1);
					float currentDistance = (float) Math.sqrt(x * x + y * y);// 点0和点1
					
					scaling = true;
					uiHandler.sendEmptyMessage(2);

					// The first two-finger move only records the distance; later ones zoom by
					// current/start, so 200 to 300 pixels at base scale 1.5 gives 2.25.
					if (startDistance == 0) {
						startDistance = currentDistance;
					} else {
						float scale = currentDistance / startDistance;
						// Midpoint of the fingers: with x0 = 100 and x1 = 300, x is -200 and midx
						// is -100 + 300 = 200.
						float midx = x / 2 + event.getX(1);
						float midy = y / 2 + event.getY(1);
						sImage.zoomAt(initialScale * scale,midx,midy);
						uiHandler.sendEmptyMessage(0);
					}
				}
			}
		}
		// Returning false lets Gallery still handle the event for scrolling and flings.
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// On release the selected image is pulled back into bounds before Gallery handles the
		// event.
		if (event.getAction() == MotionEvent.ACTION_UP) {
			View v = getSelectedView();
			if (v instanceof MyImageView) {
				sImage = (MyImageView) v;
				sImage.keepInBounds(true, true);
			}
		}
		return super.onTouchEvent(event);
	}

	public void setScaleOrTranslateListener(ScaleOrTranslateListener listener) {
		this.listener = listener;
	}

	/**
	 * Callbacks get the current scale and the image's two offset fractions; onScrollEnd is called
	 * on every pinch move with the scaling flag.
	 */
	public interface ScaleOrTranslateListener {
		void onScale(float newScale, float scrollX, float scrollY);

		void onTranslate(float newScale, float scrollX, float scrollY);

		void onScrollEnd(Boolean scaling);

		void onDesktopRequest();
	}

}
