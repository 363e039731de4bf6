/*
 * Base feedback screen with its topic set to free Wi-Fi on creation.
 */
package net.valnoria.mobilecabinet.fragments;

import android.os.Bundle;

public class FreeWifiFeedbackFragment extends BaseFeedbackFragment {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTopicFreeWifi();
    }
}
