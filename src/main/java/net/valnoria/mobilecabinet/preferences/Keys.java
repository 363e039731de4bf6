/*
 * Central reads and writes for app settings in the default shared preferences: the auto-login and
 * echo suppression flags, and the balance notification threshold with its enabled flag and
 * last-change time. MoneyNotificationPreference reads and writes the notification values only
 * through getMoneyNotification and updateMoneyNotification.
 */
package net.valnoria.mobilecabinet.preferences;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

public class Keys {
    static final String KEY_AUTO_LOGIN = "pref_auto_login"; // включение авто-регистрации Хот-Спота
    static final String KEY_ECHO_SUPPRESS = "pref_echo_suppress"; // включение подавления эхо
    static final String KEY_NOTIF_MONEY = "pref_money_notif"; // порог остатка для оповещения
    static final String KEY_NOTIF_MONEY_ENABLE = "pref_money_notif_enable"; // включение/отключение оповещений
    private static final String KEY_NOTIF_MONEY_TIME = "pref_money_notif_time"; // время последнего изменения настроек оповещения

    /**
     * Threshold used when nothing has been stored, and as the preference's initial value.
     */
    static final int DEFAULT_MONEY_VALUE = 30;

    public static boolean isHotspotAutoLoginEnabled(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Auto-login defaults to on when never set, while echo suppression below defaults to off.
        return prefs.getBoolean(KEY_AUTO_LOGIN, true);
    }

    public static boolean isEchoSuppressionEnabled(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getBoolean(KEY_ECHO_SUPPRESS, false);
    }

    public static MoneyNotification getMoneyNotification(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        MoneyNotification mn = new MoneyNotification();
        mn.money = prefs.getInt(KEY_NOTIF_MONEY, DEFAULT_MONEY_VALUE);
        mn.enabled = prefs.getBoolean(KEY_NOTIF_MONEY_ENABLE, false);
        // time is 0 until the first update, so zero means the settings were never changed.
        mn.time = prefs.getLong(KEY_NOTIF_MONEY_TIME, 0);
        return mn;
    }

    public static void updateMoneyNotification(Context context, boolean enabled, int money, boolean byUser) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(KEY_NOTIF_MONEY_ENABLE, enabled);
        // When disabling without user action the stored threshold is kept, e.g. enabled false,
        // money 0, byUser false leaves an earlier 30 in place; the time is updated in every case.
        if (enabled || byUser) {
            editor.putInt(KEY_NOTIF_MONEY, money);
        }
        editor.putLong(KEY_NOTIF_MONEY_TIME, System.currentTimeMillis());
        // apply() writes to disk in the background, so a read right after returns the new values
        // from memory while the disk write may still be pending.
        editor.apply();
    }

    @SuppressWarnings({"WeakerAccess","CanBeFinal"})
    public static class MoneyNotification {
        public int money;
        public boolean enabled;
        public long time;
    }
}
