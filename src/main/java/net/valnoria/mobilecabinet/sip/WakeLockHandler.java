package net.valnoria.mobilecabinet.sip;

import android.content.Context;
import android.os.PowerManager;

/**
 * Holds the proximity wake lock that turns the screen off while the phone is at the ear.
 */
class WakeLockHandler {
    private PowerManager.WakeLock mWakeLock;

    /** Acquires the lock once; further calls while it is held do nothing. */
    void enableProximityScreenOff(Context context) {
        if (mWakeLock == null) {
            PowerManager powerManager = (PowerManager) context.getApplicationContext()
                    .getSystemService(Context.POWER_SERVICE);
            mWakeLock = powerManager.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK,
                    "mobilecabinet:proximity");
            mWakeLock.setReferenceCounted(false);
        }
        if (!mWakeLock.isHeld()) {
            mWakeLock.acquire();
        }
    }

    /**
     * Releases the lock if held. With waitForNoProximity the screen stays off until the phone
     * leaves the ear.
     */
    void disableProximityScreenOff(boolean waitForNoProximity) {
        if (mWakeLock != null && mWakeLock.isHeld()) {
            mWakeLock.release(waitForNoProximity ? PowerManager.RELEASE_FLAG_WAIT_FOR_NO_PROXIMITY : 0);
        }
    }
}
