// Stand-in for Google Play services Maps' com.google.android.gms.maps.model.CameraPosition (no Play services on the host).
package com.google.android.gms.maps.model;

/**
 * Where the camera looks: the centre and the zoom level.
 */
public final class CameraPosition {
    public final LatLng target;
    public final float zoom;

    public CameraPosition(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }
}
