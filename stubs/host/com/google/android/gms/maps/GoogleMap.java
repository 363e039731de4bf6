// Stand-in for Google Play services Maps' com.google.android.gms.maps.GoogleMap (no Play services on the host).
package com.google.android.gms.maps;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Process;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.GroundOverlay;
import com.google.android.gms.maps.model.GroundOverlayOptions;

/**
 * The map of one MapView. It keeps the camera, the my-location layer and the ground overlay, whose
 * picture the MapView shows.
 */
public final class GoogleMap {
    private final MapView mMapView;
    private final UiSettings mUiSettings = new UiSettings();
    private CameraPosition mCameraPosition;
    private boolean mMyLocationEnabled;
    private GroundOverlay mGroundOverlay;

    GoogleMap(MapView mapView) {
        mMapView = mapView;
    }

    public void moveCamera(CameraUpdate update) {
        mCameraPosition = update.mPosition;
    }

    public CameraPosition getCameraPosition() {
        return mCameraPosition;
    }

    public GroundOverlay addGroundOverlay(GroundOverlayOptions options) {
        mMapView.showOverlay(options.getImage().getResourceId());
        final GroundOverlay[] overlay = new GroundOverlay[1];
        overlay[0] = new GroundOverlay(new Runnable() {
            @Override
            public void run() {
                // Only the overlay on show is taken off the view.
                if (mGroundOverlay == overlay[0]) {
                    mGroundOverlay = null;
                    mMapView.showOverlay(0);
                }
            }
        });
        mGroundOverlay = overlay[0];
        return mGroundOverlay;
    }

    /**
     * Like the real map, needs a location permission and throws SecurityException without one.
     */
    public void setMyLocationEnabled(boolean enabled) {
        if (enabled) {
            Context context = mMapView.getContext();
            if (context.checkPermission(Manifest.permission.ACCESS_FINE_LOCATION,
                    Process.myPid(), Process.myUid()) != PackageManager.PERMISSION_GRANTED
                    && context.checkPermission(Manifest.permission.ACCESS_COARSE_LOCATION,
                    Process.myPid(), Process.myUid()) != PackageManager.PERMISSION_GRANTED) {
                throw new SecurityException("my location requires ACCESS_FINE_LOCATION or ACCESS_COARSE_LOCATION");
            }
        }
        mMyLocationEnabled = enabled;
    }

    public boolean isMyLocationEnabled() {
        return mMyLocationEnabled;
    }

    public UiSettings getUiSettings() {
        return mUiSettings;
    }

    void setCameraPosition(CameraPosition position) {
        mCameraPosition = position;
    }
}
