/*
 * Starting screen of the free Wi-Fi page. Its buttons open the enter, add-number, map and feedback
 * screens, start a trial, and record the user's location as a desired location. The location path
 * runs from the want button through the location permission to onPermissionGranted, the last known
 * location and addDesiredLocation, which queues the location for sending. The trial path shows
 * progress and asks the listener for a trial. onFreeWifiError then hides progress and shows the
 * message, while onLoggedIn, or an update reporting a free Wi-Fi connection, switches to the
 * status screen.
 */
package net.valnoria.mobilecabinet.fragments;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentManager;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import net.valnoria.mobilecabinet.R;
import net.valnoria.mobilecabinet.ViewPagerAdapter;
import net.valnoria.mobilecabinet.net.ConnectState;
import net.valnoria.mobilecabinet.net.DesiredLocation;
import net.valnoria.mobilecabinet.net.DesiredLocationQueue;
import net.valnoria.mobilecabinet.services.WorkerJobService;

public class FreeWifiMainFragment extends BaseFreeWifiFragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_freewifi_main, container, false);

        initBaseView(view, savedInstanceState);

        view.findViewById(R.id.button_enter).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v) {
                if (mListener == null)
                    return;

                // A logged-in user with no free Wi-Fi numbers goes to the add-number screen;
                // anyone else, including a logged-out user, goes to the enter screen.
                if (mListener.getCabinetState().getLoginState() && mListener.getFreeWifiNumbers().isEmpty())
                    mListener.replaceFragment(ViewPagerAdapter.ITEM_FREEWIFI, FreeWifiAddNumberFragment.class, FreeWifiMainFragment.class);
                else
                    mListener.replaceFragment(ViewPagerAdapter.ITEM_FREEWIFI, FreeWifiEnterFragment.class, FreeWifiMainFragment.class);
            }
        });
        view.findViewById(R.id.button_try).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v) {
                if (mListener == null)
                    return;

                attemptUseTrialMode();
            }
        });
        view.findViewById(R.id.button_want).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v) {
                if (mListener == null)
                    return;

                // The location client is created before asking, so a grant that comes back through
                // onPermissionGranted can go straight to getLastLocation.
                mListener.createFusedLocationProviderClient();
                mListener.getLocationPermission(FreeWifiMainFragment.this,
                        R.string.permission_rationale_location1);
            }
        });
        view.findViewById(R.id.button_map).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.replaceFragment(ViewPagerAdapter.ITEM_FREEWIFI, FreeWifiMapFragment.class,
                            FreeWifiMainFragment.class);
                }
            }
        });
        view.findViewById(R.id.button_feedback).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.replaceFragment(ViewPagerAdapter.ITEM_FREEWIFI, FreeWifiFeedbackFragment.class,
                            FreeWifiMainFragment.class);
                }
            }
        });

        return view;
    }

    @Override
    public void onPermissionGranted(String permission) {
        // The actual permission state is checked again; without permission no location is read.
        if (!mListener.isLocationPermissionGranted())
            return;

        mListener.getLastLocation(new OnCompleteListener<Location>()
        {
            @Override
            public void onComplete(Task<Location> task)
            {
                // A failed lookup ends silently. A successful one with no known location shows a
                // dialog asking the user to turn location on, and the dialog's positive button
                // opens the system location settings.
                if (!task.isSuccessful()) {
                    return;
                }
                Location location = task.getResult();

                if (location != null) {
                    addDesiredLocation(location);
                } else {
                    // getFragmentManager returns null once the fragment is detached, and in that
                    // case no dialog is shown.
                    FragmentManager fm = getFragmentManager();

                    if (fm != null)
                        NoticeDialogFragment.newInstance(getTag() , R.string.require_location,
                                R.string.text_enable).show(fm, "requireLocationDialog");
                }
            }
        });
    }

    @Override
    public void onNoticeDialogPositiveClick(Object data) {
        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        this.startActivity(intent);
    }

    @Override
    public Object onReplace(boolean isPush, Object data) {
        return 1;
    }

    @Override
    public void onUpdateState() {
        super.onUpdateState();

        // Updates can arrive before a listener or connect state exists; those are ignored.
        if (mListener == null || mListener.getConnectState() == null)
            return;

        if (mListener.getConnectState().isConnectedToFreeWifi()) {
            showProgress(false);
            setFreeWifiStatusFragment();
        }
    }

    @Override
    public void onFreeWifiError(String message) {
        showProgress(false);
        alertUser(0, message);
    }

    @Override
    public void onLoggedIn() {
        showProgress(false);
        setFreeWifiStatusFragment();
    }

    private void addDesiredLocation(Location location) {
        DesiredLocation desiredLocation;
        boolean success = false;
        Context context = getContext();

        if (context != null) {
            // Stamped with the current time in milliseconds since the epoch.
            desiredLocation = new DesiredLocation(location.getLatitude(),
                    location.getLongitude(), System.currentTimeMillis());

            // Only a location the queue accepts is sent. Below Android 5.0 (API 21) the listener
            // sends it at once; on newer versions a WorkerJobService job is scheduled.
            success = DesiredLocationQueue.updateQueue(context, desiredLocation);
            if (success) {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    if (mListener != null)
                        mListener.sendDesiredLocation();
                } else
                    WorkerJobService.scheduleDesiredLocationSendJob(context);
            }
        }
        // The user is told either way. With no context, or when the queue rejects the location,
        // success stays false and the in-processing message appears instead of request accepted.
        alertUser(success ? R.string.request_accepted : R.string.request_in_processing);
    }

    private void attemptUseTrialMode() {
        hideSoftKeyboard();
        // The status picks the outcome. DISCONNECTED, OTHER or OTHER_SLOW gives a can't-proceed
        // alert with the reason. FREEWIFI_UNREADY or FREEWIFI_AUTH shows progress and starts the
        // trial. Any other status does nothing.
        int status = mListener.getConnectState().getStatus();

        switch (status) {
            case ConnectState.DISCONNECTED:
                alertUser(R.string.cant_proceed, R.string.status_no_connection);
                break;

            case ConnectState.OTHER:
            case ConnectState.OTHER_SLOW:
                alertUser(R.string.cant_proceed, R.string.need_freewifi);
                break;

            case ConnectState.FREEWIFI_UNREADY:
            case ConnectState.FREEWIFI_AUTH:
                showProgress(true);
                mListener.hotspotTrial();
                break;

            default:
                break;
        }

    }
}
