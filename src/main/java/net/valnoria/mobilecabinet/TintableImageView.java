package net.valnoria.mobilecabinet;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * Image view that tints its image from a color state list, recomputing the tint whenever the
 * view's drawable state, such as pressed, changes. It also relays vertical touch-move positions to
 * a listener; onTouchMove only forwards values passed in by other code.
 */
public class TintableImageView extends AppCompatImageView {

    private ColorStateList mTint;
    private OnTouchMoveListener mOnTouchMoveListener;
    public interface OnTouchMoveListener {
        void onTouchMove(int y);
    }

    public TintableImageView(Context context) {
        // Skips init, so there is no tint until setColorTintList is called.
        super(context);
    }

    public TintableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    public TintableImageView(
            Context context,
            AttributeSet attrs,
            int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs, defStyleAttr);
    }

    private void init(Context context, AttributeSet attrs, int defStyle) {
        final TypedArray a = context.obtainStyledAttributes(
                attrs, R.styleable.TintableImageView, defStyle, 0);
        // Null when the tint attribute is absent.
        mTint = a.getColorStateList(R.styleable.TintableImageView_tint);
        a.recycle();
    }

    public void setColorTintList(ColorStateList tint) {
        // Not applied immediately; the filter changes on the next drawable state change.
        mTint = tint;
    }

    // Need to update the tint whenever the state changes
    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        // A non-stateful tint list is never applied by this view.
        if (mTint != null && mTint.isStateful())
            updateTintColor();
    }

    private void updateTintColor() {
        // States with no matching entry give color 0.
        final int color = mTint.getColorForState(getDrawableState(), 0);
        setColorFilter(color);
    }

    public void setOnTouchMoveListener(OnTouchMoveListener l) {
        mOnTouchMoveListener = l;
    }

    public void onTouchMove(int y) {
        // Without a listener the event is dropped.
        if (null != mOnTouchMoveListener)
            mOnTouchMoveListener.onTouchMove(y);
    }
}
