// Stand-in for the AMap 3D map SDK (com.amap.api:3dmap), whose real jar holds native
// libraries the JVM cannot load. Only the members GDMapActivity uses, in plain Java.
package com.amap.api.maps.model;

/** Where the camera looks: target, zoom level, tilt and bearing (the last two are kept, not drawn). */
public final class CameraPosition {
	public final LatLng target;
	public final float zoom;
	public final float tilt;
	public final float bearing;

	public CameraPosition(LatLng target, float zoom, float tilt, float bearing) {
		this.target = target;
		this.zoom = Math.max(3f, Math.min(20f, zoom));
		this.tilt = tilt;
		this.bearing = bearing;
	}

	@Override
	public String toString() {
		return "target=" + target + " zoom=" + zoom;
	}
}
