/*
 * Drives a single SIP call to an operator. On first creation a control request runs, and the call
 * button is enabled only when it succeeds. Tapping call asks the "callback/number/get" endpoint
 * for SIP credentials and the operator number, then registers with SIPManager; the registration
 * event places the call. SIP events arrive through a local broadcast and end the call for a given
 * reason: each end restores the audio mode, frees the number through "callback/number/free" and
 * may offer a rating dialog for a traced call. While resumed, a Wi-Fi RSSI below the threshold
 * plays a warning tone, and connectivity changes switch the call button unless a call is in
 * progress.
 */
package net.valnoria.mobilecabinet.sip;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.MenuItem;
import android.view.View;
import android.widget.Chronometer;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import net.valnoria.mobilecabinet.Installation;
import net.valnoria.mobilecabinet.R;
import net.valnoria.mobilecabinet.ServiceActivity;
import net.valnoria.mobilecabinet.fragments.BaseNoticeDialogFragment;
import net.valnoria.mobilecabinet.net.APIRequest;
import net.valnoria.mobilecabinet.net.CommunicationTask;
import net.valnoria.mobilecabinet.net.ConnectivityReceiver;
import net.valnoria.mobilecabinet.net.ControlInfo;
import net.valnoria.mobilecabinet.net.ControlRequest;
import net.valnoria.mobilecabinet.net.RequestResponse;
import net.valnoria.mobilecabinet.net.TracerouteThread;

import org.json.JSONException;
import org.json.JSONObject;

public class SipCallActivity extends ServiceActivity
    implements BaseNoticeDialogFragment.NoticeDialogListener, ConnectivityReceiver.Listener
        , CommunicationTask.Listener, ControlRequest.Listener
{
    /**
     * Warning threshold: an RSSI of -70 is below -67 and starts the tone, while -60 stops it.
     */
    private static final int LOW_RSSI_VALUE = -67;                      //dBm

    /**
     * Reasons passed to endCall. They choose the status text and whether SIPManager.cancel runs,
     * and only HANGUP and BYE can lead to the rating dialog.
     */
    private static final int CALL_END_HANGUP = 0;
    private static final int CALL_END_HANGUP_BACK = 1;
    private static final int CALL_END_BYE = 2;
    private static final int CALL_END_BUSY = 3;
    private static final int CALL_END_ERROR = 4;

    /**
     * Intent extra keys read on first creation, also reused as keys in the saved instance state.
     */
    public static final String KEY_CABINET_TOKEN = "cabinet.token";
    public static final String KEY_CABINET_ACCOUNT = "cabinet.account";
    public static final String KEY_ACCESS_POINT_NAME = "ap.name";
    public static final String KEY_ACCESS_POINT_MAC = "ap.mac";

    /**
     * Saved-state keys for the status text, the chronometer visibility and its base, and the
     * operator number.
     */
    private static final String KEY_STATUS = "status";
    private static final String KEY_CHRONOMETER_VISIBILITY = "chronometer";
    private static final String KEY_CHRONOMETER_BASE = "chrono.base";
    private static final String KEY_OPERATOR_NUMBER = "operator.number";

    /**
     * Operation codes given to CommunicationTask: START builds the "callback/number/get" request
     * and CANCEL builds "callback/number/free".
     */
    private static final int TASK_CALL_START = 0;
    private static final int TASK_CALL_CANCEL = 1;

    private WakeLockHandler mWakeLockHandler;

    /**
     * Sent as bearer authorization, and only on the get request when it is non-null and non-empty.
     */
    private String mCabinetToken;
    private String mCabinetAccount;
    private String mApName;
    private String mApMac;
    /**
     * Stays null until a get response succeeds; while it is null, startCommunicationTask skips the
     * free request.
     */
    private String mOperatorNumber;

    /**
     * Created in onResume and dropped in onPause, so at most one registration is live.
     */
    private ConnectivityReceiver mConnectivityReceiver;
    private ControlRequest mControlRequest;
    /**
     * Non-null while the low-RSSI tone plays; the null check in startLowRssiNotification keeps a
     * second player from starting.
     */
    private TonePlayer mTonePlayer;

    private ErrorMessageSip mErrorMessage;
    private TextView mViewStatus;
    private Chronometer mViewChronometer;
    private TwoButtons mTwoButtons;

    /**
     * elapsedRealtime when speaking began, saved so a recreated chronometer keeps counting from
     * the same point.
     */
    private long mChronometerBase;

    private CommunicationTask mSendTask;
    /**
     * Created only when the server asks for a rating and supplies a traceroute target. It receives
     * the call id on speaking and the star choice from the dialog.
     */
    private TracerouteThread mTracerouteThread;
    /**
     * Whether the rating dialog may follow this call; it is cleared once the dialog is shown.
     */
    private boolean mRateCall;

    /**
     * This receiver is registered twice: with the system for RSSI changes and with the
     * LocalBroadcastManager for SIP events. The first is removed in onPause, the second in
     * onDestroy.
     */
    private final BroadcastReceiver mMessagesReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (WifiManager.RSSI_CHANGED_ACTION.equals(action))
            {
                // A missing extra gives 0, which is above the threshold and so stops the tone.
                int newRssi = intent.getIntExtra(WifiManager.EXTRA_NEW_RSSI, 0);
                if (newRssi < LOW_RSSI_VALUE)
                {
                    startLowRssiNotification();
                } else
                {
                    stopLowRssiNotification();
                }
            } else if (SIPManager.MSG_SIP_MESSAGE.equals(action))
            {
                // SIP event codes as broadcast by the SIP layer
                switch (intent.getIntExtra(SIPManager.KEY_SIP_EVENT, -1))
                {
                    // The call id reaches the traceroute thread here; endCall later needs
                    // hasCallId to decide on the rating dialog.
                    case SIPManager.EVENT_SPEAKING:
                        if(mTracerouteThread != null)
                        {
                            mTracerouteThread.setCallId(intent.getStringExtra(SIPManager.KEY_CALL_ID));
                        }
                        SipCallActivity.this.onCallStarted();
                        break;
                    case SIPManager.EVENT_GOT_BYE:
                        SipCallActivity.this.endCall(CALL_END_BYE, 0);
                        break;
                    case SIPManager.EVENT_ERROR:
                        SipCallActivity.this.endCall(CALL_END_ERROR, R.string.text_sip_error);
                        break;
                    case SIPManager.EVENT_BAD_REQUEST:
                        SipCallActivity.this.endCall(CALL_END_ERROR, R.string.text_sip_bad_request);
                        break;
                    case SIPManager.EVENT_TIMEOUT:
                        SipCallActivity.this.endCall(CALL_END_ERROR, R.string.text_sip_timeout);
                        break;
                    case SIPManager.EVENT_FORBIDDEN:
                        SipCallActivity.this.endCall(CALL_END_ERROR, R.string.text_sip_forbidden);
                        break;
                    case SIPManager.EVENT_DECLINED:
                        SipCallActivity.this.endCall(CALL_END_ERROR, R.string.text_sip_declined);
                        break;
                    case SIPManager.EVENT_SERVICE_UNAVAILABLE:
                        SipCallActivity.this.endCall(CALL_END_ERROR, R.string.text_sip_service_unavailable);
                        break;
                    case SIPManager.EVENT_REQUEST_TERMINATED:
                        SipCallActivity.this.endCall(CALL_END_ERROR, R.string.text_sip_request_terminated);
                        break;
                    case SIPManager.EVENT_BUSY_HERE:
                        SipCallActivity.this.endCall(CALL_END_BUSY, 0);
                        break;
                    // Registration, begun after the get response, is the step before dialing, so
                    // the call itself starts only from this event. Codes with no case here are
                    // ignored, and so is the default -1.
                    case SIPManager.EVENT_REGISTERED:
                        SipCallActivity.this.startCall();
                        break;
                    case SIPManager.EVENT_INIT_ERROR:
                        SipCallActivity.this.endCall(CALL_END_ERROR, R.string.text_sip_init_error);
                        break;
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sip_call);

        // The proximity wake lock helper is used on resume, on call start and on call end.
        mWakeLockHandler = new WakeLockHandler();
        // SIP events are heard until onDestroy, so a call that ends while the screen is off still
        // ends here.
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessagesReceiver,
            new IntentFilter(SIPManager.MSG_SIP_MESSAGE));

        LinearLayout errorLayout = findViewById(R.id.error_message);
        mErrorMessage = new ErrorMessageSip(errorLayout);

        mViewStatus = findViewById(R.id.status);
        // Status and chronometer start hidden; only the call flow or a restored call shows them.
        mViewStatus.setVisibility(View.INVISIBLE);
        mViewChronometer = findViewById(R.id.chronometer);
        mViewChronometer.setVisibility(View.INVISIBLE);

        // The first button places a call and the second hangs up; TwoButtons shows one of them at
        // a time.
        mTwoButtons = new TwoButtons(findViewById(R.id.main), R.id.button_call, R.id.button_hangup,
            new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    mErrorMessage.hide();
                    // Disabling the tapped button stops a second tap from starting a second get
                    // request. showButton1(true) brings it back after a failure or after the call
                    // ends.
                    v.setEnabled(false);
                    SipCallActivity.this.prepareCall();
                }
            },
            new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    SipCallActivity.this.endCall(CALL_END_HANGUP, 0);
                }
            }
            );

        // On recreation the status and chronometer are restored only while SIPManager still
        // reports a call; otherwise they stay hidden as set above.
        if(savedInstanceState != null)
        {
            mCabinetToken = savedInstanceState.getString(KEY_CABINET_TOKEN);
            mCabinetAccount = savedInstanceState.getString(KEY_CABINET_ACCOUNT);
            mApName = savedInstanceState.getString(KEY_ACCESS_POINT_NAME);
            mApMac = savedInstanceState.getString(KEY_ACCESS_POINT_MAC);
            mOperatorNumber = savedInstanceState.getString(KEY_OPERATOR_NUMBER);
            //
            if(SIPManager.getInstance().isCalling())
            {
                String status = savedInstanceState.getString(KEY_STATUS);
                if(status == null)
                {
                    mViewStatus.setVisibility(View.INVISIBLE);
                } else
                {
                    mViewStatus.setVisibility(View.VISIBLE);
                    mViewStatus.setText(status);
                }
                //
                int visibility = savedInstanceState.getInt(KEY_CHRONOMETER_VISIBILITY);
                mViewChronometer.setVisibility(visibility);
                if (visibility == View.VISIBLE)
                {
                    // Reusing the saved base keeps the elapsed time continuous rather than
                    // restarting it at zero.
                    mChronometerBase = savedInstanceState.getLong(KEY_CHRONOMETER_BASE);
                    mViewChronometer.setBase(mChronometerBase);
                    mViewChronometer.start();
                }
            }
            //
            mErrorMessage.restoreState(savedInstanceState);
            mTwoButtons.restoreState(savedInstanceState);
        }
        else
        {
            // The operator number is not an intent extra; it arrives later in the get response.
            Intent intent = getIntent();
            if(intent != null)
            {
                mCabinetToken = intent.getStringExtra(KEY_CABINET_TOKEN);
                mCabinetAccount = intent.getStringExtra(KEY_CABINET_ACCOUNT);
                mApName = intent.getStringExtra(KEY_ACCESS_POINT_NAME);
                mApMac = intent.getStringExtra(KEY_ACCESS_POINT_MAC);
            }
            //
            mTwoButtons.showButton1(false);
            sendControlRequest();
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        //
        mWakeLockHandler.enableProximityScreenOff(this);

        if (mConnectivityReceiver == null)
        {
            mConnectivityReceiver = new ConnectivityReceiver(this);
            mConnectivityReceiver.registerReceiver(this);
        }
        //
        registerReceiver(mMessagesReceiver, new IntentFilter(WifiManager.RSSI_CHANGED_ACTION));
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Release the Proximity Sensor - if activity has been paused but not stopped
        mWakeLockHandler.disableProximityScreenOff(false);
        if (mConnectivityReceiver != null)
        {
            mConnectivityReceiver.unregisterReceiver(this);
            mConnectivityReceiver = null;
        }
        //
        unregisterReceiver(mMessagesReceiver);
        // No RSSI updates arrive while paused, so a tone still playing would otherwise never stop.
        stopLowRssiNotification();
        //
        abortTracerouteThread();
    }

    @Override
    protected void onDestroy()
    {
        // The local SIP registration made in onCreate is removed here, at the end of the
        // lifecycle.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessagesReceiver);
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);
        //
        savedInstanceState.putString(KEY_CABINET_TOKEN, mCabinetToken);
        savedInstanceState.putString(KEY_CABINET_ACCOUNT, mCabinetAccount);
        savedInstanceState.putString(KEY_ACCESS_POINT_NAME, mApName);
        savedInstanceState.putString(KEY_ACCESS_POINT_MAC, mApMac);
        savedInstanceState.putString(KEY_OPERATOR_NUMBER, mOperatorNumber);
        //
        String status = null;
        // The status is saved only while visible; a null value tells onCreate to keep it hidden.
        if(mViewStatus.getVisibility() == View.VISIBLE)
        {
            status = mViewStatus.getText().toString();
        }
        savedInstanceState.putString(KEY_STATUS, status);
        savedInstanceState.putInt(KEY_CHRONOMETER_VISIBILITY, mViewChronometer.getVisibility());
        // The base is always saved, but onCreate reads it only when the saved chronometer
        // visibility is VISIBLE.
        savedInstanceState.putLong(KEY_CHRONOMETER_BASE, mChronometerBase);
        //
        mErrorMessage.saveState(savedInstanceState);
        mTwoButtons.saveState(savedInstanceState);
    }

    @Override
    public void onBackPressed()
    {
        // HANGUP_BACK cancels the SIP call without setting any status text, then the default back
        // handling runs.
        endCall(CALL_END_HANGUP_BACK, 0);
        super.onBackPressed();
    }

    /**
     * This hook is called whenever an item in your options menu is selected.
     * The default implementation simply returns false to have the normal
     * processing happen (calling the item's Runnable or sending a message to
     * its Handler as appropriate).  You can use this method for any items
     * for which you would like to do processing without those other
     * facilities.
     * <p>
     * Derived classes should call through to the base class for it to
     * perform the default menu handling.
     *
     * @param item The menu item that was selected.
     * @return boolean Return false to allow normal menu processing to
     * proceed, true to consume it here.
     * @see #onCreateOptionsMenu
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // The toolbar Up arrow goes through onBackPressed, so it ends the call too.
        if (android.R.id.home == item.getItemId())
        {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void prepareCall()
    {
        // Only the credentials request starts here; dialing waits for EVENT_REGISTERED, which
        // leads to startCall.
        mViewStatus.setVisibility(View.VISIBLE);
        mViewStatus.setText(R.string.text_sip_calling);
        startCommunicationTask(TASK_CALL_START);
    }

    private void startCall()
    {
        // Communication audio mode is set before dialing; endCall sets MODE_NORMAL back.
        AudioManager manager = (AudioManager)getSystemService(AUDIO_SERVICE);
        if(manager != null)
        {
            //prepare for a call
            manager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        }
        //make a call if we are registered
        SIPManager.getInstance().call(mOperatorNumber);
        //
        mWakeLockHandler.enableProximityScreenOff(this);
        // The enabled hangup button replaces the call button for the length of the call.
        mTwoButtons.showButton2(true);
    }

    private void endCall(int reason, int errorMessageId)
    {
        // Only the two hangup reasons call cancel, because for BYE, BUSY and ERROR the SIP layer
        // has already reported the end. errorMessageId is read only for CALL_END_ERROR, and the
        // other reasons pass 0.
        switch (reason)
        {
            case CALL_END_HANGUP:
                SIPManager.getInstance().cancel();
                mViewStatus.setVisibility(View.VISIBLE);
                mViewStatus.setText(R.string.text_sip_finish_call);
                break;
            case CALL_END_HANGUP_BACK:
                //that will just hangup without notifying the event
                SIPManager.getInstance().cancel();
                break;
            case CALL_END_BYE:
                mViewStatus.setVisibility(View.VISIBLE);
                mViewStatus.setText(R.string.text_sip_finish_call);
                break;
            case CALL_END_BUSY:
                mViewStatus.setVisibility(View.VISIBLE);
                mViewStatus.setText(R.string.text_sip_busy_here);
                break;
            case CALL_END_ERROR:
                mErrorMessage.show(errorMessageId);
                break;
        }
        // The cleanup below runs for every reason, including a back press before any call. In that
        // case the free request is skipped because mOperatorNumber is still null.
        onCallFinished();
        AudioManager manager = (AudioManager)getSystemService(AUDIO_SERVICE);
        if(manager != null)
        {
            //finish a call
            manager.setMode(AudioManager.MODE_NORMAL);
        }
        startCommunicationTask(TASK_CALL_CANCEL);
        stopLowRssiNotification();

        // The traceroute thread lives on only when the dialog is shown. That needs a server
        // request to rate, a call id from EVENT_SPEAKING, and an end by local hangup or remote
        // BYE; any other end aborts the thread.
        if(mTracerouteThread != null)
        {
            if(mRateCall && mTracerouteThread.hasCallId() &&
                (reason == CALL_END_HANGUP || CALL_END_BYE == reason))
            {
                // Cleared so a later endCall for the same call cannot show the dialog again; the
                // chosen star reaches the thread in onDialogPositiveClick.
                mRateCall = false;
                new CallEvaluationFragment().show(getSupportFragmentManager(), "call_eval");
            }
            else
            {
                abortTracerouteThread();
            }
        }
    }

    private void onCallStarted()
    {
        mViewStatus.setVisibility(View.INVISIBLE);
        //
        mChronometerBase = SystemClock.elapsedRealtime();
        mViewChronometer.setVisibility(View.VISIBLE);
        mViewChronometer.setBase(mChronometerBase);
        mViewChronometer.start();
    }

    private void onCallFinished()
    {
        // The buttons are reset after 2000 ms. TimerTask runs on the timer's own thread, so the
        // view changes are posted back with runOnUiThread.
        mWakeLockHandler.disableProximityScreenOff(true);
        mViewChronometer.stop();
        mViewChronometer.setVisibility(View.INVISIBLE);
        mTwoButtons.showButton2(false);
        // put all to the initial state in 2 seconds
        Timer timer = new Timer();
        timer.schedule(new TimerTask()
        {
            @Override
            public void run()
            {
                SipCallActivity.this.runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        mViewStatus.setVisibility(View.INVISIBLE);
                        mTwoButtons.showButton1(true);
                    }
                });
            }
        },
        2000);
    }

    private void abortTracerouteThread()
    {
        if(mTracerouteThread != null)
        {
            // The thread is told no star was chosen before the reference is dropped, so later
            // dialog results cannot reach it.
            mTracerouteThread.setStarIndex(CallEvaluationFragment.STAR_NOT_CHOSEN);
            mTracerouteThread = null;
        }
    }

    private void startLowRssiNotification()
    {
        if(mTonePlayer == null)
        {
            // The warning tone plays on the system stream.
            mTonePlayer = new TonePlayer(AudioManager.STREAM_SYSTEM);
            mTonePlayer.start();
        }
    }

    private void stopLowRssiNotification()
    {
        if(mTonePlayer != null)
        {
            mTonePlayer.stopTone();
            mTonePlayer = null;
        }
    }

    /////////////////////////////////////////////////////////////////////////////////////////
    // Implementation of the ConnectivityReceiver.Listener interface
    /////////////////////////////////////////////////////////////////////////////////////////
    @Override
    public void onDisconnect()
    {
        // Losing the network disables the call button and stops the chronometer, but the SIP call
        // is not cancelled here.
        mTwoButtons.showButton1(false);
        mViewChronometer.stop();
        mViewChronometer.setVisibility(View.INVISIBLE);
        //
        mErrorMessage.show(R.string.status_no_connection);
    }

    @Override
    public void onConnectNetwork(NetworkInfo networkInfo, boolean isSlow)
    {
        // While a call is running, network changes leave the UI as it is.
        if(SIPManager.getInstance().isCalling())
        {
            //just do nothing
            return;
        }
        // A slow link keeps the call button disabled and explains why; a normal link enables it
        // and clears the error.
        if(isSlow)
        {
            mTwoButtons.showButton1(false);
            mErrorMessage.show(R.string.text_sip_slow_connection);
        }
        else
        {
            mTwoButtons.showButton1(true);
            mErrorMessage.hide();
        }
    }

    @Override
    public void onConnectWiFi(WifiInfo wifiInfo)
    {
        // During a call only the status line is hidden; otherwise the idle state returns with the
        // call button enabled.
        if(SIPManager.getInstance().isCalling())
        {
            mViewStatus.setVisibility(View.INVISIBLE);
            return;
        }
        mViewChronometer.setVisibility(View.INVISIBLE);
        mTwoButtons.showButton1(true);
        mErrorMessage.hide();
    }
    /////////////////////////////////////////////////////////////////////////////////////////
    // Implementation of the ControlRequest.Listener interface
    /////////////////////////////////////////////////////////////////////////////////////////
    private void sendControlRequest()
    {
        // The result arrives through one of the three callbacks below, and each of them clears
        // mControlRequest.
        mControlRequest = new ControlRequest(this);
        // no token here!
        mControlRequest.startRequest(null);
    }
    /////////////////////////////////////////////////////////////////////////////////////////
    @Override
    public void onControlRequestSuccess(ControlInfo controlInfo)
    {
        mControlRequest = null;
        mTwoButtons.showButton1(true);
    }

    @Override
    public void onControlRequestError(String result)
    {
        mControlRequest = null;
        mTwoButtons.showButton1(false);
        // The server's message is preferred; a null result falls back to the generic no-connection
        // text.
        if(result != null)
        {
            mErrorMessage.show(result);
        }
        else
        {
            mErrorMessage.show(R.string.status_no_connection);
        }
    }

    @Override
    public void onControlRequestCancelled()
    {
        mControlRequest = null;
        mTwoButtons.showButton1(false);
        mErrorMessage.show(R.string.text_sip_error);
    }
    /////////////////////////////////////////////////////////////////////////////////////////

    private void startCommunicationTask(int operation)
    {
        // A free request for a number never obtained is skipped.
        if(TASK_CALL_CANCEL == operation && mOperatorNumber == null)
        {
            return;      //no call was made
        }
        mSendTask = new CommunicationTask(this, operation);
        mSendTask.execute();
    }

    @Override
    public void onCommunicationTaskCancelled(int operation, RequestResponse requestResponse)
    {
        // A cancelled get shows the init error, and a cancelled free shows the generic SIP error.
        mSendTask = null;
        if(operation == TASK_CALL_START)
        {
            mErrorMessage.show(R.string.text_sip_init_error);
        }
        else
        {
            mErrorMessage.show(R.string.text_sip_error);
        }
    }

    @Override
    public APIRequest onCommunicationTaskPrepare(int operation) throws IOException
    {
        // Builds "callback/number/get" for TASK_CALL_START and "callback/number/free" for every
        // other operation.
        StringBuilder source = new StringBuilder("callback/number/");
        source.append(operation == TASK_CALL_START ? "get" : "free");
        APIRequest apiRequest = new APIRequest(source.toString());
        //
        if(operation == TASK_CALL_START && mCabinetToken != null && !mCabinetToken.isEmpty())
        {
            apiRequest.setBearerAuthorization(mCabinetToken);
        }
        // The request fields read "device_id=<android id>&install_id=<installation id>".
        apiRequest.addField("device_id=").addField(Installation.androidId(this));
        apiRequest.addField("&install_id=").addField(Installation.id(this));
        return apiRequest;
    }

    @Override
    public void onCommunicationTaskResponse(int operation, RequestResponse requestResponse)
    {
        // Responses to the free request are ignored, whether they succeed or fail.
        mSendTask = null;
        if(requestResponse.isSuccess())
        {
            // only get
            if(operation == TASK_CALL_START)
            {
                try
                {
                    // login, password and operator are required, and any missing one throws
                    // JSONException, which is handled below. rate_call is optional and defaults to
                    // false.
                    JSONObject result = requestResponse.getJsonObject();
                    String sipLogin = result.getString("login");
                    String sipPassword = result.getString("password");
                    mOperatorNumber = result.getString("operator");
                    mRateCall = result.optBoolean("rate_call");
                    if(mRateCall)
                    {
                        // optString gives an empty string when the key is absent, which switches
                        // rating off because there is no traceroute target.
                        String traceroute = result.optString("traceroute");
                        if(traceroute.isEmpty())
                        {
                            mRateCall = false;
                        }
                        else
                        {
                            // The traceroute starts now, before registration and dialing, with the
                            // access point name and MAC from the intent.
                            mTracerouteThread = new TracerouteThread(this, mService, traceroute, mApName, mApMac);
                            mTracerouteThread.start();
                        }
                    }
                    // set the sip account info
                    AccountManagerImpl.setAuth(sipLogin, sipPassword);
                    // try to register
                    SIPManager.getInstance().register(sipLogin, mCabinetAccount);
                } catch (JSONException e)
                {
                    // No call follows: the call button comes back for another try.
                    mViewStatus.setVisibility(View.INVISIBLE);
                    mTwoButtons.showButton1(true);
                    mErrorMessage.show(e.getMessage());
                }
            }
        }
        else
        {
            //request failed
            if(operation == TASK_CALL_START)
            {
                // The calling status set in prepareCall is hidden again because no call follows.
                mViewStatus.setVisibility(View.INVISIBLE);
                // The call button, disabled on tap, comes back for another try.
                mTwoButtons.showButton1(true);
                mErrorMessage.show(requestResponse.getErrorMessage());
            }
        }
    }

    @Override
    public void onDialogPositiveClick(String tag, Object value)
    {
        // The dialog's value is the chosen star index, passed as an Integer.
        if(mTracerouteThread != null)
        {
            mTracerouteThread.setStarIndex((Integer)value);
        }
    }
}
