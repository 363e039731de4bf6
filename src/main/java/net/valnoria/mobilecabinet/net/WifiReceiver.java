/*
 * Provides a static helper that returns the last known location, trying the GPS, network and
 * passive providers in that order and returning the first non-null fix, or null when none has one
 * or there is no location service.
 */
package net.valnoria.mobilecabinet.net;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

public class WifiReceiver {
    /**
     * Callback for scan results and reconnection events; nothing in this class invokes it.
     */
    public interface Listener {
        void onScanResults(AccessPointList apList);
        void onReconnect(String ssid, int networkId, String bssid, int rssi);
    }

    public static android.location.Location getLastLocation(Context context) {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (lm != null) {
            for (String provider: new String[] { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER, LocationManager.PASSIVE_PROVIDER }) {
                try {
                    android.location.Location location = lm.getLastKnownLocation(provider);
                    if (location != null) {
                        return location;
                    }
                } catch (SecurityException | IllegalArgumentException ignores) {
                }
            }
        }
        return null;
    }
}
