/*
 * LinearLayout that checks every touch event against its children before the usual interception
 * and notifies the first child containing the point, passing that child's index. Each child is
 * cast to TintableImageView, so any other child type makes this throw ClassCastException.
 */
package net.valnoria.mobilecabinet;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.LinearLayout;

public class TintableImageViewGroup extends LinearLayout {

    public TintableImageViewGroup(Context context) {
        super(context);
    }

    public TintableImageViewGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TintableImageViewGroup(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        final float eventX = event.getX();
        final float eventY = event.getY();

        final int childCount = getChildCount();
        for (int i = 0; i < childCount; ++i) {
            TintableImageView child = (TintableImageView) getChildAt(i);
            final float x = child.getX();
            final float y = child.getY();
            final float width = child.getWidth();
            final float height = child.getHeight();
            // Edges count as inside, so a point on a shared border goes to the lower-index child,
            // because the loop stops at the first match.
            if (x <= eventX && (x + width) >= eventX &&
                y <= eventY && (y + height) >= eventY) {
                child.onTouchMove(i);
                break;
            }
        }
        return super.onInterceptTouchEvent(event);
    }
}
