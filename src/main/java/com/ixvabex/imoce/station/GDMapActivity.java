/*
 * Shows stations on an AMap map and lets the user pick one for details or navigation. Whenever the
 * map finishes loading or the camera stops, loadMap requests stations inside an enlarged copy of
 * the visible area. It skips the request while the view stays inside the area requested last. Each
 * reply replaces all markers, and every marker carries its station JSON. Tapping a marker fills
 * the detail panel through showDetail, which stores the id for doDetail and the coordinates for
 * doNavigate; tapping the map hides the panel. Location fixes recentre the camera until the user
 * first moves it.
 */
package com.ixvabex.imoce.station;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.amap.api.location.AMapLocation;
import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdate;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapView;
import com.amap.api.maps.Projection;
import com.amap.api.maps.UiSettings;
import com.amap.api.maps.model.BitmapDescriptor;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.VisibleRegion;
import com.valrivio.common.sketch.Actions;
import com.valrivio.common.sketch.Sketch;
import com.valrivio.common.utils.GpsUtil;
import com.valrivio.uiparts.views.ToastEx;
import com.ixvabex.imoce.Application;
import com.ixvabex.imoce.BaseActivity;
import com.ixvabex.imoce.LocationEvent;
import com.ixvabex.imoce.R;
import com.ixvabex.imoce.api.JsonInvoke;
import com.ixvabex.imoce.api.Service;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONArray;
import org.json.JSONObject;

public class GDMapActivity extends BaseActivity {

	private MapView mMapView			= null;
	private AMap mGDMap					= null;
	private int mStationId				= 0;
	/**
	 * Incremented for each request and passed as that request's tag. onOK uses it to drop any
	 * reply that is not for the newest request.
	 */
	private int mLatestSeqNum			= 0;
	
	/**
	 * Bounds of the last requested area, with X as longitude and Y as latitude. All four start at
	 * 0, so the first loadMap call with real coordinates finds the view outside and sends a
	 * request.
	 */
	double mSouthWestX					= 0;
	double mSouthWestY					= 0;
	double mNorthEastX					= 0;
	double mNorthEastY					= 0;
	
	/**
	 * Set once any camera move finishes; from then on updateMyLocation stops moving the camera.
	 */
	private boolean mHasMoved			= false;
	private LatLng mChoicedLatLng		= null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_station_map_gd);
		setTitle("门店", true);
		
		mMapView = (MapView)findViewById(R.id.gmapView);
		// MapView must receive the activity's lifecycle calls; this call and those in onResume,
		// onPause and onDestroy forward them.
		mMapView.onCreate(savedInstanceState);
		
		Sketch.set_visible(this, R.id.detail_panel, false);
		
		mGDMap = mMapView.getMap();
		UiSettings settings = mGDMap.getUiSettings();
		settings.setRotateGesturesEnabled(false);
		
		// A fixed starting centre at zoom 12, shown until a known location replaces it.
		LatLng ll = new LatLng(30.6974, 104.058424);
		mGDMap.setMyLocationEnabled(true);
		CameraPosition cameraPosition = new CameraPosition(ll, 12, 0, 0);
		CameraUpdate u = CameraUpdateFactory.newCameraPosition(cameraPosition);
		mGDMap.moveCamera(u);
		EventBus.getDefault().register(this);
		
		AMapLocation location = ((Application)getApplicationContext()).getLocation();
		// A latitude of 0.1 or less is treated as having no fix yet.
		if ( location != null && location.getLatitude() > 0.1 ) {
			updateMyLocation(location);
		}
		
	    mGDMap.setOnCameraChangeListener(new AMap.OnCameraChangeListener() {
			
			@Override
			public void onCameraChangeFinish(CameraPosition position) {
				Projection p = mGDMap.getProjection();
		        VisibleRegion vRegion = p.getVisibleRegion();
		        LatLngBounds bounds = vRegion.latLngBounds;
		        loadMap(bounds);
		        
		        mHasMoved = true;
			}
			
			@Override
			public void onCameraChange(CameraPosition position) {
			}
		});
	    
	    mGDMap.setOnMapLoadedListener(new AMap.OnMapLoadedListener() {
			
			@Override
			public void onMapLoaded() {
				Projection p = mGDMap.getProjection();
		        VisibleRegion vRegion = p.getVisibleRegion();
		        LatLngBounds bounds = vRegion.latLngBounds;
		        loadMap(bounds);
			}
		});
	    
	    mGDMap.setOnMapClickListener(new AMap.OnMapClickListener() {
			
			@Override
			public void onMapClick(LatLng latLng) {
				Sketch.set_visible(GDMapActivity.this, R.id.detail_panel, false);
			}
		});
	    
	    mGDMap.setOnMarkerClickListener(new AMap.OnMarkerClickListener() {
			
			@Override
			public boolean onMarkerClick(Marker clickedMarker) {
				try {
					// The cast works because loadMap attaches each station's JSON to its marker
					// with setObject.
					JSONObject marker = (JSONObject)clickedMarker.getObject();
					showDetail(marker);
				} catch ( Exception ex ) {
					ex.printStackTrace();
				}
				return false;
			}
		});
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Matches the register call in onCreate, so the bus stops delivering LocationEvent to this
		// activity once it is destroyed.
		EventBus.getDefault().unregister(this);
		mMapView.onDestroy();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		mMapView.onResume();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		mMapView.onPause();
	}
	
	@Subscribe
	public void onEventMainThread(LocationEvent event) {
		if ( event != null && event.getLocation() != null ) {
			AMapLocation location = event.getLocation();
			updateMyLocation(location);
		}
	}
	
	private void showDetail(JSONObject marker) throws Exception {
		// Saved for doDetail. It stays 0 if no marker has been tapped.
		mStationId = marker.getInt("id");
		Sketch.set_visible(this, R.id.detail_panel, true);
		JSONArray images = marker.getJSONArray("img");
		if ( images.length() > 0 ) {
			Sketch.set_niv(this, R.id.avatar, images.getString(0));
		}
		Sketch.set_tv(this, R.id.name, marker, "name");
		Sketch.set_tv(this, R.id.addr, marker, "address");
		
		// Types 0 and 1 get their own icons and any other value falls back to the third. This
		// mirrors how loadMap picks marker icons.
		int type = marker.getInt("type");
		switch ( type ) {
		case 0:
			Sketch.set_iv(this, R.id.type, R.drawable.station_type_rapid);
			break;
			
		case 1:
			Sketch.set_iv(this, R.id.type, R.drawable.station_type_repair);
			break;
			
		default:
			Sketch.set_iv(this, R.id.type, R.drawable.station_type_5s);
			break;
		}
		Sketch.set_tv(this, R.id.typeName, marker, "typeName");
		
		double meter = marker.getDouble("range");
		
		String distance = null;
		// Up to 1500 metres the distance is shown in whole metres, and above that in kilometres
		// with one decimal. For example, 1500 gives "1500M" and 2345 gives "2.3KM".
		if ( meter > 1500 ) {
			distance = String.format("%.1fKM", meter/1000);
		} else {
			distance = String.format("%.0fM", meter);
		}
		Sketch.set_tv(this, R.id.distance, distance);
		
		JSONObject loca = marker.getJSONObject("loca");
		mChoicedLatLng = new LatLng(loca.getDouble("latitude"), loca.getDouble("longitude"));
	}

	private void loadMap(LatLngBounds bound) {
		double southWestX = bound.southwest.longitude;
		double southWestY = bound.southwest.latitude;
		double northEastX = bound.northeast.longitude;
		double northEastY = bound.northeast.latitude;
		
		// Skips bounds whose west and east longitudes are both below 0.1.
		if ( southWestX < 0.1 && northEastX < 0.1 ) {
			return;
		}
		
		// Each block sets changed to false when its edge lies beyond both stored values. An edge
		// between them, inclusive, keeps it true, so the test works whichever way round the stored
		// bounds are.
		boolean changed = true;
		if ( changed ) {
			if ( southWestX > mSouthWestX && southWestX > mNorthEastX ) {
				changed = false;
			} else if ( southWestX < mSouthWestX && southWestX < mNorthEastX ) {
				changed = false;
			}
		}
		if ( changed ) {
			if ( northEastX > mSouthWestX && northEastX > mNorthEastX ) {
				changed = false;
			} else if ( northEastX < mSouthWestX && northEastX < mNorthEastX ) {
				changed = false;
			} 
		}
		if ( changed ) {
			if ( southWestY > mSouthWestY && southWestY > mNorthEastY ) {
				changed = false;
			} else if ( southWestY < mSouthWestY && southWestY < mNorthEastY ) {
				changed = false;
			}
		}
		if ( changed ) {
			if ( northEastY > mSouthWestY && northEastY > mNorthEastY ) {
				changed = false;
			} else if ( northEastY < mSouthWestY && northEastY < mNorthEastY ) {
				changed = false;
			} 
		}
		
		// changed stays true only when every edge lies within the region loaded last time.
		if ( changed ) {
			return;
		}
		
		// Each side grows by the original width and height, taken before the first side moves.
		double width = Math.abs(northEastX - southWestX);
		double height = Math.abs(northEastY - southWestY);
		if ( southWestX > northEastX ) {
			southWestX = southWestX + (southWestX-northEastX);
			northEastX = northEastX - width;
		} else {
			southWestX = southWestX - (northEastX - southWestX);
			northEastX = northEastX + width;
		}
		
		if ( southWestY > northEastY ) {
			southWestY = southWestY + (southWestY-northEastY);
			northEastY = northEastY - height;
		} else {
			southWestY = southWestY - (northEastY - southWestY);
			northEastY = northEastY + height;
		}
		
		// Stored before the request is sent. A camera stop inside this area therefore skips
		// reloading even while the reply is still pending.
		mSouthWestX = southWestX;
		mSouthWestY = southWestY;
		mNorthEastX = northEastX;
		mNorthEastY = northEastY;
		
		AMapLocation location = ((Application)getApplication()).getLocation();
		Service.stationInMap(southWestX, southWestY, northEastX, northEastY, location.getLongitude(), location.getLatitude(), this, new JsonInvoke.OnResultListener() {

			@Override
			public void onOK(JSONObject result, Object tag) {
				if ( mLatestSeqNum != (Integer)tag ) {
					return;
				}
				
				try {
					JSONArray markers = result.getJSONArray("data");
					// Clearing first means stations outside the new area disappear rather than
					// piling up across requests.
					mGDMap.clear();
					
					for ( int i = 0; i < markers.length(); ++i ) {
						JSONObject marker = markers.getJSONObject(i);
						JSONObject loca = marker.getJSONObject("loca");
						LatLng ll = new LatLng(loca.getDouble("latitude"), loca.getDouble("longitude"));
						
						BitmapDescriptor flag = null;
						int type = marker.getInt("type");
						switch ( type ) {
						case 0:
							flag = BitmapDescriptorFactory.fromResource(R.drawable.station_gps_type_rapid);
							break;
							
						case 1:
							flag = BitmapDescriptorFactory.fromResource(R.drawable.station_gps_type_repair);
							break;
							
						default:
							flag = BitmapDescriptorFactory.fromResource(R.drawable.station_gps_type_5s);
							break;
						}

						// Anchor (0.5, 1) places the icon's bottom centre on the station's point.
						MarkerOptions options = new MarkerOptions().position(ll).icon(flag).
								anchor(0.5f, 1);
						Marker overlay = mGDMap.addMarker(options);
						overlay.setObject(marker);
					}
				} catch ( Exception ex ) {
					ex.printStackTrace();
				}
			}

			@Override
			public void onNG(int errCode, String reason) {
				// ENO_NoData shows no toast. Old markers stay on the map, because clear only runs
				// on success.
				if ( errCode != JsonInvoke.ENO_NoData ) {
					Toast.makeText(GDMapActivity.this, reason, Toast.LENGTH_SHORT).show();
				}
			}
		}, ++mLatestSeqNum);
	}
	
	private void updateMyLocation(AMapLocation location) {
		// Recentres only before the first finished camera move, so a later fix never pulls the
		// view away from where the user panned.
		if ( !mHasMoved ) {
			LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());
			CameraPosition cameraPosition = new CameraPosition(latLng, 12, 0, 0);
			CameraUpdate u = CameraUpdateFactory.newCameraPosition(cameraPosition);
			mGDMap.animateCamera(u);
		}
	}

	public void doNavigate(View v) {
		if ( mChoicedLatLng != null ) {
			// Does nothing until a marker has been tapped. Only Actions.map sits inside the try,
			// so its exception produces the toast.
			GpsUtil.LatLng wgsPoint = GpsUtil.GCJ2WGSExact(new GpsUtil.LatLng(mChoicedLatLng.latitude, mChoicedLatLng.longitude));
			try {
				Actions.map(this, wgsPoint.longitude, wgsPoint.latitude);
			} catch ( Exception ex ) {
				ToastEx.makeText(this, "你尚未安装任何导航软件！", Toast.LENGTH_SHORT).show();
			}
		}
	}

	public void doDetail(View v) {
		Intent intent = new Intent(this, DetailActivity.class);
		// Passes the id saved by showDetail to DetailActivity, which loads the station by that id.
		intent.putExtra("stationId", mStationId);
		startActivity(intent);
	}
	
}
