/*
 * Feedback screen whose only change from its base class is the cabinet topic.
 */
package net.valnoria.mobilecabinet.fragments;

import android.os.Bundle;

/**
 * Обратная связь.
 */
public class CabinetFeedbackFragment extends BaseFeedbackFragment {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs after super.onCreate, so the topic is set on top of the base setup.
        setTopicCabinet();
    }
}
