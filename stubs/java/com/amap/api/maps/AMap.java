// Stand-in for the AMap 3D map SDK (com.amap.api:3dmap), whose real jar holds native
// libraries the JVM cannot load. Only the members GDMapActivity uses, in plain Java.
package com.amap.api.maps;

import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * The map controller of a MapView: camera, markers and listeners. Camera moves take effect at
 * once (animateCamera too) and call the camera-change listener; the view's first layout calls
 * the map-loaded listener; taps on the view call the marker or map click listener.
 */
public final class AMap {

	public interface OnCameraChangeListener {
		void onCameraChange(CameraPosition position);

		void onCameraChangeFinish(CameraPosition position);
	}

	public interface OnMapLoadedListener {
		void onMapLoaded();
	}

	public interface OnMapClickListener {
		void onMapClick(LatLng latLng);
	}

	public interface OnMarkerClickListener {
		boolean onMarkerClick(Marker marker);
	}

	private final MapView view;
	private final UiSettings uiSettings = new UiSettings();
	private final List<Marker> markers = new ArrayList<>();
	private CameraPosition camera = new CameraPosition(new LatLng(39.90923, 116.397428), 10, 0, 0);
	private boolean myLocationEnabled;

	private OnCameraChangeListener cameraChangeListener;
	private OnMapLoadedListener mapLoadedListener;
	private OnMapClickListener mapClickListener;
	private OnMarkerClickListener markerClickListener;

	AMap(MapView view) {
		this.view = view;
	}

	public UiSettings getUiSettings() {
		return uiSettings;
	}

	public void setMyLocationEnabled(boolean enabled) {
		myLocationEnabled = enabled;
	}

	public boolean isMyLocationEnabled() {
		return myLocationEnabled;
	}

	public CameraPosition getCameraPosition() {
		return camera;
	}

	public void moveCamera(CameraUpdate update) {
		camera = update.position;
		view.invalidate();
		if (cameraChangeListener != null) {
			cameraChangeListener.onCameraChange(camera);
			cameraChangeListener.onCameraChangeFinish(camera);
		}
	}

	/** Moves at once (no animation frames) and reports the move like moveCamera. */
	public void animateCamera(CameraUpdate update) {
		moveCamera(update);
	}

	public Projection getProjection() {
		return new Projection(camera, view.mapWidth(), view.mapHeight());
	}

	public Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker(options);
		markers.add(marker);
		view.invalidate();
		return marker;
	}

	/** Removes every marker. */
	public void clear() {
		markers.clear();
		view.invalidate();
	}

	/** The markers whose place is inside the visible region. */
	public List<Marker> getMapScreenMarkers() {
		LatLngBounds bounds = getProjection().getVisibleRegion().latLngBounds;
		List<Marker> list = new ArrayList<>();
		for (Marker m : markers) {
			if (m.getPosition() != null && bounds.contains(m.getPosition())) {
				list.add(m);
			}
		}
		return list;
	}

	public void setOnCameraChangeListener(OnCameraChangeListener listener) {
		cameraChangeListener = listener;
	}

	public void setOnMapLoadedListener(OnMapLoadedListener listener) {
		mapLoadedListener = listener;
	}

	public void setOnMapClickListener(OnMapClickListener listener) {
		mapClickListener = listener;
	}

	public void setOnMarkerClickListener(OnMarkerClickListener listener) {
		markerClickListener = listener;
	}

	// ---- called by MapView ----

	List<Marker> markers() {
		return markers;
	}

	void setCamera(CameraPosition position, boolean finished) {
		camera = position;
		view.invalidate();
		if (cameraChangeListener != null) {
			if (finished) {
				cameraChangeListener.onCameraChangeFinish(camera);
			} else {
				cameraChangeListener.onCameraChange(camera);
			}
		}
	}

	void mapLoaded() {
		if (mapLoadedListener != null) {
			mapLoadedListener.onMapLoaded();
		}
	}

	void tap(Marker marker, LatLng place) {
		if (marker != null) {
			if (markerClickListener != null) {
				markerClickListener.onMarkerClick(marker);
			}
		} else if (mapClickListener != null) {
			mapClickListener.onMapClick(place);
		}
	}
}
