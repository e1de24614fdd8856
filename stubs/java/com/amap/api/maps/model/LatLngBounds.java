// Stand-in for the AMap 3D map SDK (com.amap.api:3dmap), whose real jar holds native
// libraries the JVM cannot load. Only the members GDMapActivity uses, in plain Java.
package com.amap.api.maps.model;

/** A rectangle of latitude and longitude given by its south-west and north-east corners. */
public final class LatLngBounds {
	public final LatLng southwest;
	public final LatLng northeast;

	public LatLngBounds(LatLng southwest, LatLng northeast) {
		this.southwest = southwest;
		this.northeast = northeast;
	}

	public boolean contains(LatLng p) {
		return p.latitude >= southwest.latitude && p.latitude <= northeast.latitude
				&& p.longitude >= southwest.longitude && p.longitude <= northeast.longitude;
	}

	@Override
	public String toString() {
		return "southwest=" + southwest + " northeast=" + northeast;
	}
}
