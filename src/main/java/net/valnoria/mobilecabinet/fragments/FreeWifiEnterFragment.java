package net.valnoria.mobilecabinet.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import java.io.IOException;
import java.net.URLEncoder;

import net.valnoria.mobilecabinet.R;
import net.valnoria.mobilecabinet.ViewPagerAdapter;
import net.valnoria.mobilecabinet.net.APIRequest;
import net.valnoria.mobilecabinet.net.CommunicationTask;
import net.valnoria.mobilecabinet.net.RequestResponse;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Screen that takes a phone number and asks the server about it. A number with a password goes on
 * to the password screen, a number without one to the call screen.
 */
public class FreeWifiEnterFragment extends BaseFreeWifiLoginFragment
        implements CommunicationTask.Listener {

    private EditText mNumberView;

    private CommunicationTask mSendTask;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_freewifi_enter,
                container, false);
        initBaseView(view, savedInstanceState);

        mNumberView = view.findViewById(R.id.number);
        view.findViewById(R.id.button_next).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        attemptSend();
                    }
                });
        return view;
    }

    @Override
    public void onCommunicationTaskCancelled(int code, RequestResponse response) {
        mSendTask = null;
        showProgress(false);
    }

    @Override
    public APIRequest onCommunicationTaskPrepare(int code) throws IOException {
        APIRequest request = new APIRequest("free-wifi/check_number");
        // The body reads number=<url-encoded number>.
        request.addField("number=").addField(URLEncoder.encode(mNumber, "utf-8"));

        return request;
    }

    /**
     * The reply's data holds has_password (required), call_to (the number to call to confirm or
     * restore; absent when no call is possible) and optionally number, which replaces the entered
     * one.
     */
    @Override
    public void onCommunicationTaskResponse(int code, RequestResponse response) {
        mSendTask = null;
        showProgress(false);

        if (!response.isSuccess()) {
            String errorMessage = response.getErrorMessage();
            if (null == errorMessage) {
                errorMessage = getResources().getString(R.string.error_bad_response);
            }
            mErrorMessage.show(errorMessage);
            return;
        }

        try {
            JSONObject jsonObject = response.getJsonObject();
            if (jsonObject.has("number")) {
                mNumber = jsonObject.getString("number");
            }
            boolean hasPassword = jsonObject.getBoolean("has_password");
            mCallNumber = jsonObject.has("call_to") ? jsonObject.getString("call_to") : null;
            mPasswordCanBeRestored = hasPassword && null != mCallNumber;
            mShowEnterByPasswordButton = hasPassword;

            if (null == mListener) {
                return;
            }
            if (hasPassword) {
                mListener.replaceFragment(ViewPagerAdapter.ITEM_FREEWIFI,
                        FreeWifiPasswordFragment.class, FreeWifiEnterFragment.class);
            } else if (null != mCallNumber) {
                mListener.replaceFragment(ViewPagerAdapter.ITEM_FREEWIFI,
                        FreeWifiCallFragment.class, FreeWifiEnterFragment.class);
            } else {
                // Neither a password nor a call: nothing to go on with.
                mErrorMessage.show(R.string.error_bad_response);
            }
        } catch (JSONException e) {
            mErrorMessage.show(R.string.error_bad_response);
        }
    }

    /**
     * With save set, takes the number back from the password or call screen; other hand-overs
     * (from the main or add-number screen) change nothing. Without save, returns the checked
     * number for the next fragment, or null before any check.
     */
    @Override
    public Object onReplace(boolean save, Object parameter) {
        if (save) {
            if (parameter instanceof NumberStruct) {
                NumberStruct numberStruct = (NumberStruct) parameter;
                mNumber = numberStruct.number;
                mCallNumber = numberStruct.callNumber;
                mPasswordCanBeRestored = numberStruct.passwordCanBeRestored;
                mShowEnterByPasswordButton = numberStruct.showEnterByPasswordButton;

                if (null != mNumberView && null != mNumber) {
                    mNumberView.setText(mNumber);
                }
            }
        } else if (null != mNumber) {
            return new NumberStruct(mNumber, mCallNumber, mPasswordCanBeRestored,
                    mShowEnterByPasswordButton);
        }

        return null;
    }

    @Override
    public void onUpdateState() {
        // Back returns to the main screen, also when this screen was reached by Back or opened
        // from the notification.
        setBackLink(FreeWifiMainFragment.class);
    }

    @Override
    protected void resetErrors() {
        if (null != mNumberView) {
            mNumberView.setError(null);
        }
    }

    private void attemptSend() {
        // Only one check runs at a time.
        if (null != mSendTask) {
            return;
        }

        resetErrors();
        mErrorMessage.hide();

        if (0 == mNumberView.getText().toString().trim().length()) {
            mNumberView.setError(getString(R.string.error_field_required));
            mNumberView.requestFocus();
        } else if (!mListener.getConnectState().hasConnection()) {
            alertUser(R.string.cant_proceed, R.string.status_no_connection);
        } else {
            hideSoftKeyboard();

            showProgress(true);

            mNumber = mNumberView.getText().toString().trim();

            mSendTask = new CommunicationTask(this);
            mSendTask.execute();
        }
    }
}
