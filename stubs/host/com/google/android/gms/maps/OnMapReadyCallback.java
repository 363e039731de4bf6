// Stand-in for Google Play services Maps' com.google.android.gms.maps.OnMapReadyCallback (no Play services on the host).
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
