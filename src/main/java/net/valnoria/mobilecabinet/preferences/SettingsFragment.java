package net.valnoria.mobilecabinet.preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;

import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;

import net.valnoria.mobilecabinet.R;
import net.valnoria.mobilecabinet.services.WorkerJobService;
import net.valnoria.mobilecabinet.sip.SIPManager;

/**
 * Settings screen. The money notification is a cabinet setting, so it is enabled only when the
 * user is logged in; its changes are synced to the server.
 */
public class SettingsFragment extends PreferenceFragmentCompat
        implements SharedPreferences.OnSharedPreferenceChangeListener {

    private static final String ARG_LOGGED_IN = "logged-in";
    private static final String DIALOG_FRAGMENT_TAG = "androidx.preference.PreferenceFragment.DIALOG";

    private OnFragmentInteractionListener mListener;

    public static SettingsFragment newInstance(boolean loggedIn) {
        SettingsFragment fragment = new SettingsFragment();
        Bundle args = new Bundle();
        args.putBoolean(ARG_LOGGED_IN, loggedIn);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(R.xml.preferences, rootKey);
        boolean loggedIn = getArguments() != null && getArguments().getBoolean(ARG_LOGGED_IN);
        Preference money = findPreference(Keys.KEY_NOTIF_MONEY);
        if (money != null) {
            money.setEnabled(loggedIn);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        PreferenceManager.getDefaultSharedPreferences(getContext())
                .registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onPause() {
        PreferenceManager.getDefaultSharedPreferences(getContext())
                .unregisterOnSharedPreferenceChangeListener(this);
        super.onPause();
    }

    @Override
    public void onDisplayPreferenceDialog(Preference preference) {
        if (preference instanceof MoneyNotificationPreference) {
            // The dialog finds its preference through the target fragment and the key.
            MoneyNotificationDialogFragment dialog =
                    MoneyNotificationDialogFragment.newInstance(preference.getKey());
            dialog.setTargetFragment(this, 0);
            dialog.show(getFragmentManager(), DIALOG_FRAGMENT_TAG);
        } else {
            super.onDisplayPreferenceDialog(preference);
        }
    }

    /**
     * MoneyNotificationPreference writes its values through Keys and fires no preference change
     * listener, so the stored keys are watched instead.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        Context context = getContext();
        if (context == null) {
            return;
        }
        if (Keys.KEY_NOTIF_MONEY.equals(key) || Keys.KEY_NOTIF_MONEY_ENABLE.equals(key)) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                // API < 21
                if (mListener != null) {
                    mListener.syncPreferences();
                }
            } else {
                // API >= 21
                WorkerJobService.schedulePreferenceSyncJob(context);
            }
        } else if (Keys.KEY_AUTO_LOGIN.equals(key)) {
            // Schedules the hotspot job, or cancels it when auto-login is off. Below API 21 the
            // hotspot worker checks the setting when it starts.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                WorkerJobService.scheduleHotspotJob(context, true);
            }
        } else if (Keys.KEY_ECHO_SUPPRESS.equals(key)) {
            // Applies from the next call.
            SIPManager.getInstance().setEchoSuppression(Keys.isEchoSuppressionEnabled(context));
        }
    }

    public interface OnFragmentInteractionListener {
        void syncPreferences();
    }
}
