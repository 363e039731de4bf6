// Stand-in for Google Play services Maps' com.google.android.gms.maps.model.GroundOverlayOptions (no Play services on the host).
package com.google.android.gms.maps.model;

/**
 * An image laid on the ground: its anchor point (fractions of the image, 0,0 = top left) sits at
 * the location, and the image is width metres wide.
 */
public final class GroundOverlayOptions {
    private BitmapDescriptor mImage;
    private float mAnchorU = 0.5f;
    private float mAnchorV = 0.5f;
    private LatLng mLocation;
    private float mWidth;

    public GroundOverlayOptions image(BitmapDescriptor image) {
        mImage = image;
        return this;
    }

    public GroundOverlayOptions anchor(float u, float v) {
        mAnchorU = u;
        mAnchorV = v;
        return this;
    }

    public GroundOverlayOptions position(LatLng location, float width) {
        mLocation = location;
        mWidth = width;
        return this;
    }

    public BitmapDescriptor getImage() {
        return mImage;
    }

    public float getAnchorU() {
        return mAnchorU;
    }

    public float getAnchorV() {
        return mAnchorV;
    }

    public LatLng getLocation() {
        return mLocation;
    }

    public float getWidth() {
        return mWidth;
    }
}
