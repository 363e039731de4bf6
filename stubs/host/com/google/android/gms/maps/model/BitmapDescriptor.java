// Stand-in for Google Play services Maps' com.google.android.gms.maps.model.BitmapDescriptor (no Play services on the host).
package com.google.android.gms.maps.model;

/**
 * An image for the map, given by a drawable resource; MapView loads it with its own resources.
 */
public final class BitmapDescriptor {
    private final int mResourceId;

    BitmapDescriptor(int resourceId) {
        mResourceId = resourceId;
    }

    public int getResourceId() {
        return mResourceId;
    }
}
