/*
 * Main account screen of the cabinet. It shows account, tariff, balance, paid-till date, last
 * update time and a deferral status button, all read from the listener's CabinetState in
 * updateCabinetInformation. That method runs on resume, after login and on every state update.
 * Buttons switch the cabinet tab to feedback, payment, contacts, network test or deferral info,
 * each with this class as the back link. Logout goes through a confirmation dialog, and its
 * positive click lands in onNoticeDialogPositiveClick.
 */
package net.valnoria.mobilecabinet.fragments;

import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import net.valnoria.mobilecabinet.DeferStatusButton;
import net.valnoria.mobilecabinet.R;
import net.valnoria.mobilecabinet.Utils;
import net.valnoria.mobilecabinet.ViewPagerAdapter;
import net.valnoria.mobilecabinet.net.CabinetState;

/**
 * Личный кабинет.
 */
public class CabinetInfoFragment extends BaseFragment {
    private TextView mAccountView;
    private TextView mTariffView;
    private TextView mBalanceView;
    private TextView mPaidTillView;
    private View mPaidTillLayout;
    private TextView mUpdateTimeView;
    private DeferStatusButton mButtonDefer;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_cabinet_info, container, false);
        initBaseView(rootView, savedInstanceState);

        mAccountView = rootView.findViewById(R.id.value_account);
        mTariffView = rootView.findViewById(R.id.value_tariff);
        mBalanceView = rootView.findViewById(R.id.value_balance);
        mPaidTillView = rootView.findViewById(R.id.value_paidtill);
        mPaidTillLayout = rootView.findViewById(R.id.layout_paidtill);
        mUpdateTimeView = rootView.findViewById(R.id.update_time);
        // Wraps the layout's defer button; updateCabinetInformation later sets its state, text,
        // time left and click listener.
        mButtonDefer = new DeferStatusButton(getResources(), rootView.findViewById(R.id.button_defer));

        View button = rootView.findViewById(R.id.button_logout);
        button.setOnClickListener(new View.OnClickListener() {
                                      @Override
                                      public void onClick(View view) {
                                          // The dialog gets this fragment's tag. The confirmation
                                          // is answered in onNoticeDialogPositiveClick.
                                          FragmentManager fragmentManager = getFragmentManager();
                                          if (null != fragmentManager)
                                              NoticeDialogFragment.newInstance(getTag(),
                                                      R.string.text_confirm_cabinet_exit,
                                                      R.string.text_exit)
                                                      .show(fragmentManager, "exitCabinetDialog");
                                      }
                                  }
        );

        View mButtonFeedback = rootView.findViewById(R.id.button_feedback);
        mButtonFeedback.setOnClickListener(new View.OnClickListener() {
                                               @Override
                                               public void onClick(View view) {
                                                   if (null != mListener)
                                                       mListener.replaceFragment(ViewPagerAdapter.ITEM_CABINET, CabinetFeedbackFragment.class, CabinetInfoFragment.class);
                                               }
                                           }
        );

        View mButtonPay = rootView.findViewById(R.id.button_pay);
        mButtonPay.setOnClickListener(new View.OnClickListener() {
                                          @Override
                                          public void onClick(View view) {
                                              if (null != mListener)
                                                  mListener.replaceFragment(ViewPagerAdapter.ITEM_CABINET, PayFragment.class, CabinetInfoFragment.class);
                                          }
                                      }
        );

        View mButtonContacts = rootView.findViewById(R.id.button_contacts);
        mButtonContacts.setOnClickListener(new View.OnClickListener() {
                                               @Override
                                               public void onClick(View view) {
                                                   if (null != mListener)
                                                       mListener.replaceFragment(ViewPagerAdapter.ITEM_CABINET, ContactsFragment.class, CabinetInfoFragment.class);
                                               }
                                           }
        );

        View mButtonNetTest = rootView.findViewById(R.id.button_nettest);
        mButtonNetTest.setOnClickListener(new View.OnClickListener() {
                                              @Override
                                              public void onClick(View view) {
                                                  if (null != mListener)
                                                      mListener.replaceFragment(ViewPagerAdapter.ITEM_CABINET, NetworkTestFragment.class, CabinetInfoFragment.class);
                                              }
                                          }
        );

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        updateCabinetInformation();
    }

    @Override
    public void onInvalidToken() {
        mErrorMessage.show(R.string.invalid_token);
    }

    @Override
    public void onLoggedIn() { updateCabinetInformation(); }

    @Override
    public void onNoticeDialogPositiveClick(Object data) {
        // The tab is switched to the main menu first, with no back link, and then the cabinet
        // session is logged out.
        mListener.replaceFragment(ViewPagerAdapter.ITEM_CABINET, CabinetMainFragment.class, null);
        mListener.cabinetLogout();
    }

    @Override
    public void onUpdateState() {
        updateCabinetInformation();
    }

    /**
     * Opens the deferral service list. It is attached to the defer button only in the states
     * chosen at the end of updateCabinetInformation.
     */
    private View.OnClickListener mBufferDeferListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (null != mListener)
                mListener.replaceFragment(ViewPagerAdapter.ITEM_CABINET, CabinetDeferPayInfoFragment.class, CabinetInfoFragment.class);
        }
    };

    /**
     *  Обновляет всю информацию по кабинету и счету.
     */
    private void updateCabinetInformation() {
        if (null == mListener)
            return;

        // Every view below is overwritten from this single CabinetState snapshot. If the listener
        // is missing, nothing changes.
        CabinetState cabinetState = mListener.getCabinetState();
        mAccountView.setText(cabinetState.getAccount());

        // Два варианта отображения кабинета.
        switch (cabinetState.getBlocked()) {
            case CabinetState.BLOCKED_NONE:
            case CabinetState.BLOCKED_MINUS: {
                mTariffView.setTextColor(Color.BLACK);
                mTariffView.setTypeface(null, Typeface.NORMAL);
                mTariffView.setText(cabinetState.getTariff());
            } break;
            case CabinetState.BLOCKED_USER:
            case CabinetState.BLOCKED_ADMIN: {
                mTariffView.setTextColor(Color.RED);
                mTariffView.setTypeface(null, Typeface.BOLD);
                mTariffView.setText(getString(R.string.info_blocked));
            } break;
        }

        String currency = cabinetState.getCurrency();
        float balance = cabinetState.getBalance();

        // The balance float and the currency are filled into one format string.
        mBalanceView.setText(getString(R.string.info_balance_placeholder, balance, currency));
        // A negative balance is red and bold, and the paid-till row is hidden because it is only
        // shown for a balance of zero or more.
        if (balance < 0) {
            mBalanceView.setTextColor(Color.RED);
            mBalanceView.setTypeface(null, Typeface.BOLD);

            mPaidTillLayout.setVisibility(View.GONE);
        } else {
            mBalanceView.setTextColor(Color.BLACK);
            mBalanceView.setTypeface(null, Typeface.NORMAL);

            long datetime = cabinetState.getPaidTill();
            // Paid-till is multiplied by 1000 before formatting, e.g. 1000 becomes 1000000 ms. A
            // value of 0 shows empty text.
            mPaidTillView.setText(0 == datetime ? "" :
            Utils.getDate(datetime * 1000L));

            mPaidTillLayout.setVisibility(View.VISIBLE);
        }


        // Unlike paid-till, the update time goes to Utils.getDate unscaled, together with a format
        // string from resources. A value of 0 shows empty text.
        long datetime = cabinetState.getUpdateTime();
        mUpdateTimeView.setText(0L == datetime ? "" : Utils.getDate(datetime,
                getString(R.string.info_updatetime)));

        // Дополнительные надстройки.
        if (cabinetState.getDeferTimeLeft() > 0) {
            mButtonDefer.setState(DeferStatusButton.STATE_ACTIVATED);
            mButtonDefer.setTextInfo(R.string.deferpay_activated, R.color.colorBtnText);
            mButtonDefer.setTimeLeft(cabinetState.isFresh() ? cabinetState.getDeferTimeLeft() : 0 );
            mButtonDefer.setOnClickListener(null);
        } else if (cabinetState.canUseDeferral()) {
            mButtonDefer.setState(DeferStatusButton.STATE_ENABLED);
            mButtonDefer.setTextInfo(R.string.cabinet_button_defer, R.color.colorBtnText);
            mButtonDefer.setOnClickListener(mBufferDeferListener);
        } else {
            // A disabled button is drawn in the border color, yet it still opens the service list
            // when the state is fresh.
            mButtonDefer.setState(DeferStatusButton.STATE_DISABLED);
            mButtonDefer.setTextInfo(R.string.cabinet_button_defer, R.color.colorBtnBorder);
            mButtonDefer.setOnClickListener(cabinetState.isFresh() ? mBufferDeferListener : null);
        }
    }
}
