/*
 * Lists the available payment-deferral services on two DeferButton views and leads to the
 * activation screen. onUpdateState reads the listener's DeferralInfo: it switches between the
 * offer banner and a plain spacer, then has each button adjust itself to service i of that info. A
 * button click records its index and asks the listener to show CabinetDeferPayActiveFragment with
 * this class as the back link. onReplace then hands that index over as an Integer.
 */
package net.valnoria.mobilecabinet.fragments;

import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import net.valnoria.mobilecabinet.DeferButton;
import net.valnoria.mobilecabinet.DeferralInfo;
import net.valnoria.mobilecabinet.R;
import net.valnoria.mobilecabinet.ViewPagerAdapter;

/**
 * Информация об услуге отсрочки платежа.
 */
public class CabinetDeferPayInfoFragment extends BaseFragment {
    private View mSpacerView; // Разделитель, показывается без предложения.
    private View mBannerOfferView; // Баннер предложения.
    /**
     * Button i shows service i of DeferralInfo, so the order of this array fixes which service
     * each layout button activates.
     */
    private DeferButton[] mButtonDefer; // Кнопки отсрочки.

    /**
     * Index of the last clicked button, returned from onReplace when backRequested is false.
     */
    private int mSelectedButtonIndex; // Активируемая услуга.
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_cabinet_deferpay_info, container, false);

        mSpacerView = rootView.findViewById(R.id.spacer);
        mBannerOfferView = rootView.findViewById(R.id.banner_offer);

        Resources resources = getResources();
        mButtonDefer = new DeferButton[] {
                new DeferButton(resources, rootView.findViewById(R.id.button_defer1)),
                new DeferButton(resources, rootView.findViewById(R.id.button_defer2)),
        };
        // Counts down from length-1 to 0; each listener gets its own button index.
        for (int i = mButtonDefer.length; i-- > 0; )
            mButtonDefer[i].setOnClickListener(new BtnOnClickListener(i));
        return rootView;
    }

    /**
     * Нажатие на кнопку услуги отсрочки платежа.
     */
    private class BtnOnClickListener implements View.OnClickListener {
        /**
         * Fixed at construction; it is copied into mSelectedButtonIndex on click.
         */
        private int mIndex;

        BtnOnClickListener(int index) {
            mIndex = index;
        }

        @Override
        public void onClick(View view) {
            if (null != mListener) {
                // The index is stored before replaceFragment, so it is already set if onReplace is
                // called during the switch.
                mSelectedButtonIndex = mIndex;
                mListener.replaceFragment(ViewPagerAdapter.ITEM_CABINET, CabinetDeferPayActiveFragment.class, CabinetDeferPayInfoFragment.class);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        onUpdateState();
    }

    @Override
    public Object onReplace (boolean backRequested, Object data) {
        // Yields null on a back request; otherwise it yields the selected index, boxed to Integer.
        return backRequested ? null : mSelectedButtonIndex;
    }

    @Override
    public void onUpdateState() {
        // The back link to CabinetInfoFragment is set even when the listener or the deferral info
        // is missing. Only the view updates below are skipped.
        setBackLink(CabinetInfoFragment.class);
        if (null == mListener)
            return;

        DeferralInfo deferralInfo = mListener.getDeferralInfo();
        if (null == deferralInfo)
            return;

        boolean bOffer = deferralInfo.isOffer();
        // The offer banner and the spacer are mutually exclusive: exactly one of them is visible.
        if (bOffer) {
            mSpacerView.setVisibility(View.GONE);
            mBannerOfferView.setVisibility(View.VISIBLE);
        } else {
            mSpacerView.setVisibility(View.VISIBLE);
            mBannerOfferView.setVisibility(View.GONE);
        }

        String currency = mListener.getCabinetState().getCurrency();
        for (int i = mButtonDefer.length; i-- > 0; )
            mButtonDefer[i].adjust(deferralInfo.getService(i), bOffer, currency);
    }
}
