// Stand-in for Google Play services Maps' com.google.android.gms.maps.UiSettings (no Play services on the host).
package com.google.android.gms.maps;

/**
 * The map's controls; only the my-location button is kept.
 */
public final class UiSettings {
    private boolean mMyLocationButtonEnabled = true;

    UiSettings() {
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
        mMyLocationButtonEnabled = enabled;
    }

    public boolean isMyLocationButtonEnabled() {
        return mMyLocationButtonEnabled;
    }
}
