/*
 * Manages two views of which one is visible at a time: showButton1 shows the first with the given
 * enabled state and hides the second, and showButton2 does the reverse. The second view starts
 * hidden. saveState and restoreState keep the enabled flag and visibility of both under fixed
 * keys.
 */
package net.valnoria.mobilecabinet.sip;

import android.os.Bundle;
import android.view.View;

class TwoButtons
{

    private static final String KEY_BUTTON1_VISIBLE = "btn1.visible";
    private static final String KEY_BUTTON1_ENABLED = "btn1.enabled";
    private static final String KEY_BUTTON2_VISIBLE = "btn2.visible";
    private static final String KEY_BUTTON2_ENABLED = "btn2.enabled";

    private View mButton1;
    private View mButton2;

    TwoButtons(View parentView, int button1Id, int button2Id
            , View.OnClickListener listener1, View.OnClickListener listener2)
    {
        // A click listener is attached only when the id is found in the parent view.
        mButton1 = parentView.findViewById(button1Id);
        if(mButton1 != null)
        {
            mButton1.setOnClickListener(listener1);
        }

        mButton2 = parentView.findViewById(button2Id);
        if(mButton2 != null)
        {
            mButton2.setOnClickListener(listener2);
            mButton2.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Only the first view's enabled state is set here; the hidden second view keeps its own.
     */
    void showButton1(boolean enabled)
    {
        mButton1.setEnabled(enabled);
        mButton1.setVisibility(View.VISIBLE);
        mButton2.setVisibility(View.INVISIBLE);
    }

    void showButton2(boolean enabled)
    {
        mButton1.setVisibility(View.INVISIBLE);
        mButton2.setEnabled(enabled);
        mButton2.setVisibility(View.VISIBLE);
    }

    void saveState(Bundle outState)
    {
        outState.putBoolean(KEY_BUTTON1_ENABLED, mButton1.isEnabled());
        outState.putInt(KEY_BUTTON1_VISIBLE, mButton1.getVisibility());
        //
        outState.putBoolean(KEY_BUTTON2_ENABLED, mButton2.isEnabled());
        outState.putInt(KEY_BUTTON2_VISIBLE, mButton2.getVisibility());
    }

    void restoreState(Bundle inState)
    {
        // The visibility ints are the View constants stored by saveState and are applied as they
        // are.
        mButton1.setEnabled(inState.getBoolean(KEY_BUTTON1_ENABLED));
        mButton1.setVisibility(inState.getInt(KEY_BUTTON1_VISIBLE));
        //
        mButton2.setEnabled(inState.getBoolean(KEY_BUTTON2_ENABLED));
        mButton2.setVisibility(inState.getInt(KEY_BUTTON2_VISIBLE));
    }
}
