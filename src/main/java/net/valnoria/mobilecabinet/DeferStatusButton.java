/*
 * Drives a deferral status button. setState tints the icon and shows the status box only in the
 * activated state. setTextInfo sets the info line from resource ids, and setTimeLeft splits a
 * count of seconds into hours and minutes with unit words. The constructor finds the views before
 * calling setState, which needs them, so the button starts out disabled.
 */
package net.valnoria.mobilecabinet;

import android.content.res.Resources;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Locale;

public class DeferStatusButton {
    /**
     * These are the states setState accepts. Any other value is drawn like STATE_DISABLED.
     */
    public static final int STATE_DISABLED = 0;
    public static final int STATE_ENABLED = 1;
    public static final int STATE_ACTIVATED = 2;

    private ImageView mImageView;
    private TextView mInfoView;
    private View mStatusView;
    private TextView mHoursLeftView;
    private TextView mHoursUnitView;
    private TextView mMinutesLeftView;
    private TextView mMinutesUnitView;
    private View mLayout;
    private Resources mResources;

    public DeferStatusButton(Resources resources, View layout) {
        mResources = resources;
        mLayout = layout;
        mImageView = layout.findViewById(R.id.img_defer);
        mInfoView = layout.findViewById(R.id.defer_info);
        mStatusView = layout.findViewById(R.id.status_box);
        mHoursLeftView = layout.findViewById(R.id.hours);
        mHoursUnitView = layout.findViewById(R.id.hours_unit);
        mMinutesLeftView = layout.findViewById(R.id.minutes);
        mMinutesUnitView = layout.findViewById(R.id.minutes_unit);
        setState(STATE_DISABLED);
    }

    /**
     * Passing null also makes the layout not clickable, because setting any listener on a View
     * turns clickability on.
     */
    public void setOnClickListener(View.OnClickListener listener) {
        mLayout.setOnClickListener(listener);
        if (listener == null) {
            mLayout.setClickable(false);
        }
    }

    public void setState(int state) {
        int iconTint, statusVisibility;

        switch (state) {
            case STATE_ENABLED:
                iconTint = mResources.getColor(R.color.colorAccent);
                statusVisibility = View.GONE;
                break;
            case STATE_ACTIVATED:
                iconTint = mResources.getColor(R.color.colorActivated);
                statusVisibility = View.VISIBLE;
                break;
            // Unknown state values fall through to the disabled look.
            case STATE_DISABLED:
            default:
                iconTint = mResources.getColor(R.color.colorBtnBorder);
                statusVisibility = View.GONE;
                break;
        }
        mImageView.setColorFilter(iconTint);
        mStatusView.setVisibility(statusVisibility);
    }

    /**
     * Both arguments are resource ids: textId for the string and colorId for the color.
     */
    public void setTextInfo(int textId, int colorId) {
        mInfoView.setText(textId);
        mInfoView.setTextColor(mResources.getColor(colorId));
    }

    public void setTimeLeft(long totalSecs) {
        // Only exactly zero blanks all four fields, instead of showing 0 hours and 0 minutes.
        if (0 == totalSecs) {
            mHoursLeftView.setText("");
            mHoursUnitView.setText("");
            mMinutesLeftView.setText("");
            mMinutesUnitView.setText("");
            return;
        }

        final int HOUR = 3600, MINUTE = 60;
        int hours, minutes;
        // Seconds under a full minute are dropped. For example, 7385 s gives 2 hours, leaves a
        // remainder of 185 s, and gives 3 minutes, so the last 5 s are not shown.
        hours = (int) (totalSecs / HOUR);
        totalSecs %= HOUR;
        minutes = (int) (totalSecs / MINUTE);

        mHoursLeftView.setText(String.format(Locale.US, "%d", hours));
        mHoursUnitView.setText(mResources.getString(Utils.chooseUnit(hours, Utils.UNIT_HOUR)));
        mMinutesLeftView.setText(String.format(Locale.US, "%d", minutes));
        mMinutesUnitView.setText(mResources.getString(Utils.chooseUnit(minutes, Utils.UNIT_MINUTE)));
    }
}
