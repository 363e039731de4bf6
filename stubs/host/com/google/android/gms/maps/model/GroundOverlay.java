// Stand-in for Google Play services Maps' com.google.android.gms.maps.model.GroundOverlay (no Play services on the host).
package com.google.android.gms.maps.model;

/**
 * An overlay on a map, made by GoogleMap.addGroundOverlay.
 */
public final class GroundOverlay {
    private Runnable mRemover;

    /**
     * remover takes the overlay off its map; it runs once.
     */
    public GroundOverlay(Runnable remover) {
        mRemover = remover;
    }

    public void remove() {
        if (mRemover != null) {
            mRemover.run();
            mRemover = null;
        }
    }
}
