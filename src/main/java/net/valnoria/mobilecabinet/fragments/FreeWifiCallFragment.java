/*
 * Lets a user get a free Wi-Fi password by making a phone call. The call button asks the listener
 * for call permission, and onPermissionGranted registers TelephonyActionReceiver and dials
 * mCallNumber. On the next onResume, testPhoneCallEnd checks whether the receiver saw the call
 * end. If it did, a CommunicationTask calls back into onCommunicationTaskPrepare for a check_call
 * request and hands the result to onCommunicationTaskResponse, which passes the number and
 * password to onLoginComplete. onReplace copies a NumberStruct in when the screen is pushed and
 * returns one when it is replaced.
 */
package net.valnoria.mobilecabinet.fragments;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.IOException;
import java.net.URLEncoder;

import net.valnoria.mobilecabinet.Logging;
import net.valnoria.mobilecabinet.R;
import net.valnoria.mobilecabinet.TelephonyActionReceiver;
import net.valnoria.mobilecabinet.ViewPagerAdapter;
import net.valnoria.mobilecabinet.net.APIRequest;
import net.valnoria.mobilecabinet.net.CommunicationTask;
import net.valnoria.mobilecabinet.net.RequestResponse;

import org.json.JSONException;
import org.json.JSONObject;

public class FreeWifiCallFragment
        extends BaseFreeWifiLoginFragment
        implements CommunicationTask.Listener
{
    private View mButtonEnterByPassword;
    private TextView mHelpText;
    private CommunicationTask mSendTask;
    /**
     * Set when a call is started. It is kept in the saved state so the check after the call still
     * runs if the fragment is recreated, and it is cleared once the check request is sent.
     */
    private boolean mCallAttempt;
    private static final String KEY_CALL_ATTEMPT = "call-attempt";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_freewifi_call, container, false);

        initBaseView(view, savedInstanceState);

        // Restored only when the fragment is recreated; a fresh instance starts with no pending
        // call.
        if (savedInstanceState != null)
        {
            mCallAttempt = savedInstanceState.getBoolean(KEY_CALL_ATTEMPT);
        }

        mHelpText = view.findViewById(R.id.help);
        // mNumber may still be null here, so an empty string fills the help text instead.
        mHelpText.setText(
                getString(R.string.call_help, mNumber != null ? mNumber : "")
        );

        view.findViewById(R.id.button_call).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v) {
                onButtonCallPhone();
            }
        });

        mButtonEnterByPassword = view.findViewById(R.id.button_enter_by_password);
        mButtonEnterByPassword.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v) {
                onButtonEnterByPassword();
            }
        });

        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(KEY_CALL_ATTEMPT, mCallAttempt);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Coming back from the dialer resumes the fragment, which is where the end of the call is
        // checked.
        testPhoneCallEnd();
    }

    // implements net.valnoria.mobilecabinet.net.CommunicationTask.Listener
    @Override
    public APIRequest onCommunicationTaskPrepare(int taskId) throws IOException {
        APIRequest request = new APIRequest("free-wifi/check_call");
        // Values are URL-encoded into a form body. For mNumber "+1 23" and mCallNumber "555", the
        // fields join as number=%2B1+23&call_to=555.
        request.addField("number=").addField(URLEncoder.encode(mNumber, "utf-8"));
        request.addField("&call_to=").addField(URLEncoder.encode(mCallNumber, "utf-8"));

        return request;
    }

    // implements net.valnoria.mobilecabinet.net.CommunicationTask.Listener
    @Override
    public void onCommunicationTaskResponse(int taskId, RequestResponse response) {
        mSendTask = null;
        if (!response.isSuccess()) {
            showProgress(false);
            String errorMessage = response.getErrorMessage();
            // Falls back to a generic bad-response text when the server gave no message.
            if (errorMessage == null)
                errorMessage = getResources().getString(R.string.error_bad_response);

            mErrorMessage.show(errorMessage);
            return;
        }

        try {
            JSONObject object = response.getJsonObject();

            // The server may return a different number; when it does, that number replaces mNumber
            // and is the one logged in with.
            if (object.has("number"))
                mNumber = object.getString("number");

            // password is required: a missing key throws JSONException, which ends in the
            // bad-response error and hides progress.
            String password = object.getString("password");

            onLoginComplete(mNumber, password);
        } catch (JSONException e) {
            showProgress(false);
            mErrorMessage.show(R.string.error_bad_response);
        }
    }

    // implements net.valnoria.mobilecabinet.net.CommunicationTask.Listener
    @Override
    public void onCommunicationTaskCancelled(int taskId, RequestResponse response) {
        mSendTask = null;
        showProgress(false);
    }

    @Override
    public void onPermissionGranted(String permission) {
        Context context = getContext();
        // The receiver is registered before the call starts so it can record the call's end.
        if (context != null)
            TelephonyActionReceiver.registerReceiver(context);

        mErrorMessage.hide();
        // The flag is raised before dialling so that onResume after the call sends the check.
        mCallAttempt = true;

        try {
            Intent intent = new Intent(Intent.ACTION_CALL);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setData(Uri.parse("tel:" + mCallNumber));

            startActivity(intent);
        } catch (SecurityException e) {
            Log.e(Logging.TAG, "Couldn't make a call: " + e.getMessage());
        }
    }

    @Override
    public Object onReplace(boolean isPush, Object data) {
        if (isPush) {
            if (data instanceof NumberStruct) {
                NumberStruct ns = (NumberStruct) data;
                mNumber = ns.number;
                mCallNumber = ns.callNumber;
                mPasswordCanBeRestored = ns.passwordCanBeRestored;
                mShowEnterByPasswordButton = ns.showEnterByPasswordButton;

                if (mHelpText != null)
                    mHelpText.setText(getString(R.string.call_help, mNumber));

                mButtonEnterByPassword.setVisibility(mShowEnterByPasswordButton ?
                        View.VISIBLE : View.GONE);
            }
            return null;
        }

        // Leaving the screen stops listening for calls and returns the current numbers and flags,
        // so the next screen can be filled from them.
        Context context = getContext();
        if (context != null)
            TelephonyActionReceiver.unregisterReceiver(context);

        return new NumberStruct(mNumber, mCallNumber, mPasswordCanBeRestored,
                mShowEnterByPasswordButton);
    }

    private void testPhoneCallEnd() {
        // Both a started call and an end notice from the receiver are needed; otherwise nothing is
        // sent.
        if (mCallAttempt && TelephonyActionReceiver.getPhoneCallEndNotification())
        {
            mCallAttempt = false;
            showProgress(true);

            mSendTask = new CommunicationTask(this);
            mSendTask.execute();
        }
    }

    private void onButtonCallPhone() {
        // Without a number to call, the button does nothing.
        if (mCallNumber != null)
            mListener.getPhoneCallPermission(this);
    }

    private void onButtonEnterByPassword() {
        mListener.replaceFragment(ViewPagerAdapter.ITEM_FREEWIFI, FreeWifiPasswordFragment.class, FreeWifiCallFragment.class);
    }
}
