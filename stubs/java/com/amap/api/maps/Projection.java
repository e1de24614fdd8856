// Stand-in for the AMap 3D map SDK (com.amap.api:3dmap), whose real jar holds native
// libraries the JVM cannot load. Only the members GDMapActivity uses, in plain Java.
package com.amap.api.maps;

import android.graphics.Point;

import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;
import com.amap.api.maps.model.VisibleRegion;

/**
 * Screen/geographic conversion for one camera position and view size, by Web Mercator:
 * 256-pixel tiles, the world 256 * 2^zoom pixels wide, the camera target at the view's centre.
 */
public final class Projection {
	private static final double MAX_LAT = 85.05112878;

	private final CameraPosition camera;
	private final int width;
	private final int height;

	Projection(CameraPosition camera, int width, int height) {
		this.camera = camera;
		this.width = width;
		this.height = height;
	}

	private double worldSize() {
		return 256.0 * Math.pow(2, camera.zoom);
	}

	private static double worldX(double lng, double world) {
		return (lng + 180.0) / 360.0 * world;
	}

	private static double worldY(double lat, double world) {
		double phi = Math.toRadians(Math.max(-MAX_LAT, Math.min(MAX_LAT, lat)));
		return (1 - Math.log(Math.tan(phi) + 1 / Math.cos(phi)) / Math.PI) / 2 * world;
	}

	/** The pixel in the map view where a point is shown. */
	public Point toScreenLocation(LatLng p) {
		double world = worldSize();
		double x = worldX(p.longitude, world) - worldX(camera.target.longitude, world) + width / 2.0;
		double y = worldY(p.latitude, world) - worldY(camera.target.latitude, world) + height / 2.0;
		return new Point((int) Math.round(x), (int) Math.round(y));
	}

	/** The point shown at a pixel of the map view. */
	public LatLng fromScreenLocation(Point p) {
		return fromScreen(p.x, p.y);
	}

	LatLng fromScreen(double sx, double sy) {
		double world = worldSize();
		double x = worldX(camera.target.longitude, world) + sx - width / 2.0;
		double y = worldY(camera.target.latitude, world) + sy - height / 2.0;
		double lng = x / world * 360.0 - 180.0;
		double n = Math.PI * (1 - 2 * y / world);
		double lat = Math.toDegrees(Math.atan(Math.sinh(n)));
		return new LatLng(Math.max(-MAX_LAT, Math.min(MAX_LAT, lat)), lng);
	}

	public VisibleRegion getVisibleRegion() {
		LatLng nearLeft = fromScreen(0, height);
		LatLng nearRight = fromScreen(width, height);
		LatLng farLeft = fromScreen(0, 0);
		LatLng farRight = fromScreen(width, 0);
		LatLngBounds bounds = new LatLngBounds(nearLeft, farRight);
		return new VisibleRegion(nearLeft, nearRight, farLeft, farRight, bounds);
	}
}
