/*
 * Dialog preference holding the balance threshold and its enabled flag. It loads both from Keys
 * when the preference is attached, MoneyNotificationDialogFragment edits them through the getters
 * and updateValues, and updateValues writes them back through Keys. When the preference is not
 * persistent, its values survive recreation in a SavedState parcel.
 */
package net.valnoria.mobilecabinet.preferences;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;

import androidx.annotation.Nullable;
import androidx.preference.DialogPreference;
import androidx.preference.Preference;

import net.valnoria.mobilecabinet.R;

public class MoneyNotificationPreference extends DialogPreference {

    private int mMoneyValue;
    private boolean mEnabled;

    public MoneyNotificationPreference(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);

        // Until onSetInitialValue runs, the threshold is the shared default and notifications
        // count as off.
        mMoneyValue = Keys.DEFAULT_MONEY_VALUE;

        setDialogLayoutResource(R.layout.money_notification_dialog);
    }

    public MoneyNotificationPreference(Context context, AttributeSet attrs, int defStyle) {
        this(context, attrs, defStyle, 0);
    }

    public MoneyNotificationPreference(Context context, AttributeSet attrs) {
        // The shorter constructors chain to the four-argument one with the standard dialog
        // preference style and no style resource.
        this(context, attrs, R.attr.dialogPreferenceStyle);
    }

    public MoneyNotificationPreference(Context context) {
        this(context, null);
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        final Parcelable superState = super.onSaveInstanceState();
        // Persistent preferences are restored from storage, so only the base state is saved.
        if (isPersistent()) {
            // Только если не persistent
            return superState;
        }

        final SavedState myState = new SavedState(superState);
        myState.mValue = mMoneyValue;
        myState.mEnabled = mEnabled;
        return myState;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // An exact class check, so a subclass of SavedState or a state from elsewhere goes to the
        // base class unchanged.
        if (state == null || !state.getClass().equals(SavedState.class)) {
            // Обработка случая, когда state не был создан нами
            super.onRestoreInstanceState(state);
            return;
        }

        // Восстановление состояния
        final SavedState myState = (SavedState)state;
        super.onRestoreInstanceState(myState.getSuperState());
        mMoneyValue = myState.mValue;
        mEnabled = myState.mEnabled;
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        // The XML default is read as an int, falling back to the shared default; the fields
        // themselves are set from Keys in onSetInitialValue.
        return a.getInt(index, Keys.DEFAULT_MONEY_VALUE);
    }

    @Override
    protected void onSetInitialValue(@Nullable Object defaultValue) {
        super.onSetInitialValue(defaultValue);

        // Both fields come from the stored notification settings, which already fall back to the
        // default threshold and to disabled.
        Keys.MoneyNotification mn = Keys.getMoneyNotification(getContext());
        mMoneyValue = mn.money;
        mEnabled = mn.enabled;
    }

    int getMoneyValue() {
        return mMoneyValue;
    }

    boolean getEnabled() {
        return mEnabled;
    }

    void updateValues(int value, boolean enabled) {
        mMoneyValue = value;
        mEnabled = enabled;

        // byUser true makes Keys store the value even when disabled, and the change time is
        // recorded.
        Keys.updateMoneyNotification(getContext(), enabled, value, true);
    }

    //
    // Внутренне представление для сохранения/восстановления состояния окна диалога
    //

    private static class SavedState extends Preference.BaseSavedState {
        private int mValue;
        private boolean mEnabled;

        SavedState(Parcelable superState) {
            super(superState);
        }

        /**
         * Reads in the same order writeToParcel writes: the int, then one byte where any non-zero
         * value means enabled.
         */
        SavedState(Parcel source) {
            super(source);
            mValue = source.readInt();
            mEnabled = source.readByte() != 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            dest.writeInt(mValue);
            dest.writeByte(mEnabled ? (byte)1 : 0);
        }

        /**
         * Required by the Parcelable contract to rebuild the state from a parcel.
         */
        public static final Parcelable.Creator<SavedState> CREATOR =
                new Parcelable.Creator<SavedState>() {
                    public SavedState createFromParcel(Parcel in) {
                        return new SavedState(in);
                    }
                    public SavedState[] newArray(int size) {
                        return new SavedState[size];
                    }
                };
    }
}
