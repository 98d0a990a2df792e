/*
 * Hosts a FollowMapView, passes the fragment lifecycle on to it, and offers methods for the
 * hosting screen to draw a recorded trip, a live track line and a moving marker. The GoogleMap
 * arrives asynchronously; until then map is null and several public methods return early. The
 * listener is told once the map is ready, or straight away if it is set after that. showTrip loads
 * trip geometry through a PolyLineTask and keeps the result, so later calls redraw it without
 * loading again. The fragment is retained, so view-bound fields are cleared in onDestroyView while
 * the task and the loaded data stay.
 */
package com.valdefen.valdefen.fragments.RBMapFragment;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.valdefen.valdefen.R;
import com.valdefen.valdefen.globals.ValdeFenApplication;
import com.valdefen.valdefen.objects.LocationItemList;
import com.valdefen.valdefen.objects.Trip;
import com.valdefen.valdefen.statics.Logger;
import com.valdefen.valdefen.tasks.PolyLineTask;
import com.valdefen.valdefen.views.map.FollowMapView;

import java.lang.ref.WeakReference;
import java.util.List;

public class RBMapFragment extends Fragment implements PolyLineTask.PolyLineTaskListener {
	public interface RBMapFragmentListener {
		void onRBMapFragmentInitialized(RBMapFragment rbMapFragment);
	}

	private FollowMapView mapView;
	private GoogleMap map;
	private RBMapFragmentListener listener;
	private PolyLineTask polyLineTask;
	private PolyLineTask.TripVisualizationData polyLineData;
	/**
	 * Only the first updateCamera call uses the fixed start zoom; the fragment is retained, so a
	 * configuration change does not reset this flag.
	 */
	private boolean isFirstStart=true;

	// Line on map
	private Polyline currentLine;
	private Marker currentMarker;

	/**
	 * Static so that setMapLayer can reach it; each onCreate replaces it with a handler holding
	 * the newest fragment weakly.
	 */
	private static MessageHandler messageHandler;

	public static RBMapFragment newInstance() {
		return new RBMapFragment();
	}

	public void setViewReadyListener(RBMapFragmentListener listener) {
		this.listener=listener;
		// Covers a listener set after the map callback has already run, which would otherwise
		// never be notified.
		if(map!=null && listener!=null) { // Map is already initialized
			listener.onRBMapFragmentInitialized(this);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Set retain this fragment, so it doesn't get killed on configuration change
		setRetainInstance(true);
		messageHandler = new MessageHandler(this);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		View rootView=inflater.inflate(R.layout.fragment_rbmap, container, false);

		rootView.findViewById(R.id.layersButton).setOnClickListener(v -> onLayersButtonPressed());

		// Without Play services mapView stays null, so each lifecycle method below skips its
		// forward call and the map is never created.
		if(checkPlayServices(getActivity())) {
			mapView = (FollowMapView) rootView.findViewById(R.id.mapView);
			mapView.onCreate(savedInstanceState);
			mapView.getMapAsync(googleMap -> {
				map=googleMap;

				int currentMapType = GoogleMapLayers.getCurrentLayer();
				// Applies the stored layer, or no base map when communication is disabled, before
				// the listener starts using the map.
				if (currentMapType != map.getMapType()) {
					map.setMapType(currentMapType);
				}

				if (listener != null) {
					listener.onRBMapFragmentInitialized(RBMapFragment.this);
				}
			});
		}
		return rootView;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if(mapView!=null)
			mapView.onSaveInstanceState(outState);
	}

	@Override
	public void onStart() {
		super.onStart();
		if(mapView!=null)
			mapView.onStart();
	}

	@Override
	public void onResume() {
		super.onResume();
		if(mapView!=null)
			mapView.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
		if(mapView!=null)
			mapView.onPause();
	}

	@Override
	public void onStop() {
		super.onStop();
		if(mapView!=null)
			mapView.onStop();
	}

	@Override
	public void onDestroyView() {
		// The map, line and marker belong to the view being destroyed; clearing them makes later
		// calls return early until a new view's map arrives.
		if(mapView!=null) {
			mapView.onDestroy();
			mapView = null;
			map = null;
			currentMarker = null;
			currentLine = null;
		}
		super.onDestroyView();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Cancelled here rather than in onDestroyView because the task belongs to the retained
		// fragment and may outlive its views.
		if(polyLineTask!=null) {
			polyLineTask.cancel();
			polyLineTask.setListener(null);
		}
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		if(mapView!=null)
			mapView.onLowMemory();
	}

	private void onLayersButtonPressed() {
		// Show layer selector
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(getString(R.string.map_layers));
		builder.setItems(GoogleMapLayers.getSupportedLayers(getActivity()), (dialog, which) -> {
			// Select layer
			GoogleMapLayers.selectLayer(which);
			if (map != null)
				map.setMapType(GoogleMapLayers.getCurrentLayer());
			setMapLayer();
		});
		builder.create().show();
	}

	public void showTrip(Trip trip) {
		// There are three cases: nothing loaded or loading starts the task, loaded data is drawn
		// at once, and a running task makes the call do nothing because onCompleted will draw it.
		// The trip argument is only used for the first load.
		if(polyLineTask==null && polyLineData==null) {
			polyLineTask=new PolyLineTask(trip.getId());
			polyLineTask.setListener(this);
			polyLineTask.execute();
		} else if(polyLineData!=null) {
			showTripVisualizationData(polyLineData);
		}
	}

	@Override
	public void onCompleted(PolyLineTask.TripVisualizationData visualizationData) {
		polyLineData=visualizationData;

		// Without a ready map the data is only kept, and the next showTrip call draws it.
		if(map != null && mapView != null) {
			showTripVisualizationData(polyLineData);
		}
	}

	private void showTripVisualizationData(PolyLineTask.TripVisualizationData data) {
		// Removes everything drawn before, so only this trip's lines and markers are left.
		map.clear();

		for(PolylineOptions line:data.polylineOptions)
			map.addPolyline(line);

		if(data.startMarker!=null)
			map.addMarker(data.startMarker.title(getString(R.string.marker_title_start)));
		if(data.endMarker!=null)
			map.addMarker(data.endMarker.title(getString(R.string.marker_title_finish)));
		if(data.maxSpeedMarker!=null)
			map.addMarker(data.maxSpeedMarker
					.title(getString(R.string.map_marker_maximum_speed))
					.icon(BitmapDescriptorFactory.fromResource(R.drawable.map_pin_maxspeed)));

		try {
			// The padding is 10% of the view's shorter side, for example 108 px on a 1080x1920
			// view. The call throws IllegalStateException when the map cannot use that size, such
			// as before layout. In that case it is retried once after one second, and only if the
			// view still exists and has a non-zero size.
			map.moveCamera(CameraUpdateFactory.newLatLngBounds(data.bounds, mapView.getWidth(), mapView.getHeight(), (int)(Math.min(mapView.getWidth(),mapView.getHeight())*0.1)));
		} catch (IllegalStateException e) {
			Logger.logError(e.getMessage());
			mapView.postDelayed(() -> {
				if (mapView != null && mapView.getHeight() != 0 && mapView.getWidth() != 0)
					map.moveCamera(CameraUpdateFactory.newLatLngBounds(data.bounds, mapView.getWidth(), mapView.getHeight(), (int) (Math.min(mapView.getWidth(), mapView.getHeight()) * 0.1)));
			}, 1000);
		}
	}

	public void updateCamera(LatLng location) {
		// Move camera
		if (map != null) {
			// Later updates keep the user's current zoom and only move the target.
			float zoom = map.getCameraPosition().zoom;
			// Set start zoom only on the first camera update
			if (isFirstStart) {
				zoom = 12;
				isFirstStart = false;
			}
			map.moveCamera(CameraUpdateFactory.newLatLngZoom(location, zoom));

		}
	}

	public void animateCamera(LatLng location, int durationInMillis) {
		if(map == null)
			return;

		CameraPosition cameraPosition = new CameraPosition.Builder()
				.target(location)
				.zoom(map.getCameraPosition().zoom)
				.bearing(map.getCameraPosition().bearing)
				.tilt(map.getCameraPosition().tilt)
				.build();

		// The animation ends 16 ms before the given duration, so 300 becomes 284 ms. Zoom, bearing
		// and tilt are copied, so only the target moves.
		map.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition), durationInMillis - 16, null);
	}

	public void setMaxMapZoom(float zoom) {
		if(map!=null)
			map.setMaxZoomPreference(zoom);
	}

	public void drawLine(LocationItemList locations) {
		if(map==null)
			return;

		// Starts the live track over, and resets currentMarker so that a new marker is created
		// below.
		map.clear();
		currentMarker = null;
		PolylineOptions options=new PolylineOptions().color(Color.RED).width(5);
		if(locations!=null)
			for(int i=0;i<locations.size();i++)
				options.add(locations.getLocationItem(i).getLatLng());
		currentLine=map.addPolyline(options);

		if(locations!=null && locations.size()>0) {
			// The last location becomes the marker position and the camera target.
			LatLng current = options.getPoints().get(options.getPoints().size() - 1);
			currentMarker = map.addMarker(new MarkerOptions().position(current));
			updateCamera(current);
		}
	}

	public void addPointToLine(LatLng location) {
		if(currentLine==null)
			return;

		// The line's point list is extended and passed back through setPoints so the map draws the
		// new point.
		List<LatLng> points=currentLine.getPoints();
		points.add(location);
		currentLine.setPoints(points);

		// The marker is created here when drawLine had no points to place one.
		if(currentMarker==null)
			currentMarker=map.addMarker(new MarkerOptions().position(location));
		currentMarker.setPosition(location);
		animateCamera(location, 300);
	}

	public void setBottomPadding(int bottomPadding) {
		// The map is not checked here, so this must only be called after the map is ready.
		map.setPadding(0,0,0,bottomPadding);
	}

	public void showMarker(LatLng location) {
		if(map==null)
			return;

		if(currentMarker==null) {
			currentMarker=map.addMarker(new MarkerOptions().position(location));
			// Only a newly created marker is handed to the view to follow; later calls just move
			// it.
			mapView.setFollowMarker(currentMarker);
		} else {
			currentMarker.setPosition(location);
		}
	}

	public void setFollowMode(boolean followMode) {
		if(mapView!=null)
			mapView.setFollowMode(followMode);
	}

	// Set map layer
	public static void setMapLayer() {
		// No-op before the first onCreate; the handler then reapplies the stored layer to the
		// newest fragment's map.
		if(messageHandler!=null)
			messageHandler.sendEmptyMessage(0);
	}

	/**
	 * Check Google Play services availability
	 */
	private boolean checkPlayServices(Activity activity) {
		GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();
		int status = googleApiAvailability.isGooglePlayServicesAvailable(ValdeFenApplication.getAppContext());
		if (status != ConnectionResult.SUCCESS) {
			if(googleApiAvailability.isUserResolvableError(status)) {
				// Shows the system dialog that lets the user resolve the problem, with request
				// code 1.
				googleApiAvailability.getErrorDialog(activity, status, 1).show();
			} else {
				Logger.logDebug("This device is not supported.");
			}

            // Any status other than SUCCESS means no map is set up, whether or not the dialog was
            // shown.
            return false;
        }

        return true;
    }

	/**
	 * This handler is used to post messages on Map
	 */
	private static class MessageHandler extends Handler {
		private final WeakReference<RBMapFragment> mTarget;

		public MessageHandler(RBMapFragment target) {
			mTarget = new WeakReference<>(target);
		}

		@Override
		public void handleMessage(Message msg) {
			RBMapFragment target = mTarget.get();

			if (target == null) return;

			// Set map type
			if (target.map != null) {
				// Reads the stored layer again, so a change in communication state is also
				// applied.
				target.map.setMapType(GoogleMapLayers.getCurrentLayer());
			}
		}
	}
}
