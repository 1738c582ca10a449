// Plain stand-in for the Google Maps add-on (com.google.android.maps): no tiles, no renderer.
package com.google.android.maps;

import java.util.ArrayList;
import java.util.List;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

/**
 * A plain map: a flat background, the overlays drawn in list order, and child views pinned to
 * GeoPoints. The projection is linear around the centre: at zoom z the world's 360 degrees span
 * 256 * 2^z pixels, on both axes (north is up).
 *
 * Touches: every event goes to the overlays, topmost (last added) first, until one returns true.
 * An ACTION_UP that no overlay consumed is a tap when the finger stayed within the touch slop of
 * its ACTION_DOWN and was lifted before the long-press timeout (clock time between the two
 * events): the overlays are then asked topmost first, and a hit on an ItemizedOverlay marker
 * calls that overlay's onTap(index).
 */
public class MapView extends ViewGroup {
	private static final int BACKGROUND = 0xFFE8E4D8;

	private final List<Overlay> mOverlays = new ArrayList<Overlay>();
	private final MapController mController = new MapController(this);
	private final Projection mProjection = new Projection() {
		public Point toPixels(GeoPoint in, Point out) {
			if (out == null)
				out = new Point();
			double scale = e6PerPixel(mController.mZoom);
			GeoPoint c = mController.mCenter;
			out.x = getWidth() / 2 + (int) Math.round((in.getLongitudeE6() - c.getLongitudeE6()) / scale);
			out.y = getHeight() / 2 - (int) Math.round((in.getLatitudeE6() - c.getLatitudeE6()) / scale);
			return out;
		}

		public GeoPoint fromPixels(int x, int y) {
			double scale = e6PerPixel(mController.mZoom);
			GeoPoint c = mController.mCenter;
			return new GeoPoint(c.getLatitudeE6() - (int) Math.round((y - getHeight() / 2) * scale),
					c.getLongitudeE6() + (int) Math.round((x - getWidth() / 2) * scale));
		}
	};

	// the press being followed for a tap
	private float mDownX, mDownY;
	private long mDownClock;
	private boolean mTap;

	/**
	 * The apiKey attribute is ignored in this stub, while the add-on's MapView requires one.
	 */
	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** Microdegrees per pixel at a zoom level. */
	static double e6PerPixel(int zoom) {
		return 360E6 / (256.0 * (1 << zoom));
	}

	/** The same mutable list on every call. */
	public List<Overlay> getOverlays() {
		return mOverlays;
	}

	public MapController getController() {
		return mController;
	}

	public Projection getProjection() {
		return mProjection;
	}

	/** There are no zoom controls. */
	public void setBuiltInZoomControls(boolean on) {
	}

	// centre or zoom changed: move the pinned children and redraw
	void mapChanged() {
		requestLayout();
		invalidate();
	}

	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		measureChildren(widthMeasureSpec, heightMeasureSpec);
	}

	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		Point p = new Point();
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() == View.GONE)
				continue;
			int w = child.getMeasuredWidth();
			int h = child.getMeasuredHeight();
			int x = 0, y = 0;
			if (child.getLayoutParams() instanceof LayoutParams) {
				LayoutParams lp = (LayoutParams) child.getLayoutParams();
				mProjection.toPixels(lp.point, p);
				x = p.x;
				y = p.y;
				if ((lp.alignment & Gravity.HORIZONTAL_GRAVITY_MASK) == Gravity.CENTER_HORIZONTAL)
					x -= w / 2;
				if ((lp.alignment & Gravity.VERTICAL_GRAVITY_MASK) == Gravity.BOTTOM)
					y -= h;
			}
			child.layout(x, y, x + w, y + h);
		}
	}

	protected void dispatchDraw(Canvas canvas) {
		canvas.drawColor(BACKGROUND);
		// Each overlay gets only the non-shadow pass in this stub, while the add-on calls draw
		// twice, shadow first.
		for (Overlay o : new ArrayList<Overlay>(mOverlays))
			o.draw(canvas, this, false);
		super.dispatchDraw(canvas);
	}

	public boolean onTouchEvent(MotionEvent event) {
		// a copy, as overlays may change the list while handling the event
		List<Overlay> overlays = new ArrayList<Overlay>(mOverlays);
		boolean consumed = false;
		for (int i = overlays.size() - 1; i >= 0 && !consumed; i--)
			consumed = overlays.get(i).onTouchEvent(event, this);

		int action = event.getAction();
		if (action == MotionEvent.ACTION_DOWN) {
			mDownX = event.getX();
			mDownY = event.getY();
			mDownClock = SystemClock.uptimeMillis();
			mTap = true;
		} else {
			int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
			if (Math.abs(event.getX() - mDownX) > slop || Math.abs(event.getY() - mDownY) > slop)
				mTap = false;
		}
		if (action == MotionEvent.ACTION_UP && mTap && !consumed
				&& SystemClock.uptimeMillis() - mDownClock < ViewConfiguration.getLongPressTimeout()) {
			for (int i = overlays.size() - 1; i >= 0; i--)
				if (overlays.get(i).tapAt((int) event.getX(), (int) event.getY(), this))
					break;
		}
		if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)
			mTap = false;
		// Drags are taken but never pan the map, unlike the add-on.
		return true;
	}

	/** Places a child at a GeoPoint (mode MODE_MAP) with the given alignment. */
	public static class LayoutParams extends ViewGroup.LayoutParams {
		public static final int MODE_MAP = 0;
		public static final int BOTTOM_CENTER = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;

		public int mode = MODE_MAP;
		public GeoPoint point;
		public int alignment;

		public LayoutParams(int width, int height, GeoPoint point, int alignment) {
			super(width, height);
			this.point = point;
			this.alignment = alignment;
		}
	}
}
