/*
 * Shows the free Wi-Fi zone map. With an internet connection it shows a Google map with the zone
 * image laid over it and the device's position; without one it shows a bundled zoomable image.
 * onUpdateState passes the connection state to updateViewsVisibility, which swaps the two views
 * and either starts the async map load or loads the image. Once the map is ready, the camera moves
 * to a default point, the overlay is added and location permission is requested. A grant enables
 * the my-location layer and moves the camera to the last known location. The fragment forwards its
 * lifecycle calls to the MapView.
 */
package net.valnoria.mobilecabinet.fragments;

import android.graphics.PointF;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.davemorrissey.labs.subscaleview.ImageSource;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.GroundOverlay;
import com.google.android.gms.maps.model.GroundOverlayOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import net.valnoria.mobilecabinet.Logging;
import net.valnoria.mobilecabinet.R;

public class FreeWifiMapFragment extends BaseFragment
        implements OnMapReadyCallback
{
    private static final int DEFAULT_ZOOM = 14;
    private static final String MAPVIEW_BUNDLE_KEY = "MapViewBundleKey";
    /**
     * Camera target used until a device location is known, and again when none is found.
     */
    private final LatLng mDefaultLocation = new LatLng(48.571871, 39.308077);
    private MapView mMapView;
    private GroundOverlay mImageOverlay;
    /**
     * mMapVisible and mImageInitialized track which view is set up. Both are reset in
     * onDestroyView so a new view starts from neither.
     */
    private boolean mMapVisible;
    private LinearLayout mImageViewLayout;
    private GoogleMap mMap;
    private SubsamplingScaleImageView mImageView;
    private boolean mImageInitialized;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        Bundle mapViewBundle = savedInstanceState != null ?
                savedInstanceState.getBundle(MAPVIEW_BUNDLE_KEY) : null;

        View view = inflater.inflate(R.layout.fragment_freewifi_map, container, false);

        mImageViewLayout = view.findViewById(R.id.imageLayout);

        mImageView = view.findViewById(R.id.imageView);
        mImageView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        mImageView.setOnImageEventListener(new SubsamplingScaleImageView.DefaultOnImageEventListener()
        {
            @Override
            public void onReady() {
                mImageInitialized = true;

                // Shows the image at native scale, centred on its source. For a 2048 by 2048
                // source the centre point is (1024, 1024).
                mImageView.setScaleAndCenter(1.f, new PointF(
                        mImageView.getSWidth() / 2.f, mImageView.getSHeight() / 2.f));
            }
        });

        mMapView = view.findViewById(R.id.map);
        // The MapView gets onCreate with its own saved bundle; the lifecycle overrides below
        // forward the rest of its calls.
        mMapView.onCreate(mapViewBundle);

        ErrorMessage.show(view, R.string.status_no_connection, false);

        // Page swiping stays off while this screen is up. onDestroyView turns it back on, and
        // onVisibilityChange follows the screen's visibility.
        if (mListener != null)
            mListener.setPagingEnabled(false);

        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // MapView state is kept in its own nested bundle under MAPVIEW_BUNDLE_KEY, which
        // onCreateView passes back to mMapView.onCreate.
        Bundle mapViewBundle = outState.getBundle(MAPVIEW_BUNDLE_KEY);
        if (mapViewBundle == null) {
            mapViewBundle = new Bundle();
            outState.putBundle(MAPVIEW_BUNDLE_KEY, mapViewBundle);
        }

        if (mMapView != null)
            mMapView.onSaveInstanceState(mapViewBundle);
    }

    private void updateViewsVisibility(boolean isConnected) {
        if (isConnected) {
            // The switch to the map runs once per change. A repeated connected update while the
            // map is already shown does not request the map again.
            if (!mMapVisible) {
                mImageViewLayout.setVisibility(View.GONE);
                // recycle releases the offline image's resources while the map is shown.
                mImageView.recycle();

                mMapView.setVisibility(View.VISIBLE);

                initializeGoogleMap();

                mMapVisible = true;
            }
        } else {
            // Switches back to the bundled image when coming from the map, or when the image has
            // not reported ready yet, such as on the first offline update after the view is
            // created.
            if (mMapVisible || !mImageInitialized) {
                mImageViewLayout.setVisibility(View.VISIBLE);
                mImageView.setImage(ImageSource.resource(R.drawable.map2_2048x2048));

                mMapView.setVisibility(View.GONE);

                // The overlay goes away with the hidden map; the next onMapReady adds a new one.
                destroyMapOverlay();

                mMapVisible = false;
            }
        }
    }

    private void initializeGoogleMap() {
        if (mListener != null) mListener.createFusedLocationProviderClient();
        if (mMapView != null) mMapView.getMapAsync(this);
    }

    private void destroyMapOverlay() {
        if (mImageOverlay != null) {
            mImageOverlay.remove();
            mImageOverlay = null;
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;

        mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(mDefaultLocation, DEFAULT_ZOOM));

        LatLng center = new LatLng(48.614488, 39.230074);

        // The zone image is anchored by its top-left corner at center and stretched to 14,000
        // metres wide; its height follows the image's aspect ratio.
        mImageOverlay = mMap.addGroundOverlay(new GroundOverlayOptions()
                .image(BitmapDescriptorFactory.fromResource(R.drawable.map2_zone))
                .anchor(0, 0)
                .position(center, 14_000));

        // Permission is requested once the map exists. A grant comes back to onPermissionGranted,
        // which enables the location layer and moves the camera.
        if (mListener != null)
            mListener.getLocationPermission(this, R.string.permission_rationale_location1);
    }

    @Override
    public void onPermissionGranted(String permission) {
        updateLocationUI(mMap);
        getDeviceLocation(mMap);
    }

    private void updateLocationUI(GoogleMap map) {
        // Does nothing before onMapReady has set a map.
        if (map == null || mListener == null)
            return;

        try {
            // Without permission, the location layer and button are turned off and permission is
            // asked for again. setMyLocationEnabled throws SecurityException when permission is
            // missing, which the catch below handles.
            if (!mListener.isLocationPermissionGranted()) {
                map.setMyLocationEnabled(false);
                map.getUiSettings().setMyLocationButtonEnabled(false);
                mListener.getLocationPermission(this, R.string.permission_rationale_location1);
            } else {
                map.setMyLocationEnabled(true);
                map.getUiSettings().setMyLocationButtonEnabled(true);
            }
        } catch (SecurityException e)  {
            Log.e(Logging.TAG, "SecurityException", e);
        }
    }

    private void getDeviceLocation(final GoogleMap map) {
        if (mListener == null)
            return;

        if (!mListener.isLocationPermissionGranted())
            return;

        mListener.getLastLocation(new OnCompleteListener<Location>()
        {
            @Override
            public void onComplete(Task<Location> task)
            {
                // The default location is used unless the lookup succeeds with a non-null
                // location. In the default case the my-location button is also hidden.
                boolean needDefaultLocation = true;

                if (task.isSuccessful()) {
                    Location location = task.getResult();

                    if (location != null) {
                        LatLng latLng = new LatLng(
                                location.getLatitude(), location.getLongitude());

                        needDefaultLocation = false;
                        map.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, DEFAULT_ZOOM));
                    }
                }
                if (needDefaultLocation) {
                    map.moveCamera(CameraUpdateFactory.newLatLngZoom(mDefaultLocation, DEFAULT_ZOOM));
                    map.getUiSettings().setMyLocationButtonEnabled(false);
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mMapView != null)
            mMapView.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
        if (mMapView != null)
            mMapView.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
        if (mMapView != null)
            mMapView.onStop();
    }

    @Override
    public void onPause() {
        // The MapView is paused before the fragment itself, the reverse of the order in onResume.
        if (mMapView != null)
            mMapView.onPause();
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        if (mListener != null)
            mListener.setPagingEnabled(true);

        destroyMapOverlay();
        mImageView.recycle();
        // The map view goes with the fragment's view; onCreateView makes a new one.
        if (mMapView != null) {
            mMapView.onDestroy();
            mMapView = null;
        }

        // Reset so the first update for the next view sets up whichever view it needs from
        // scratch.
        mMapVisible = false;
        mImageInitialized = false;
    }

    @Override
    public void onDestroy() {
        if (mMapView != null)
            mMapView.onDestroy();
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        if (mMapView != null)
            mMapView.onLowMemory();
    }

    @Override
    public void onUpdateState() {
        // Each connection-state update picks the view: internet gives the live map, and no
        // internet gives the bundled image.
        updateViewsVisibility(mListener.getConnectState().hasInternetConnection());
    }

    @Override
    public void onVisibilityChange(boolean isVisible) {
        super.onVisibilityChange(isVisible);

        // Paging is off while the screen is visible and on while it is hidden.
        if (mListener != null)
            mListener.setPagingEnabled(!isVisible);
    }
}
