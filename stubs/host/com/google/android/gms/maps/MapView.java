// Stand-in for Google Play services Maps' com.google.android.gms.maps.MapView (no Play services on the host).
package com.google.android.gms.maps;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

/**
 * A view holding one GoogleMap. It draws no tiles: it shows the map's ground overlay picture.
 * The camera is kept across onSaveInstanceState/onCreate.
 */
public class MapView extends FrameLayout {
    private static final String KEY_LATITUDE = "camera_latitude";
    private static final String KEY_LONGITUDE = "camera_longitude";
    private static final String KEY_ZOOM = "camera_zoom";

    private final ImageView mOverlayView;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private GoogleMap mMap;

    public MapView(Context context) {
        this(context, null);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mOverlayView = new ImageView(context);
        mOverlayView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        addView(mOverlayView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        mMap = new GoogleMap(this);
    }

    public void onCreate(Bundle savedInstanceState) {
        if (savedInstanceState != null && savedInstanceState.containsKey(KEY_ZOOM)) {
            mMap.setCameraPosition(new CameraPosition(
                    new LatLng(savedInstanceState.getDouble(KEY_LATITUDE),
                            savedInstanceState.getDouble(KEY_LONGITUDE)),
                    savedInstanceState.getFloat(KEY_ZOOM)));
        }
    }

    /**
     * The callback gets the map on the main thread, after this call returns, as with the real view.
     */
    public void getMapAsync(final OnMapReadyCallback callback) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mMap != null) {
                    callback.onMapReady(mMap);
                }
            }
        });
    }

    public void onSaveInstanceState(Bundle outState) {
        CameraPosition position = mMap != null ? mMap.getCameraPosition() : null;
        if (position != null) {
            outState.putDouble(KEY_LATITUDE, position.target.latitude);
            outState.putDouble(KEY_LONGITUDE, position.target.longitude);
            outState.putFloat(KEY_ZOOM, position.zoom);
        }
    }

    // A still picture has nothing to start, resume, pause, stop or free.
    public void onStart() {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onStop() {
    }

    public void onLowMemory() {
    }

    /**
     * The map is gone after this: no later getMapAsync callback runs and the picture is cleared.
     */
    public void onDestroy() {
        mHandler.removeCallbacksAndMessages(null);
        mMap = null;
        showOverlay(0);
    }

    /**
     * 0 clears the picture.
     */
    void showOverlay(int resourceId) {
        if (resourceId != 0) {
            mOverlayView.setImageResource(resourceId);
        } else {
            mOverlayView.setImageDrawable(null);
        }
    }
}
