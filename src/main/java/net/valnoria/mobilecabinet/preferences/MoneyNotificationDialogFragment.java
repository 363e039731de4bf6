/*
 * Dialog for the balance notification preference: onBindDialogView fills a switch and an amount
 * field from MoneyNotificationPreference, keeping the field enabled only while the switch is on,
 * and onDialogClosed parses the amount and hands both values back to the preference, which stores
 * them. Nothing is written when the dialog is cancelled.
 */
package net.valnoria.mobilecabinet.preferences;

import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;

import androidx.appcompat.widget.SwitchCompat;
import androidx.preference.PreferenceDialogFragmentCompat;

import net.valnoria.mobilecabinet.R;

public class MoneyNotificationDialogFragment extends PreferenceDialogFragmentCompat {

    private EditText mValueView;
    private SwitchCompat mSwitchView;

    /**
     * The preference key travels in the arguments so the base class can find the preference again
     * after recreation.
     */
    public static MoneyNotificationDialogFragment newInstance(String key) {
        final MoneyNotificationDialogFragment fragment = new MoneyNotificationDialogFragment();
        final Bundle b = new Bundle(1);
        b.putString(ARG_KEY, key);
        fragment.setArguments(b);
        return fragment;
    }

    @Override
    protected void onBindDialogView(View view) {
        super.onBindDialogView(view);

        mValueView = view.findViewById(R.id.amount);
        mSwitchView = view.findViewById(R.id.switch_widget);
        // Keeps the amount field editable only while notifications are switched on.
        mSwitchView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mValueView.setEnabled(isChecked);
                // При отключении notification также снимается фокус, иначе клавиатура закрывается а текстбокс активный остаётся
                if (!isChecked) {
                    mValueView.clearFocus();
                }
            }
        });

        MoneyNotificationPreference pref = (MoneyNotificationPreference)getPreference();
        if (pref.getEnabled()) {
            mValueView.setEnabled(true);
            mSwitchView.setChecked(true);
        } else {
            mValueView.setEnabled(false);
            mValueView.setFocusableInTouchMode(false);
            // Убрать фокус и спрятать клавиатуру
            mValueView.setFocusableInTouchMode(true);
            mSwitchView.setChecked(false);
        }
        // The stored amount is shown even when notifications are off, so turning the switch back
        // on keeps the old threshold.
        mValueView.setText(String.valueOf(pref.getMoneyValue()));
    }

    @Override
    public void onDialogClosed(boolean positiveResult) {
        if (positiveResult) {
            // Обновить настроечные данные из диалога
            int amount;
            try {
                // Empty or non-numeric text, or a number beyond int range, is stored as 0.
                amount = Integer.parseInt(mValueView.getText().toString());
            } catch (NumberFormatException e) {
                amount = 0;
            }
            MoneyNotificationPreference pref = (MoneyNotificationPreference)getPreference();
            // The switch state is saved together with the amount; updateValues passes byUser true,
            // so the amount is stored even when disabling.
            pref.updateValues(amount, mSwitchView.isChecked());
        }
    }
}
