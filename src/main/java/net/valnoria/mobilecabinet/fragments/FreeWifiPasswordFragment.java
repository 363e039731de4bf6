/*
 * Collects a password for a phone number the base class already holds, hashes it and sends it to
 * "free-wifi/check_password" through a CommunicationTask that calls back into this fragment.
 * attemptSend checks the field, copies its text into mPassword and starts the task.
 * onCommunicationTaskPrepare builds the request from mNumber and the hash, and
 * onCommunicationTaskResponse either shows an error or completes the login, possibly with a number
 * the server returns. onReplace moves the number and its flags in and out of this fragment. The
 * restore button opens the call fragment when the password can be restored, and otherwise goes
 * back.
 */
package net.valnoria.mobilecabinet.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import java.io.IOException;
import java.net.URLEncoder;

import net.valnoria.mobilecabinet.R;
import net.valnoria.mobilecabinet.Utils;
import net.valnoria.mobilecabinet.ViewPagerAdapter;
import net.valnoria.mobilecabinet.net.APIRequest;
import net.valnoria.mobilecabinet.net.CommunicationTask;
import net.valnoria.mobilecabinet.net.RequestResponse;

import org.json.JSONException;
import org.json.JSONObject;

public class FreeWifiPasswordFragment extends BaseFreeWifiLoginFragment
        implements CommunicationTask.Listener {

    /**
     * Bundle key under which the captured password survives recreation of the fragment.
     */
    private static final String KEY_PASSWORD = "password";

    private EditText mPasswordView;

    private Button mButtonRestore;

    /**
     * Set only in attemptSend after validation, then hashed in onCommunicationTaskPrepare and
     * handed to onLoginComplete on success.
     */
    private String mPassword;

    /**
     * Non-null while a request runs: attemptSend returns early then, and both task callbacks reset
     * it to null.
     */
    private CommunicationTask mSendTask;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_freewifi_password,
                container, false);
        initBaseView(view, savedInstanceState);

        if (null != savedInstanceState) {
            // Brings back the password captured before recreation, so later callbacks can still
            // use it.
            mPassword = savedInstanceState.getString(KEY_PASSWORD);
        }
        mPasswordView = view.findViewById(R.id.password);
        view.findViewById(R.id.button_next).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        attemptSend();
                    }
                });
        mButtonRestore = view.findViewById(R.id.button_restore);
        // On a fresh view the label keeps its layout default until onReplace sets it from
        // mPasswordCanBeRestored.
        if (null != savedInstanceState) {
            mButtonRestore.setText(mPasswordCanBeRestored ?
                    R.string.restore_access : R.string.enter_another_number);
        }
        mButtonRestore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                attemptRestorePassword();
            }
        });
        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putString(KEY_PASSWORD, mPassword);
    }

    @Override
    public void onCommunicationTaskCancelled(int code, RequestResponse response) {
        // Clearing the task lets the next tap on the next button start a new request.
        mSendTask = null;
        showProgress(false);
    }

    @Override
    public APIRequest onCommunicationTaskPrepare(int code) throws IOException {
        // Only the hash of the password is sent, never the text. A null hash makes this method
        // return null instead of a request.
        String passwordHash = Utils.calculateHash(mPassword.getBytes());
        if (null == passwordHash) {
            return null;
        }

        APIRequest request = new APIRequest("free-wifi/check_password");
        // The body is form-encoded as "number=<encoded>&password=<hash>". Only the number is
        // URL-encoded; for example "+1 555" becomes "%2B1+555".
        request.addField("number=").addField(URLEncoder.encode(mNumber, "utf-8")).
                addField("&password=").addField(passwordHash);

        return request;
    }

    @Override
    public void onCommunicationTaskResponse(int code, RequestResponse response) {
        mSendTask = null;

        if (!response.isSuccess()) {
            showProgress(false);

            String errorMessage = response.getErrorMessage();
            // Falls back to a generic text when the server gives no message of its own.
            if (null == errorMessage) {
                errorMessage = getResources().getString(R.string.error_bad_response);
            }
            mErrorMessage.show(errorMessage);
        } else {
            try {
                JSONObject jsonObject = response.getJsonObject();
                // A "number" field in the reply replaces mNumber before login completes. Without
                // that field the number the user entered is kept.
                if (jsonObject.has("number")) {
                    mNumber = jsonObject.getString("number");
                }

                onLoginComplete(mNumber, mPassword);
            } catch (JSONException e) {
                showProgress(false);

                mErrorMessage.show(R.string.error_bad_response);
            }
        }
    }

    @Override
    public Object onReplace(boolean save, Object parameter) {
        // With save true, parameter is read as a NumberStruct and its four values are copied into
        // fields. With save false, the current values are packed into a new NumberStruct and
        // returned.
        if (save) {
            NumberStruct numberStruct = (NumberStruct)parameter;
            if (null != numberStruct) {
                mNumber = numberStruct.number;
                mCallNumber = numberStruct.callNumber;
                mPasswordCanBeRestored = numberStruct.passwordCanBeRestored;
                mShowEnterByPasswordButton = numberStruct.showEnterByPasswordButton;

                // Old input is cleared because the number it belonged to may have changed.
                mPasswordView.getText().clear();
                mButtonRestore.setText(mPasswordCanBeRestored ?
                        R.string.restore_access : R.string.enter_another_number);
            }
        } else {
            return new NumberStruct(mNumber, mCallNumber, mPasswordCanBeRestored,
                    mShowEnterByPasswordButton);
        }

        return null;
    }

    @Override
    public void onUpdateState() {
        // Back from this screen leads to FreeWifiEnterFragment.
        setBackLink(FreeWifiEnterFragment.class);
    }

    @Override
    protected void resetErrors() {
        mPasswordView.setError(null);
    }

    private void attemptSend() {
        // Taps are ignored while a request is still running.
        if (null != mSendTask) {
            return;
        }

        // Reset errors.
        resetErrors();
        mErrorMessage.hide();

        boolean cancel = false;
        View focusView = null;

        // The only check is that the field is not empty.
        if (0 == mPasswordView.getText().length()) {
            focusView = mPasswordView;
            mPasswordView.setError(getString(R.string.error_field_required));
            cancel = true;
        }

        if (cancel) {
            // There was an error; don't attempt login and focus the first
            // form field with an error.
            focusView.requestFocus();
        } else if (!mListener.getConnectState().hasConnection()) {
            // Without a connection the user is alerted and no task is started.
            alertUser(R.string.cant_proceed, R.string.status_no_connection);
        } else {
            hideSoftKeyboard();

            showProgress(true);

            // The text is captured only now, after validation, so the prepare callback hashes
            // exactly what was submitted.
            mPassword = mPasswordView.getText().toString();

            mSendTask = new CommunicationTask(this);
            mSendTask.execute();
        }
    }

    private void attemptRestorePassword() {
        if (null == mListener) {
            return;
        }

        hideSoftKeyboard();

        if (mPasswordCanBeRestored) {
            // The flag is cleared before switching; onReplace packs it into the NumberStruct it
            // returns.
            mShowEnterByPasswordButton = false;
            mListener.replaceFragment(ViewPagerAdapter.ITEM_FREEWIFI,
                    FreeWifiCallFragment.class, FreeWifiPasswordFragment.class);
        } else {
            // In this case the button reads "enter another number", and pressing it goes back
            // within the free Wi-Fi tab.
            onBackPressed(ViewPagerAdapter.ITEM_FREEWIFI);
        }
    }
}
