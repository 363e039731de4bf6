/*
 * Base for free WiFi login steps. It keeps the original phone number, the number used for
 * authentication and two button-visibility flags, and saves and restores them through the instance
 * state. When onLoggedIn runs it stops the progress and opens the free WiFi status page;
 * onFreeWifiError stops the progress and shows the message. onLoginComplete hands credentials to
 * the host. When hotspotLogin returns false, it goes back to the main page and tells the user the
 * credentials were stored.
 */
package net.valnoria.mobilecabinet.fragments;

import android.os.Bundle;
import android.view.View;

import net.valnoria.mobilecabinet.R;
import net.valnoria.mobilecabinet.ViewPagerAdapter;

public class BaseFreeWifiLoginFragment extends BaseFragment {
  String mNumber;                     // The original phone number
  String mCallNumber;                 // The phone number for client authentication
  boolean mPasswordCanBeRestored;     // Restore password button visibility
  boolean mShowEnterByPasswordButton; // Enter by password button visibility

  /**
   * Groups the same four values the fragment keeps in its own fields.
   */
  static class NumberStruct {
    String number;
    String callNumber;
    boolean passwordCanBeRestored;
    boolean showEnterByPasswordButton;

    NumberStruct(String number, String callNumber, boolean passwordCanBeRestored, boolean showEnterByPasswordButton) {
      this.number = number;
      this.callNumber = callNumber;
      this.passwordCanBeRestored = passwordCanBeRestored;
      this.showEnterByPasswordButton = showEnterByPasswordButton;
    }
  }

  private static final String KEY_NUMBER = "number";
  private static final String KEY_CALL_NUMBER = "call-number";
  private static final String KEY_PASSWORD_CAN_BE_RESTORED = "password-can-be-restored";
  private static final String KEY_SHOW_ENTER_BY_PASSWORD = "show-enter-by-password";

  @Override
  void initBaseView(View view, Bundle savedInstanceState) {
    super.initBaseView(view, savedInstanceState);
    // Values are restored only when state was saved; otherwise the fields are left as they are.
    if (savedInstanceState != null) {
      mNumber = savedInstanceState.getString(KEY_NUMBER);
      mCallNumber = savedInstanceState.getString(KEY_CALL_NUMBER);
      mPasswordCanBeRestored = savedInstanceState.getBoolean(KEY_PASSWORD_CAN_BE_RESTORED);
      mShowEnterByPasswordButton = savedInstanceState.getBoolean(KEY_SHOW_ENTER_BY_PASSWORD);
    }
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    outState.putString(KEY_NUMBER, mNumber);
    outState.putString(KEY_CALL_NUMBER, mCallNumber);
    outState.putBoolean(KEY_PASSWORD_CAN_BE_RESTORED, mPasswordCanBeRestored);
    outState.putBoolean(KEY_SHOW_ENTER_BY_PASSWORD, mShowEnterByPasswordButton);
  }

  @Override
  public void onLoggedIn() {
    showProgress(false);
    setFreeWifiStatusFragment();
  }

  @Override
  public void onFreeWifiError(String message) {
    showProgress(false);
    // Requires mErrorMessage, so the layout needs an error_message view.
    mErrorMessage.show(message);
  }

  void onLoginComplete(String login, String password) {
    if (mListener != null) {
      // A false result shows the main page and a stored-credentials notice instead of waiting for
      // onLoggedIn.
      if (!mListener.hotspotLogin(login, password)) {
        mListener.replaceFragment(ViewPagerAdapter.ITEM_FREEWIFI, FreeWifiMainFragment.class, null);
        alertUser(R.string.freewifi_credentials_stored);
      }
    }
  }
}
