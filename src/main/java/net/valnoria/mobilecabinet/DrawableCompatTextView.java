/*
 * A text view whose four compound drawables come from custom compat attributes and can be
 * recolored at run time. initAttrs reads the attributes once during construction and stores each
 * drawable in a field. updateDrawables pushes all four fields to the view, so every color setter
 * repaints from the same fields. On Lollipop and newer the drawables come straight from the typed
 * array. On older versions they are loaded by resource id through AppCompatResources.
 */
package net.valnoria.mobilecabinet;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.AppCompatTextView;

public class DrawableCompatTextView extends AppCompatTextView {
    /**
     * These are the drawables last applied. A null one leaves that side empty.
     */
    Drawable mDrawableTop;
    Drawable mDrawableBottom;
    Drawable mDrawableStart;
    Drawable mDrawableEnd;

    /**
     * This constructor reads no attributes, so all four drawables stay null and the color setters
     * do nothing.
     */
    public DrawableCompatTextView(Context context) {
        super(context);
    }

    public DrawableCompatTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttrs(context, attrs);
    }

    public DrawableCompatTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initAttrs(context, attrs);
    }

    private void initAttrs(Context context, AttributeSet attrs) {
        // Without attributes nothing is read and no drawables are set.
        if (null == attrs) {
            return;
        }
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.DrawableCompatTextView);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mDrawableTop = ta.getDrawable(R.styleable.DrawableCompatTextView_compatDrawableTop);
            mDrawableBottom = ta.getDrawable(R.styleable.DrawableCompatTextView_compatDrawableBottom);
            mDrawableStart = ta.getDrawable(R.styleable.DrawableCompatTextView_compatDrawableStart);
            mDrawableEnd = ta.getDrawable(R.styleable.DrawableCompatTextView_compatDrawableEnd);
        } else {
            // A value of -1 marks an attribute that is absent or not a resource reference, and
            // that side stays null.
            int drawableStartId = ta.getResourceId(R.styleable.DrawableCompatTextView_compatDrawableStart, -1);
            int drawableEndId = ta.getResourceId(R.styleable.DrawableCompatTextView_compatDrawableEnd, -1);
            int drawableBottomId = ta.getResourceId(R.styleable.DrawableCompatTextView_compatDrawableBottom, -1);
            int drawableTopId = ta.getResourceId(R.styleable.DrawableCompatTextView_compatDrawableTop, -1);
            if (drawableTopId != -1) {
                mDrawableTop = AppCompatResources.getDrawable(context, drawableTopId);
            }
            if (drawableBottomId != -1) {
                mDrawableBottom = AppCompatResources.getDrawable(context, drawableBottomId);
            }
            if (drawableStartId != -1) {
                mDrawableStart = AppCompatResources.getDrawable(context, drawableStartId);
            }
            if (drawableEndId != -1) {
                mDrawableEnd = AppCompatResources.getDrawable(context, drawableEndId);
            }
        }
        // The drawables are applied before ta.recycle, and the typed array is not used after it is
        // recycled.
        updateDrawables();
        ta.recycle();
    }

    private void updateDrawables() {
        // setCompoundDrawablesWithIntrinsicBounds takes left, top, right and bottom, so start and
        // end are placed on the left and right whatever the layout direction.
        setCompoundDrawablesWithIntrinsicBounds(mDrawableStart, mDrawableTop, mDrawableEnd, mDrawableBottom);
    }

    public void setDrawableTopColor(int color) {
        if (mDrawableTop != null) {
            // SRC_IN replaces the drawable's colors with the given color but keeps its alpha
            // shape. updateDrawables then reapplies all four sides.
            mDrawableTop.setColorFilter(color, PorterDuff.Mode.SRC_IN);
            updateDrawables();
        }
    }

    public void setDrawableBottomColor(int color) {
        if (mDrawableBottom != null) {
            mDrawableBottom.setColorFilter(color, PorterDuff.Mode.SRC_IN);
            updateDrawables();
        }
    }

    public void setDrawableStartColor(int color) {
        if (mDrawableStart != null) {
            mDrawableStart.setColorFilter(color, PorterDuff.Mode.SRC_IN);
            updateDrawables();
        }
    }

    public void setDrawableEndColor(int color) {
        if (mDrawableEnd != null) {
            mDrawableEnd.setColorFilter(color, PorterDuff.Mode.SRC_IN);
            updateDrawables();
        }
    }
}
