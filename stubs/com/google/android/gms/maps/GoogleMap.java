// Stand-in for Google Play services maps' GoogleMap: the real library can't be had here (no Play
// services host). It keeps what the app puts on the map (markers, polylines, camera, map type, UI
// settings, padding, max zoom) for the stand-in MapView to draw and for tests to read.
package com.google.android.gms.maps;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.graphics.Rect;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class GoogleMap {

    public static final int MAP_TYPE_NONE = 0;
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;
    public static final int MAP_TYPE_HYBRID = 4;

    private static final float MAX_ZOOM = 21;

    public interface OnCameraMoveListener {
        void onCameraMove();
    }

    public interface CancelableCallback {
        void onFinish();

        void onCancel();
    }

    final Rect mPadding = new Rect();
    private final MapView mMapView;
    private final Runnable mRedraw;
    private final UiSettings mUiSettings = new UiSettings();
    private final List<Marker> mMarkers = new ArrayList<>();
    private final List<Polyline> mPolylines = new ArrayList<>();
    private CameraPosition mCameraPosition = new CameraPosition.Builder().target(new LatLng(0, 0)).build();
    private int mMapType = MAP_TYPE_NORMAL;
    private float mMaxZoom = MAX_ZOOM;
    private OnCameraMoveListener mOnCameraMoveListener;
    private ValueAnimator mAnimator;
    private CancelableCallback mAnimationCallback;

    GoogleMap(MapView mapView) {
        mMapView = mapView;
        mRedraw = mapView::invalidate;
    }

    public UiSettings getUiSettings() {
        return mUiSettings;
    }

    public int getMapType() {
        return mMapType;
    }

    public void setMapType(int type) {
        mMapType = type;
        mMapView.invalidate();
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, mRedraw);
        mMarkers.add(marker);
        mMapView.invalidate();
        return marker;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(options, mRedraw);
        mPolylines.add(polyline);
        mMapView.invalidate();
        return polyline;
    }

    /** Removes all markers and polylines; the camera stays. */
    public void clear() {
        mMarkers.clear();
        mPolylines.clear();
        mMapView.invalidate();
    }

    /** Stand-in only, for tests: the markers on the map, oldest first. */
    public List<Marker> getMarkers() {
        return Collections.unmodifiableList(mMarkers);
    }

    /** Stand-in only, for tests: the polylines on the map, oldest first. */
    public List<Polyline> getPolylines() {
        return Collections.unmodifiableList(mPolylines);
    }

    public CameraPosition getCameraPosition() {
        return mCameraPosition;
    }

    public void setOnCameraMoveListener(OnCameraMoveListener listener) {
        mOnCameraMoveListener = listener;
    }

    /**
     * Stops a running animation (its callback gets onCancel) and jumps. Throws IllegalStateException
     * for a bounds update whose width or height, less twice the padding, is not positive.
     */
    public void moveCamera(CameraUpdate update) {
        CameraPosition to = resolve(update);
        stopAnimation();
        setCamera(to);
    }

    /** Animates target, zoom, tilt and bearing linearly; the camera move listener hears every step. */
    public void animateCamera(CameraUpdate update, int durationMs, CancelableCallback callback) {
        CameraPosition from = mCameraPosition;
        CameraPosition to = resolve(update);
        stopAnimation();
        if (durationMs <= 0) {
            setCamera(to);
            if (callback != null)
                callback.onFinish();
            return;
        }

        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f).setDuration(durationMs);
        animator.addUpdateListener(animation -> {
            float f = animation.getAnimatedFraction();
            setCamera(new CameraPosition.Builder()
                    .target(new LatLng(from.target.latitude + (to.target.latitude - from.target.latitude) * f,
                            from.target.longitude + (to.target.longitude - from.target.longitude) * f))
                    .zoom(from.zoom + (to.zoom - from.zoom) * f)
                    .tilt(from.tilt + (to.tilt - from.tilt) * f)
                    .bearing(from.bearing + (to.bearing - from.bearing) * f)
                    .build());
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // A cancelled animation is no longer mAnimator, and stopAnimation told its callback.
                if (mAnimator != animation)
                    return;
                CancelableCallback finished = mAnimationCallback;
                mAnimator = null;
                mAnimationCallback = null;
                if (finished != null)
                    finished.onFinish();
            }
        });
        mAnimator = animator;
        mAnimationCallback = callback;
        animator.start();
    }

    /** The camera zoom is kept at or below this from now on. */
    public void setMaxZoomPreference(float maxZoomPreference) {
        mMaxZoom = maxZoomPreference;
        if (mCameraPosition.zoom > mMaxZoom)
            setCamera(mCameraPosition);
    }

    /** The camera target is drawn in the middle of the area left inside the padding. */
    public void setPadding(int left, int top, int right, int bottom) {
        mPadding.set(left, top, right, bottom);
        mMapView.invalidate();
    }

    void stopAnimation() {
        if (mAnimator == null)
            return;
        ValueAnimator animator = mAnimator;
        CancelableCallback cancelled = mAnimationCallback;
        mAnimator = null;
        mAnimationCallback = null;
        animator.cancel();
        if (cancelled != null)
            cancelled.onCancel();
    }

    private void setCamera(CameraPosition position) {
        mCameraPosition = new CameraPosition.Builder()
                .target(position.target)
                .zoom(Math.max(0, Math.min(mMaxZoom, position.zoom)))
                .tilt(position.tilt)
                .bearing(position.bearing)
                .build();
        mMapView.invalidate();
        if (mOnCameraMoveListener != null)
            mOnCameraMoveListener.onCameraMove();
    }

    private CameraPosition resolve(CameraUpdate update) {
        CameraPosition.Builder builder = new CameraPosition.Builder()
                .target(mCameraPosition.target)
                .zoom(mCameraPosition.zoom)
                .tilt(mCameraPosition.tilt)
                .bearing(mCameraPosition.bearing);
        if (update.mPosition != null) {
            return update.mPosition;
        } else if (update.mBounds != null) {
            // Fits the Mercator box of the bounds into width x height less the padding on each side.
            int width = update.mWidth - 2 * update.mPadding;
            int height = update.mHeight - 2 * update.mPadding;
            if (width <= 0 || height <= 0)
                throw new IllegalStateException("No bounds can be fitted before the map view has a width and a height.");
            LatLngBounds bounds = update.mBounds;
            double x1 = MapView.mercatorX(bounds.southwest.longitude);
            double x2 = MapView.mercatorX(bounds.northeast.longitude);
            double y1 = MapView.mercatorY(bounds.northeast.latitude);
            double y2 = MapView.mercatorY(bounds.southwest.latitude);
            double tile = mMapView.tileSize();
            double zoom = mMaxZoom;
            if (x2 > x1)
                zoom = Math.min(zoom, Math.log(width / ((x2 - x1) * tile)) / Math.log(2));
            if (y2 > y1)
                zoom = Math.min(zoom, Math.log(height / ((y2 - y1) * tile)) / Math.log(2));
            builder.target(new LatLng(MapView.latitudeOf((y1 + y2) / 2), MapView.longitudeOf((x1 + x2) / 2)))
                    .zoom((float) zoom);
        } else {
            builder.target(update.mTarget);
            if (!Float.isNaN(update.mZoom))
                builder.zoom(update.mZoom);
        }
        return builder.build();
    }
}
