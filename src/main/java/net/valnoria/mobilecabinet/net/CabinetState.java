/*
 * Holds a snapshot of the personal cabinet account: token, account number, balance, tariff,
 * paid-till time, block reason and deferral data. An instance is either built from a server JSON
 * response, which makes it fresh and stamps the update time, or rebuilt from the default
 * SharedPreferences, which makes it not fresh. storeData and removeData write or clear the same
 * preference keys that restoreData reads. The static getLogin and getToken read the saved values
 * without building an instance. The login state is never stored; it is recomputed from whether the
 * account number is non-empty.
 */
package net.valnoria.mobilecabinet.net;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.preference.PreferenceManager;

import org.json.JSONException;
import org.json.JSONObject;

/** State of personal cabinet */
public class CabinetState
{
	private static final String KEY_CABINET_LOGIN = "cabinetLogin";
	private static final String KEY_CABINET_TOKEN = "cabinetToken";
	private static final String KEY_CABINET_ACCOUNT = "cabinetAccount";
	private static final String KEY_CABINET_BALANCE = "cabinetBalance";
	private static final String KEY_CABINET_CURRENCY = "cabinetCurrency";
	private static final String KEY_CABINET_TARIFF = "cabinetTariff";
	private static final String KEY_CABINET_PAIDTILL = "cabinetPaidTill";
	private static final String KEY_CABINET_BLOCKED = "cabinetBlock";
	private static final String KEY_CABINET_CAN_USE_DEFERRAL = "cabinetCanUseDeferral";
	private static final String KEY_CABINET_DEFER_TIME_LEFT = "cabinetDeferTimeLeft";
	private static final String KEY_CABINET_UPDATE_TIME = "cabinetUpdateTime";

	/**
	 * Reads the saved login straight from preferences and returns "" when none is stored; the
	 * method synchronizes on the class object.
	 */
	public static synchronized String getLogin(@NonNull Context context)
	{
		return PreferenceManager.getDefaultSharedPreferences(context)
				.getString(KEY_CABINET_LOGIN, "");
	}

	public static synchronized String getToken(@NonNull Context context)
	{
		return PreferenceManager.getDefaultSharedPreferences(context)
				.getString(KEY_CABINET_TOKEN, "");
	}

	/**
	 * The constructor maps the server values "none", "minus", "user" and "admin" to these codes;
	 * storeData saves the code as an int and restoreData casts it back to byte.
	 */
	public static final byte BLOCKED_NONE = 0;
	public static final byte BLOCKED_MINUS = 1;
	public static final byte BLOCKED_USER = 2;
	public static final byte BLOCKED_ADMIN = 3;

	private String mLogin;
	private String mToken;
	private String mAccount;
	private float mBalance;
	private String mCurrency;
	private String mTariff;
	private long mPaidTill;
	private byte mBlocked;
	private boolean mCanUseDeferral;
	private long mDeferTimeLeft;
	private long mUpdateTime;

	/**
	 * True only for an instance just built from a server response; restored instances and
	 * instances after setNotFresh report false.
	 */
	private boolean mIsFresh;
	private boolean mLoginState;

	public CabinetState(@NonNull Context context)
	{
		restoreData(context);
	}

	/**
	 * Any required field that is missing or mistyped makes the getters throw JSONException, so the
	 * whole response is rejected; only "token" is optional and falls back to the access token
	 * passed in.
	 */
	CabinetState(String login, String accessToken, JSONObject response) throws JSONException
	{
		mLogin = login;
		mToken = response.optString("token", accessToken);
		mAccount = response.getString("number");
		mBalance = (float) response.getDouble("current");
		mCurrency = response.getString("currency");
		mTariff = response.getString("rate");
		mPaidTill = response.getLong("expire_at");

		// An unknown block value throws, so a new block reason on the server makes the response
		// fail to parse.
		switch (response.getString("blocked"))
		{
		case "none":
			mBlocked = BLOCKED_NONE;
			break;
		case "minus":
			mBlocked = BLOCKED_MINUS;
			break;
		case "user":
			mBlocked = BLOCKED_USER;
			break;
		case "admin":
			mBlocked = BLOCKED_ADMIN;
			break;
		default:
			throw new JSONException("Bad field 'blocked'!");
		}

		// "deferral" comes in two shapes: a number gives the time left, with no deferral offered,
		// and a boolean gives whether a deferral may be used, with time left 0. For example, -5
		// becomes time left 0 and can-use false, while true gives can-use true; if the field is
		// missing, getBoolean throws.
		try
		{
			mDeferTimeLeft = response.getLong("deferral");
			if (mDeferTimeLeft < 0)
			{
				mDeferTimeLeft = 0;
			}
			mCanUseDeferral = false;
		}
		catch (JSONException e)
		{
			mDeferTimeLeft = 0;
			mCanUseDeferral = response.getBoolean("deferral");
		}

		mUpdateTime = System.currentTimeMillis();
		mIsFresh = true;

		// An empty "number" is read as not logged in, even though the response itself parsed.
		mLoginState = !mAccount.isEmpty();
	}

	public String getLogin()
	{
		return mLogin;
	}

	public String getToken()
	{
		return mToken;
	}

	public String getAccount()
	{
		return mAccount;
	}

	public float getBalance()
	{
		return mBalance;
	}

	public String getCurrency()
	{
		return mCurrency;
	}

	public String getTariff()
	{
		return mTariff;
	}

	public long getPaidTill()
	{
		return mPaidTill;
	}

	public byte getBlocked()
	{
		return mBlocked;
	}

	public boolean canUseDeferral()
	{
		return mCanUseDeferral;
	}

	public long getDeferTimeLeft()
	{
		return mDeferTimeLeft;
	}

	public long getUpdateTime()
	{
		return mUpdateTime;
	}

	public boolean isFresh()
	{
		return mIsFresh;
	}

	public boolean getLoginState()
	{
		return mLoginState;
	}

	public void setNotFresh()
	{
		mIsFresh = false;
	}

	/**
	 * Clears only the login and the flag in memory; account and token stay, and nothing is
	 * persisted until storeData is called.
	 */
	public void resetLoginState()
	{
		mLogin = "";
		mLoginState = false;
	}

	public void resetDeferralUsage()
	{
		mCanUseDeferral = false;
	}

	public void setDeferTimeLeft(long value)
	{
		mDeferTimeLeft = value;
	}

	/**
	 * Freshness and login state are not saved; restoreData recomputes them. apply() commits in the
	 * background, so a read right after this already sees the new values in memory.
	 */
	public void storeData(@NonNull Context context)
	{
		SharedPreferences.Editor store = PreferenceManager.getDefaultSharedPreferences(context).edit();
		store.putString(KEY_CABINET_LOGIN, mLogin);
		store.putString(KEY_CABINET_TOKEN, mToken);
		store.putString(KEY_CABINET_ACCOUNT, mAccount);
		store.putFloat(KEY_CABINET_BALANCE, mBalance);
		store.putString(KEY_CABINET_CURRENCY, mCurrency);
		store.putString(KEY_CABINET_TARIFF, mTariff);
		store.putLong(KEY_CABINET_PAIDTILL, mPaidTill);
		store.putInt(KEY_CABINET_BLOCKED, mBlocked);
		store.putBoolean(KEY_CABINET_CAN_USE_DEFERRAL, mCanUseDeferral);
		store.putLong(KEY_CABINET_DEFER_TIME_LEFT, mDeferTimeLeft);
		store.putLong(KEY_CABINET_UPDATE_TIME, mUpdateTime);
		store.apply();
	}

	/**
	 * Each absent key falls back to an empty string, 0 or BLOCKED_NONE, so on a first run nothing
	 * is logged in.
	 */
	private void restoreData(@NonNull Context context)
	{
		SharedPreferences restore = PreferenceManager.getDefaultSharedPreferences(context);
		mLogin = restore.getString(KEY_CABINET_LOGIN, "");
		mToken = restore.getString(KEY_CABINET_TOKEN, "");
		mAccount = restore.getString(KEY_CABINET_ACCOUNT, "");
		mBalance = restore.getFloat(KEY_CABINET_BALANCE, 0f);
		mCurrency = restore.getString(KEY_CABINET_CURRENCY, "");
		mTariff = restore.getString(KEY_CABINET_TARIFF, "");
		mPaidTill = restore.getLong(KEY_CABINET_PAIDTILL, 0);
		mBlocked = (byte) restore.getInt(KEY_CABINET_BLOCKED, BLOCKED_NONE);
		mCanUseDeferral = restore.getBoolean(KEY_CABINET_CAN_USE_DEFERRAL, false);
		mDeferTimeLeft = restore.getLong(KEY_CABINET_DEFER_TIME_LEFT, 0);
		mUpdateTime = restore.getLong(KEY_CABINET_UPDATE_TIME, 0);

		mIsFresh = false;
		// The null check covers an account that was saved as null, since getString then returns
		// null instead of the default.
		mLoginState = mAccount != null && !mAccount.isEmpty();
	}

	/**
	 * Removes every key that storeData writes and resets the fields; the token becomes null here
	 * rather than "", so getToken() callers must allow for null.
	 */
	public void removeData(@NonNull Context context)
	{
		SharedPreferences.Editor store = PreferenceManager.getDefaultSharedPreferences(context).edit();
		store.remove(KEY_CABINET_LOGIN);
		store.remove(KEY_CABINET_TOKEN);
		store.remove(KEY_CABINET_ACCOUNT);
		store.remove(KEY_CABINET_BALANCE);
		store.remove(KEY_CABINET_CURRENCY);
		store.remove(KEY_CABINET_TARIFF);
		store.remove(KEY_CABINET_PAIDTILL);
		store.remove(KEY_CABINET_BLOCKED);
		store.remove(KEY_CABINET_CAN_USE_DEFERRAL);
		store.remove(KEY_CABINET_DEFER_TIME_LEFT);
		store.remove(KEY_CABINET_UPDATE_TIME);
		store.apply();

		mLogin = "";
		mToken = null;
		mAccount = "";
		mBalance = 0f;
		mCurrency = "";
		mTariff = "";
		mPaidTill = 0;
		mBlocked = BLOCKED_NONE;
		mCanUseDeferral = false;
		mDeferTimeLeft = 0;
		mUpdateTime = 0;

		mIsFresh = false;
		mLoginState = false;
	}
}
