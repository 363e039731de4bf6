/*
 * Tracks phone call state to tell whether an answered or outgoing call has just ended. A single
 * receiver instance is registered on the application context and fed phone-state broadcasts. Going
 * off-hook then idle sets a pending flag, and the next off-hook clears it. Other code reads the
 * flag through a static getter, which returns false while nothing is registered.
 */
package net.valnoria.mobilecabinet;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.telephony.TelephonyManager;

public class TelephonyActionReceiver extends BroadcastReceiver {

    private static final int PHONE_STATE_IDLE = TelephonyManager.CALL_STATE_IDLE;
    private static final int PHONE_STATE_RINGING = TelephonyManager.CALL_STATE_RINGING;
    private static final int PHONE_STATE_OFFHOOK = TelephonyManager.CALL_STATE_OFFHOOK;

    /**
     * Only one instance; a second registerReceiver call does nothing.
     */
    private static TelephonyActionReceiver sInstance;

    private TelephonyActionReceiver() {}

    private int mLastState = PHONE_STATE_IDLE;
    private boolean mPendingPhoneCallEndNotification;

    public static void registerReceiver(Context context) {
        if (null == sInstance) {
            sInstance = new TelephonyActionReceiver();
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
            // The application context keeps the registration alive past the component that asked
            // for it.
            context.getApplicationContext().registerReceiver(sInstance, intentFilter);
        }
    }

    public static void unregisterReceiver(Context context) {
        if (null != sInstance) {
            context.getApplicationContext().unregisterReceiver(sInstance);
            // A later registration starts over with idle state and no pending flag.
            sInstance = null;
        }
    }

    // events

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (action != null) {
            if (action.equals(TelephonyManager.ACTION_PHONE_STATE_CHANGED)) {
                if (intent.hasExtra(TelephonyManager.EXTRA_STATE)) {
                    String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
                    if (TelephonyManager.EXTRA_STATE_IDLE.equals(state)) {
                        // Only off-hook to idle sets the flag; ringing then idle, a missed or
                        // rejected call, does not.
                        if (PHONE_STATE_OFFHOOK == mLastState) {
                            mPendingPhoneCallEndNotification = true;
                        }
                        mLastState = PHONE_STATE_IDLE;
                    } else if (TelephonyManager.EXTRA_STATE_RINGING.equals(state)) {
                        mLastState = PHONE_STATE_RINGING;
                    } else if (TelephonyManager.EXTRA_STATE_OFFHOOK.equals(state)) {
                        // A new active call cancels any pending end-of-call flag.
                        mPendingPhoneCallEndNotification = false;
                        mLastState = PHONE_STATE_OFFHOOK;
                    }
                }
            }
        }
    }

    /**
     * Reading does not clear the flag; it stays true until the next off-hook or unregister.
     */
    public static boolean getPhoneCallEndNotification() {
        if (null == sInstance)
            return false;

        return sInstance.mPendingPhoneCallEndNotification;
    }
}
