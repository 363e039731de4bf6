/*
 * Login form of the cabinet. attemptLogin checks that the login and password are filled in and
 * that a connection exists, then shows progress and sends cabinetLogin to the listener. The reply
 * comes back through onLoggedIn, which opens CabinetInfoFragment with no back link, or through
 * onCabinetError or onInvalidToken. Each of these three hides the spinner and onCabinetError and
 * onInvalidToken show a message. Enter on the password field and the sign-in button both start the
 * same attempt.
 */
package net.valnoria.mobilecabinet.fragments;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import net.valnoria.mobilecabinet.R;
import net.valnoria.mobilecabinet.ViewPagerAdapter;

/**
 * Вход в кабинет.
 */
public class CabinetLoginFragment extends BaseFragment {
    private EditText mLoginView;
    private EditText mPasswordView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_cabinet_login, container, false);
        initBaseView(rootView, savedInstanceState);

        mLoginView = rootView.findViewById(R.id.login);
        mPasswordView = rootView.findViewById(R.id.password);
        mPasswordView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                // Only the custom action id from resources or IME_NULL submits; any other editor
                // action is not consumed.
                if ((id == getResources().getInteger(R.integer.customImeActionId)) ||
                    (id == EditorInfo.IME_NULL)) {
                    attemptLogin();
                    return true;
                }
                return false;
            }
        });

        View mSignInButton = rootView.findViewById(R.id.sign_in_button);
        mSignInButton.setOnClickListener(new View.OnClickListener() {
                                             @Override
                                             public void onClick(View view) {
                                                 attemptLogin();
                                             }
                                         }
        );

        return rootView;
    }

    @Override
    public void onCabinetError(String error) {
        showProgress(false);
        mErrorMessage.show(error);
        // After a server error, focus goes back to the login field, not the password field.
        mLoginView.requestFocus();
    }

    @Override
    public void onInvalidToken() {
        showProgress(false);
        mErrorMessage.show(R.string.invalid_token);
    }

    @Override
    public void onLoggedIn() {
        showProgress(false);
        // There is no back link, so back navigation does not return to the login form.
        if (null != mListener)
            mListener.replaceFragment(ViewPagerAdapter.ITEM_CABINET, CabinetInfoFragment.class, null);
    }

    @Override
    protected void resetErrors() {
        mLoginView.setError(null);
        mPasswordView.setError(null);
    }

    private void attemptLogin() {
        resetErrors();
        mErrorMessage.hide();

        String login = mLoginView.getText().toString();
        String password = mPasswordView.getText().toString();
        View focusView = null;

        // The else-if reports only the first empty field. With both fields empty, only the login
        // field gets an error.
        if (TextUtils.isEmpty(login)) {
            mLoginView.setError(getString(R.string.error_field_required));
            focusView = mLoginView;
        } else if (TextUtils.isEmpty(password)) {
            mPasswordView.setError(getString(R.string.error_field_required));
            focusView = mPasswordView;
        }

        if (null != focusView) {
            focusView.requestFocus();
        } else {
            // The keyboard is hidden in both the offline and the online branch, before the alert
            // or the spinner appears.
            hideSoftKeyboard();
            if (!mListener.getConnectState().hasConnection()) {
                alertUser(R.string.cant_proceed, R.string.status_no_connection);
            } else {
                // The spinner stays on until one of onLoggedIn, onCabinetError or onInvalidToken
                // runs.
                showProgress(true);
                mListener.cabinetLogin(login, password);
            }
        }
    }
}
