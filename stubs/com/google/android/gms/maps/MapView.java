// Stand-in for Google Play services maps' MapView: the real library can't be had here (no Play
// services host, so the real one never hands out a map). This one is a plain FrameLayout that owns a
// stand-in GoogleMap, hands it to getMapAsync callbacks (posted to the main thread), draws the map's
// polylines and markers in onDraw (Web Mercator around the camera target, 256 dp tiles, no tiles
// drawn), and pans the camera on drag while scroll gestures are enabled.
package com.google.android.gms.maps;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;

import java.util.List;

public class MapView extends FrameLayout {

    private static final double MAX_LATITUDE = 85.05112878;

    private final GoogleMap mMap = new GoogleMap(this);
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path mPath = new Path();
    private final SparseArray<Drawable> mIcons = new SparseArray<>();
    private boolean mDestroyed;
    private float mLastTouchX;
    private float mLastTouchY;

    public MapView(Context context) {
        super(context);
        setWillNotDraw(false);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
    }

    public MapView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setWillNotDraw(false);
    }

    /**
     * The options argument is ignored here, while the library's MapView applies them (camera, map
     * type and UI settings) to the map it creates.
     */
    public MapView(Context context, GoogleMapOptions options) {
        super(context);
        setWillNotDraw(false);
    }

    /** The callback gets the map on a later turn of the main looper, unless onDestroy came first. */
    public void getMapAsync(OnMapReadyCallback callback) {
        // Unlike the library, which requires getMapAsync to be called on the main thread, this
        // stub accepts a call from any thread.
        mHandler.post(() -> {
            if (!mDestroyed)
                callback.onMapReady(mMap);
        });
    }

    public void onCreate(Bundle savedInstanceState) {
        mDestroyed = false;
    }

    public void onStart() {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onStop() {
    }

    public void onDestroy() {
        mDestroyed = true;
        mMap.stopAnimation();
    }

    public void onLowMemory() {
        mIcons.clear();
    }

    /** Nothing is saved: the map's content lives as long as this view. */
    public void onSaveInstanceState(Bundle outState) {
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        switch (mMap.getMapType()) {
            case GoogleMap.MAP_TYPE_NORMAL:
                canvas.drawColor(0xffe9e5dc);
                break;
            case GoogleMap.MAP_TYPE_SATELLITE:
            case GoogleMap.MAP_TYPE_HYBRID:
                canvas.drawColor(0xff3b4a34);
                break;
            default:
                canvas.drawColor(0xffeeeeee);
                break;
        }

        float[] point = new float[2];
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        mPaint.setStrokeJoin(Paint.Join.ROUND);
        for (Polyline polyline : mMap.getPolylines()) {
            List<LatLng> points = polyline.getPoints();
            mPath.rewind();
            for (int i = 0; i < points.size(); i++) {
                project(points.get(i), point);
                if (i == 0)
                    mPath.moveTo(point[0], point[1]);
                else
                    mPath.lineTo(point[0], point[1]);
            }
            mPaint.setColor(polyline.getColor());
            mPaint.setStrokeWidth(polyline.getWidth());
            canvas.drawPath(mPath, mPaint);
        }

        float density = getResources().getDisplayMetrics().density;
        mPaint.setStyle(Paint.Style.FILL);
        for (Marker marker : mMap.getMarkers()) {
            if (marker.getPosition() == null)
                continue;
            project(marker.getPosition(), point);
            Drawable icon = marker.getIcon() == null ? null : icon(marker.getIcon().getResourceId());
            if (icon != null) {
                // Anchored at the middle of its bottom edge, like the default pin.
                int w = icon.getIntrinsicWidth() > 0 ? icon.getIntrinsicWidth() : (int) (32 * density);
                int h = icon.getIntrinsicHeight() > 0 ? icon.getIntrinsicHeight() : (int) (32 * density);
                icon.setBounds((int) point[0] - w / 2, (int) point[1] - h, (int) point[0] + w - w / 2, (int) point[1]);
                icon.draw(canvas);
            } else {
                float r = 8 * density;
                mPath.rewind();
                mPath.moveTo(point[0], point[1]);
                mPath.lineTo(point[0] - r * 0.8f, point[1] - r * 1.6f);
                mPath.lineTo(point[0] + r * 0.8f, point[1] - r * 1.6f);
                mPath.close();
                mPaint.setColor(0xffe53935);
                canvas.drawPath(mPath, mPaint);
                canvas.drawCircle(point[0], point[1] - r * 2, r, mPaint);
                mPaint.setColor(Color.WHITE);
                canvas.drawCircle(point[0], point[1] - r * 2, r / 3, mPaint);
            }
        }
    }

    /**
     * Only drag panning is handled here; the library's MapView also zooms on pinch and double tap,
     * rotates, tilts and flings, so those gestures have no effect in this stub.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!mMap.getUiSettings().isScrollGesturesEnabled())
            return super.onTouchEvent(event);

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (getParent() != null)
                    getParent().requestDisallowInterceptTouchEvent(true);
                break;
            case MotionEvent.ACTION_MOVE:
                CameraPosition camera = mMap.getCameraPosition();
                double world = tileSize() * Math.pow(2, camera.zoom);
                double x = mercatorX(camera.target.longitude) - (event.getX() - mLastTouchX) / world;
                double y = mercatorY(camera.target.latitude) - (event.getY() - mLastTouchY) / world;
                mMap.moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition.Builder()
                        .target(new LatLng(latitudeOf(Math.max(0, Math.min(1, y))), longitudeOf(x - Math.floor(x))))
                        .zoom(camera.zoom)
                        .tilt(camera.tilt)
                        .bearing(camera.bearing)
                        .build()));
                break;
            default:
                break;
        }
        mLastTouchX = event.getX();
        mLastTouchY = event.getY();
        return true;
    }

    /** Screen position of a point: the camera target sits in the middle of the padded area. */
    private void project(LatLng latLng, float[] out) {
        // Bearing and tilt are ignored in this projection, while the library rotates and tilts the
        // drawn map by them, so with a nonzero bearing or tilt the positions differ.
        CameraPosition camera = mMap.getCameraPosition();
        double world = tileSize() * Math.pow(2, camera.zoom);
        float centerX = (mMap.mPadding.left + getWidth() - mMap.mPadding.right) / 2f;
        float centerY = (mMap.mPadding.top + getHeight() - mMap.mPadding.bottom) / 2f;
        out[0] = (float) (centerX + (mercatorX(latLng.longitude) - mercatorX(camera.target.longitude)) * world);
        out[1] = (float) (centerY + (mercatorY(latLng.latitude) - mercatorY(camera.target.latitude)) * world);
    }

    private Drawable icon(int resourceId) {
        if (mIcons.indexOfKey(resourceId) < 0) {
            Drawable drawable = null;
            try {
                drawable = getContext().getDrawable(resourceId);
            } catch (Resources.NotFoundException e) {
                // drawn as the default pin
            }
            mIcons.put(resourceId, drawable);
        }
        return mIcons.get(resourceId);
    }

    /** Pixels of one tile at zoom 0. */
    double tileSize() {
        return 256 * getResources().getDisplayMetrics().density;
    }

    /** Web Mercator: longitude -180..180 to 0..1. */
    static double mercatorX(double longitude) {
        return (longitude + 180) / 360;
    }

    /** Web Mercator: latitude to 0 (north) .. 1 (south). */
    static double mercatorY(double latitude) {
        double sin = Math.sin(Math.toRadians(Math.max(-MAX_LATITUDE, Math.min(MAX_LATITUDE, latitude))));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    static double longitudeOf(double x) {
        return x * 360 - 180;
    }

    static double latitudeOf(double y) {
        return 360 * Math.atan(Math.exp((0.5 - y) * 2 * Math.PI)) / Math.PI - 90;
    }
}
