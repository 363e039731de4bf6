/*
 * Inflates the payment layout into the container without attaching it; it has no view logic of its
 * own and, unlike the test screen, does not call initBaseView.
 */
package net.valnoria.mobilecabinet.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import net.valnoria.mobilecabinet.R;

public class PayFragment extends BaseFragment {
    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_pay, container, false);
        return view;
    }
}
