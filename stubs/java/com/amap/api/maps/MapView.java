// Stand-in for the AMap 3D map SDK (com.amap.api:3dmap), whose real jar holds native
// libraries the JVM cannot load. Only the members GDMapActivity uses, in plain Java.
package com.amap.api.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import com.amap.api.maps.model.BitmapDescriptor;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;

import java.util.List;

/**
 * A plain map view: a flat background with the markers' icons drawn at their places. Its first
 * layout reports the map as loaded; a tap (down and up without dragging) on a marker's icon calls
 * the marker click listener, elsewhere the map click listener; a drag pans the camera.
 * Before it is laid out, its size is taken to be the display's so the visible region is not empty.
 */
public class MapView extends FrameLayout {
	private static final int DEFAULT_ICON_PX = 32;

	private final AMap map = new AMap(this);
	private final SparseArray<Drawable> icons = new SparseArray<>();
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
	private final int touchSlop;
	private boolean loaded;
	private float downX, downY, lastX, lastY;
	private boolean dragging;

	public MapView(Context context) {
		this(context, null);
	}

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setWillNotDraw(false);
		setClickable(true);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public AMap getMap() {
		return map;
	}

	public void onCreate(Bundle savedInstanceState) {
	}

	public void onResume() {
	}

	public void onPause() {
	}

	public void onDestroy() {
		map.markers().clear();
		icons.clear();
	}

	int mapWidth() {
		if (getWidth() > 0) return getWidth();
		DisplayMetrics dm = getResources().getDisplayMetrics();
		return dm.widthPixels > 0 ? dm.widthPixels : 480;
	}

	int mapHeight() {
		if (getHeight() > 0) return getHeight();
		DisplayMetrics dm = getResources().getDisplayMetrics();
		return dm.heightPixels > 0 ? dm.heightPixels : 800;
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		if (!loaded) {
			loaded = true;
			map.mapLoaded();
		}
	}

	private Drawable iconOf(BitmapDescriptor d) {
		if (d == null || d.getResourceId() == 0) return null;
		Drawable icon = icons.get(d.getResourceId());
		if (icon == null) {
			try {
				icon = getContext().getResources().getDrawable(d.getResourceId(), getContext().getTheme());
			} catch (RuntimeException e) {
				return null;
			}
			icons.put(d.getResourceId(), icon);
		}
		return icon;
	}

	/** The screen rectangle of a marker's icon, placed by its anchor over its point. */
	private Rect boundsOf(Marker m, Projection p) {
		int w = DEFAULT_ICON_PX, h = DEFAULT_ICON_PX;
		BitmapDescriptor d = m.getIcon();
		Bitmap bmp = d != null ? d.getBitmap() : null;
		Drawable icon = iconOf(d);
		if (bmp != null && bmp.getWidth() > 0 && bmp.getHeight() > 0) {
			w = bmp.getWidth();
			h = bmp.getHeight();
		} else if (icon != null && icon.getIntrinsicWidth() > 0 && icon.getIntrinsicHeight() > 0) {
			w = icon.getIntrinsicWidth();
			h = icon.getIntrinsicHeight();
		}
		Point pt = p.toScreenLocation(m.getPosition());
		int left = Math.round(pt.x - m.getAnchorU() * w);
		int top = Math.round(pt.y - m.getAnchorV() * h);
		return new Rect(left, top, left + w, top + h);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		canvas.drawColor(0xFFF2EFE9);
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		Projection p = map.getProjection();
		for (Marker m : map.markers()) {
			if (m.getPosition() == null) continue;
			Rect r = boundsOf(m, p);
			BitmapDescriptor d = m.getIcon();
			Drawable icon = iconOf(d);
			if (d != null && d.getBitmap() != null) {
				canvas.drawBitmap(d.getBitmap(), null, r, paint);
			} else if (icon != null) {
				icon.setBounds(r);
				icon.draw(canvas);
			} else {
				paint.setColor(0xFFE53935);
				canvas.drawCircle(r.exactCenterX(), r.exactCenterY(), r.width() / 2f, paint);
			}
		}
	}

	/** The topmost marker whose icon (with a few pixels' margin) holds the point, or null. */
	private Marker markerAt(float x, float y) {
		Projection p = map.getProjection();
		List<Marker> list = map.markers();
		int margin = Math.max(2, touchSlop / 2);
		for (int i = list.size() - 1; i >= 0; i--) {
			Marker m = list.get(i);
			if (m.getPosition() == null) continue;
			Rect r = boundsOf(m, p);
			r.inset(-margin, -margin);
			if (r.contains(Math.round(x), Math.round(y))) return m;
		}
		return null;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downX = lastX = event.getX();
			downY = lastY = event.getY();
			dragging = false;
			return true;
		case MotionEvent.ACTION_MOVE:
			if (!dragging && Math.hypot(event.getX() - downX, event.getY() - downY) > touchSlop) {
				dragging = true;
			}
			if (dragging) {
				pan(event.getX(), event.getY(), false);
			}
			return true;
		case MotionEvent.ACTION_UP:
			if (dragging) {
				pan(event.getX(), event.getY(), true);
			} else {
				Marker hit = markerAt(event.getX(), event.getY());
				LatLng place = map.getProjection().fromScreenLocation(
						new Point(Math.round(event.getX()), Math.round(event.getY())));
				map.tap(hit, place);
			}
			dragging = false;
			return true;
		case MotionEvent.ACTION_CANCEL:
			if (dragging) {
				map.setCamera(map.getCameraPosition(), true);
			}
			dragging = false;
			return true;
		default:
			return super.onTouchEvent(event);
		}
	}

	/** Moves the camera so the map follows the finger from the last point to (x, y). */
	private void pan(float x, float y, boolean finished) {
		CameraPosition c = map.getCameraPosition();
		Projection p = map.getProjection();
		Point centre = p.toScreenLocation(c.target);
		LatLng target = p.fromScreenLocation(new Point(
				Math.round(centre.x - (x - lastX)), Math.round(centre.y - (y - lastY))));
		lastX = x;
		lastY = y;
		map.setCamera(new CameraPosition(target, c.zoom, c.tilt, c.bearing), finished);
	}
}
