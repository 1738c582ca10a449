// Plain stand-in for the Google Maps add-on (com.google.android.maps): no tiles, no renderer.
package com.google.android.maps;

import java.util.ArrayList;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.Drawable;

/**
 * Markers at points. populate() reads size() and createItem(i) once; each marker is drawn with
 * its bounds around the item's projected point, and a tap inside those bounds calls onTap(index).
 */
public abstract class ItemizedOverlay<Item extends OverlayItem> extends Overlay {
	private Drawable mDefaultMarker;
	private ArrayList<Item> mItems = new ArrayList<Item>();

	public ItemizedOverlay(Drawable defaultMarker) {
		mDefaultMarker = defaultMarker;
	}

	/** Bounds centred on the point. */
	protected static Drawable boundCenter(Drawable d) {
		int w = d.getIntrinsicWidth();
		int h = d.getIntrinsicHeight();
		d.setBounds(-w / 2, -h / 2, w - w / 2, h - h / 2);
		return d;
	}

	/** Bounds with the bottom centre on the point. */
	protected static Drawable boundCenterBottom(Drawable d) {
		int w = d.getIntrinsicWidth();
		int h = d.getIntrinsicHeight();
		d.setBounds(-w / 2, -h, w - w / 2, 0);
		return d;
	}

	protected abstract Item createItem(int i);

	public abstract int size();

	protected final void populate() {
		ArrayList<Item> items = new ArrayList<Item>();
		int n = size();
		for (int i = 0; i < n; i++)
			items.add(createItem(i));
		mItems = items;
	}

	protected boolean onTap(int index) {
		return false;
	}

	private Drawable markerOf(Item item) {
		return item.mMarker != null ? item.mMarker : mDefaultMarker;
	}

	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		// Shadow passes draw nothing in this stub, unlike the add-on, which also draws a shadow
		// for each marker.
		if (shadow)
			return;
		Point p = new Point();
		// Markers are drawn in index order here, while the add-on by default orders them by
		// latitude.
		for (Item item : mItems) {
			mapView.getProjection().toPixels(item.mPoint, p);
			canvas.save();
			canvas.translate(p.x, p.y);
			markerOf(item).draw(canvas);
			canvas.restore();
		}
	}

	// The item drawn last (on top) is hit first.
	boolean tapAt(int x, int y, MapView mapView) {
		Point p = new Point();
		for (int i = mItems.size() - 1; i >= 0; i--) {
			Item item = mItems.get(i);
			mapView.getProjection().toPixels(item.mPoint, p);
			if (markerOf(item).getBounds().contains(x - p.x, y - p.y))
				return onTap(i);
		}
		return false;
	}
}
