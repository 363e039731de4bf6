/*
 * Shows and activates one payment-deferral service, chosen by index from the listener's
 * DeferralInfo. The index is restored from saved state or received through onReplace, and
 * onUpdateState fills the views from that service. The price, currency and the time until the next
 * activation are shown, and when the info is an offer, a struck-through old hour count is shown as
 * well. attemptActivate checks the password and the connection, shows progress, and sends
 * cabinetRequestDeferralActivation with the service's hours. The reply then arrives either in
 * onDeferralResponse, which shows a confirmation dialog and returns to CabinetInfoFragment, or in
 * onCabinetError, which shows the message and returns focus to the password.
 */
package net.valnoria.mobilecabinet.fragments;

import android.content.res.Resources;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import java.text.DecimalFormat;

import net.valnoria.mobilecabinet.DeferralInfo;
import net.valnoria.mobilecabinet.R;
import net.valnoria.mobilecabinet.Utils;
import net.valnoria.mobilecabinet.ViewPagerAdapter;

/**
 * Активация услуги отсрочки платежа.
 */
public class CabinetDeferPayActiveFragment extends BaseFragment {
    /**
     * Bundle key under which mDeferServiceIndex survives recreation of the fragment.
     */
    private static final String KEY_DEFER_SERVICE_INDEX = "defer_service_index";

    private View mSignOfferView; // Заголовок при активации по обещанному платежу.
    private TextView mDeferTimeView; // Срок отсрочки.
    private TextView mHoursView; // Количество часов.
    private TextView mHoursOldView; // Прежнее количество часов (зачёркнуто).
    private TextView mPriceView; // Стоимость активации.
    private TextView mCurrencyView; // Валюта.
    private TextView mNextActivationView; // Когда можно будет активировать следующую.

    private TextView mInfoView; // Информационное сообщение.
    private View mActivationLayoutView; // Панель активации.
    private EditText mPasswordView; // Пароль к счету.

    private ScrollView mRootView; // Основная часть окна.

    /**
     * Index passed to DeferralInfo.getService; it stays 0 until it is restored or set by
     * onReplace.
     */
    private int mDeferServiceIndex; // Активируемая услуга.

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Restored before the views are built, so the first onUpdateState already uses the saved
        // service. When the key is missing the index falls back to 0.
        if (null != savedInstanceState)
            mDeferServiceIndex = savedInstanceState.getInt(KEY_DEFER_SERVICE_INDEX, 0);

        View rootView = inflater.inflate(R.layout.fragment_cabinet_deferpay_active, container, false);
        initBaseView(rootView, savedInstanceState);
        mRootView = (ScrollView)rootView;

        mSignOfferView = rootView.findViewById(R.id.sign_offer);
        mDeferTimeView = rootView.findViewById(R.id.defer_time);
        mHoursOldView = rootView.findViewById(R.id.hours_old);
        // The strike-through flag is OR-ed into the existing paint flags so that the other text
        // flags are kept.
        mHoursOldView.setPaintFlags(mHoursOldView.getPaintFlags() |
                Paint.STRIKE_THRU_TEXT_FLAG);

        mHoursView = rootView.findViewById(R.id.hours);
        mPriceView = rootView.findViewById(R.id.cost);
        mCurrencyView = rootView.findViewById(R.id.currency);
        mNextActivationView = rootView.findViewById(R.id.next_activation);

        mInfoView = rootView.findViewById(R.id.info);
        mActivationLayoutView = rootView.findViewById(R.id.activation_layout);
        mPasswordView = rootView.findViewById(R.id.password);
        mPasswordView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                // Enter on the password field activates only for the custom action id from
                // resources or for IME_NULL. Returning true consumes the event, and any other
                // action falls through to default handling.
                if ((id == getResources().getInteger(R.integer.customImeActionId)) ||
                    (id == EditorInfo.IME_NULL)) {
                    attemptActivate();
                    return true;
                }
                return false;
            }
        });

        View mActivateButton = rootView.findViewById(R.id.activate_button);
        mActivateButton.setOnClickListener(new View.OnClickListener() {
                                               @Override
                                               public void onClick(View view) {
                                                   attemptActivate();
                                               }
                                           }
        );

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Refreshes the service views, then clears any leftover spinner, error and typed password,
        // so that a return to this screen starts clean.
        onUpdateState();
        showProgress(false);
        mErrorMessage.hide();
        mPasswordView.setText("");
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Saves the selected service so it is restored in onCreateView after a configuration
        // change.
        savedInstanceState.putInt(KEY_DEFER_SERVICE_INDEX, mDeferServiceIndex);
    }

    @Override
    public void onDeferralResponse(long nextTime) {
        showProgress(false);
        // Hours default to 0 when the info or the service is gone by the time the reply arrives;
        // the dialog then shows 0 hours.
        int hours = 0;
        DeferralInfo deferralInfo = mListener.getDeferralInfo();
        if (null != deferralInfo) {
            DeferralInfo.Service service = deferralInfo.getService(mDeferServiceIndex);
            if (null != service)
                hours = service.hours;
        }
        // The dialog is shown only while the fragment has a FragmentManager. The switch to the
        // cabinet screen happens either way, with no back link.
        FragmentManager fragmentManager = getFragmentManager();
        if (null != fragmentManager)
            DefermentActivatedFragment.newInstance(hours, nextTime).show(
                    fragmentManager, "deferralResponse");
        if (null != mListener)
            mListener.replaceFragment(ViewPagerAdapter.ITEM_CABINET, CabinetInfoFragment.class, null);
    }

    @Override
    public void onCabinetError(String error) {
        showProgress(false);
        mErrorMessage.show(error);
        // The scroll to the bottom is posted with a 50 ms delay rather than run at once, so it
        // happens after the just-shown error message has been laid out and the message ends up
        // visible.
        mRootView.postDelayed(new Runnable() {
            @Override
            public void run() { mRootView.fullScroll(View.FOCUS_DOWN); }
        }, 50L);
        mPasswordView.requestFocus();
    }

    @Override
    public Object onReplace(boolean backRequested, Object data) {
        // When backRequested is true, data must be a non-null Integer; it becomes the service
        // index. CabinetDeferPayInfoFragment.onReplace returns such an Integer when its own
        // backRequested is false. Otherwise the index is left unchanged.
        if (backRequested)
            mDeferServiceIndex = (Integer)data;
        return null;
    }

    @Override
    public void onUpdateState () {
        DeferralInfo deferralInfo = mListener.getDeferralInfo();
        // Without deferral info, or without a service at the current index, the views keep
        // whatever they showed before.
        if (null == deferralInfo)
            return;

        boolean bOffer = deferralInfo.isOffer();
        mSignOfferView.setVisibility(bOffer ? View.VISIBLE : View.GONE); // Если настоящие обещанные платежи.

        DeferralInfo.Service service = deferralInfo.getService(mDeferServiceIndex);
        if (null == service)
            return;

        // An active service shows the activation panel; otherwise the panel is hidden and only the
        // unavailable message remains.
        if (service.isActive) {
            mInfoView.setText(R.string.deferpay_misunderstanding);
            mActivationLayoutView.setVisibility(View.VISIBLE);
        } else {
            mInfoView.setText(R.string.deferpay_unavailable);
            mActivationLayoutView.setVisibility(View.GONE);
        }

        // The same hour count is formatted twice with different unit string sets: once for the
        // deferral term and once for the hours label.
        mDeferTimeView.setText(getResources().getString(
                Utils.chooseUnit(service.hours, Utils.UNIT_FOR_HOUR), service.hours));
        mHoursView.setText(getResources().getString(
                Utils.chooseUnit(service.hours, Utils.UNIT_FHOUR), service.hours));

        // Always two decimals, e.g. a price of 5 becomes "5.00" and 0.5 becomes "0.50".
        mPriceView.setText(new DecimalFormat("0.00").format(service.price));
        mCurrencyView.setText(mListener.getCabinetState().getCurrency());
        mNextActivationView.setText(getNextActivationString(service.nextUseSecs));

        // Два варианта отображения услуги.
        if (bOffer) {
            mHoursOldView.setVisibility(View.VISIBLE);
            mHoursOldView.setText(getResources().getString(
                    Utils.chooseUnit(service.hoursOld, Utils.UNIT_FHOUR), service.hoursOld));
        } else
            mHoursOldView.setVisibility(View.GONE);
    }

    // Сообщение о возможности отложенной активации услуги.
    private String getNextActivationString(int secs) {
        // aDateUnit is always reassigned below, so its initial 0 is never used in the result.
        int aNum, aDateUnit = 0;
        Resources resources = getResources();

        // A value of 0 means activation is possible now, so only the plain "when" text is
        // returned.
        if (0 == secs)
            return resources.getString(R.string.deferpay_when_text);

        // The largest whole unit is chosen and the rest is dropped. For example, secs = 90000
        // gives 1 day, since the remaining 3600 s are ignored. secs = 5400 gives 0 days, then t =
        // 5400 and 1 hour. secs = 150 gives 0 hours, then (150/60)%60 = 2 minutes.
        aNum = secs / (24 * 60 * 60);
        if (aNum > 0)
            aDateUnit = Utils.UNIT_DAY;
        else {
            int t = secs % (24 * 60 * 60);
            aNum = t / (60*60);
            if (aNum > 0)
                aDateUnit = Utils.UNIT_HOUR;
            else {
                aNum = (secs / 60) % 60;
                aDateUnit = Utils.UNIT_MINUTU;
            }
        }

        // The number, its unit word chosen by Utils.chooseUnit for that number, and the "when"
        // text are filled into the deferpay_in_text format.
        return resources.getString(
                R.string.deferpay_in_text, aNum,
                resources.getString(Utils.chooseUnit(aNum, aDateUnit)),
                resources.getString(R.string.deferpay_when_text)
        );
    }

    @Override
    protected void resetErrors() {
        // Clears the inline error from a previous attempt; attemptActivate calls this before
        // validating.
        mPasswordView.setError(null);
    }

    /**
     * Активация выбранной услуги отсрочки по паролю к счету.
     */
    private void attemptActivate() {
        resetErrors();
        mErrorMessage.hide();

        String password = mPasswordView.getText().toString();
        View focusView = null;

        // An empty password stops the attempt with an inline error and focus on the field, and no
        // request is sent.
        if (TextUtils.isEmpty(password)) {
            mPasswordView.setError(getString(R.string.error_field_required));
            focusView = mPasswordView;
        }

        if (focusView != null) {
            focusView.requestFocus();
            return;
        }

        // Проверка на наличие соединения.
        if (!mListener.getConnectState().hasConnection()) {
            // The keyboard is hidden before the no-connection alert so it does not cover the
            // dialog.
            hideSoftKeyboard();
            alertUser(R.string.cant_proceed, R.string.status_no_connection);
            return;
        }

        hideSoftKeyboard();
        // The spinner is turned on before the request. It is turned off again in
        // onDeferralResponse or onCabinetError.
        showProgress(true);
        DeferralInfo deferralInfo = mListener.getDeferralInfo();
        if (null != deferralInfo) {
            DeferralInfo.Service service = deferralInfo.getService(mDeferServiceIndex);
            if (null != service) {
                mListener.cabinetRequestDeferralActivation(service.hours, password);
                return;
            }
        }
        // Nothing to activate, so no reply will hide the spinner.
        showProgress(false);
    }
}
