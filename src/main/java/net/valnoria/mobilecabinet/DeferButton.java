/*
 * Fills a deferral-service button layout from one DeferralInfo.Service. The constructor looks up
 * the child views once, and adjust then sets the enabled state, colors, hour count and unit, price
 * and currency. A null service only disables the layout and leaves the earlier text and colors in
 * place. Every color comes from one of two sets, chosen by service.isActive.
 */
package net.valnoria.mobilecabinet;

import android.content.res.Resources;
import android.view.View;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.util.Locale;

public class DeferButton {
    private View mLayout;
    private Resources mResources;
    private TextView mDeferCurrencyView;
    private TextView mDeferPriceView;
    private TextView mDeferTextView;
    private TextView mDeferTimeView;
    private TextView mDeferTimeUnitView;
    private TintableImageView mImageDeferView;
    private TintableImageView mImageOfferView;

    public DeferButton(Resources resources, View layout) {
        mResources = resources;
        mLayout = layout;
        mImageDeferView = layout.findViewById(R.id.img_defer);
        mImageOfferView = layout.findViewById(R.id.img_offer);
        mDeferTextView = layout.findViewById(R.id.defer_text);
        mDeferTimeView = layout.findViewById(R.id.defer_time);
        mDeferTimeUnitView = layout.findViewById(R.id.defer_time_unit);
        mDeferPriceView = layout.findViewById(R.id.defer_price);
        mDeferCurrencyView = layout.findViewById(R.id.defer_currency);
    }

    /**
     * Passing null removes the listener and also marks the layout as not clickable, since
     * View.setOnClickListener makes a view clickable whenever a listener is set.
     */
    public void setOnClickListener(View.OnClickListener listener) {
        mLayout.setOnClickListener(listener);
        if (listener == null) {
            mLayout.setClickable(false);
        }
    }

    public void adjust(DeferralInfo.Service service, boolean isOffer, String currency) {
        if (service == null) {
            setEnabled(false);
            return;
        }

        setEnabled(true);
        int iconTint, timeColor, textColor;
        // An active service uses the accent color for the icon and price, the primary color for
        // the hours, and the button text color for labels. An inactive one uses the border color
        // for all three.
        if (service.isActive) {
            iconTint = mResources.getColor(R.color.colorAccent);
            timeColor = mResources.getColor(R.color.colorPrimary);
            textColor = mResources.getColor(R.color.colorBtnText);
        } else {
            iconTint = mResources.getColor(R.color.colorBtnBorder);
            timeColor = iconTint;
            textColor = iconTint;
        }

        mImageDeferView.setColorFilter(iconTint);
        // The offer image always gets a tint list. It also gets the icon color filter, but only
        // when it is shown.
        mImageOfferView.setColorTintList(mResources.getColorStateList(
                service.isActive ? R.color.accent_color : R.color.accent_color2));
        if (isOffer) {
            mImageOfferView.setVisibility(View.VISIBLE);
            mImageOfferView.setColorFilter(iconTint);
        } else {
            mImageOfferView.setVisibility(View.GONE);
        }

        mDeferTextView.setTextColor(textColor);
        mDeferTimeView.setText(String.format(Locale.US, "%d", service.hours));
        mDeferTimeView.setTextColor(timeColor);
        // chooseUnit returns a string resource id, so setText looks the word up from resources.
        mDeferTimeUnitView.setText(Utils.chooseUnit(service.hours, Utils.UNIT_HOUR));
        mDeferTimeUnitView.setTextColor(textColor);
        // The price always has two decimals, so 5.5 shows as "5.50". DecimalFormat uses the
        // default locale's symbols, so the separator may be a comma, unlike the Locale.US hour
        // count above.
        mDeferPriceView.setText(new DecimalFormat("0.00").format(service.price));
        mDeferPriceView.setTextColor(iconTint);
        mDeferCurrencyView.setText(currency);
        mDeferCurrencyView.setTextColor(textColor);
    }

    private void setEnabled(boolean enable) {
        mLayout.setEnabled(enable);
    }
}
