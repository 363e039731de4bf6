/*
 * Runs one SIP client session with audio on the JAIN SIP stack. initialize builds the stack,
 * provider and factories and listens on a random local port. register sends a REGISTER, and its
 * 200 OK opens a local RTP AudioStream. call sends an INVITE whose SDP offer gives that stream's
 * port, and the 200 OK answer is parsed to pick the codec and the remote endpoint before the
 * stream joins an AudioGroup. Progress goes back as local broadcasts carrying KEY_SIP_EVENT.
 * mDialog, mAudioStream and mTonePlayer are shared by caller threads, the worker threads that send
 * messages, and the stack's listener callbacks.
 */
package net.valnoria.mobilecabinet.sip;

import android.content.Context;
import android.content.Intent;
import android.gov.nist.javax.sip.SipStackExt;
import android.gov.nist.javax.sip.Utils;
import android.gov.nist.javax.sip.clientauthutils.AuthenticationHelper;
import android.gov.nist.javax.sip.header.HeaderFactoryImpl;
import android.javax.sdp.Connection;
import android.javax.sdp.Media;
import android.javax.sdp.MediaDescription;
import android.javax.sdp.SdpException;
import android.javax.sdp.SdpFactory;
import android.javax.sdp.SessionDescription;
import android.javax.sip.ClientTransaction;
import android.javax.sip.Dialog;
import android.javax.sip.DialogState;
import android.javax.sip.DialogTerminatedEvent;
import android.javax.sip.IOExceptionEvent;
import android.javax.sip.InvalidArgumentException;
import android.javax.sip.ListeningPoint;
import android.javax.sip.PeerUnavailableException;
import android.javax.sip.RequestEvent;
import android.javax.sip.ResponseEvent;
import android.javax.sip.ServerTransaction;
import android.javax.sip.SipException;
import android.javax.sip.SipFactory;
import android.javax.sip.SipListener;
import android.javax.sip.SipProvider;
import android.javax.sip.SipStack;
import android.javax.sip.TimeoutEvent;
import android.javax.sip.TransactionTerminatedEvent;
import android.javax.sip.address.Address;
import android.javax.sip.address.AddressFactory;
import android.javax.sip.address.SipURI;
import android.javax.sip.header.AllowHeader;
import android.javax.sip.header.CSeqHeader;
import android.javax.sip.header.CallIdHeader;
import android.javax.sip.header.ContactHeader;
import android.javax.sip.header.ContentLengthHeader;
import android.javax.sip.header.ContentTypeHeader;
import android.javax.sip.header.FromHeader;
import android.javax.sip.header.HeaderFactory;
import android.javax.sip.header.MaxForwardsHeader;
import android.javax.sip.header.ToHeader;
import android.javax.sip.header.ViaHeader;
import android.javax.sip.message.MessageFactory;
import android.javax.sip.message.Request;
import android.javax.sip.message.Response;
import android.media.AudioManager;
import android.net.rtp.AudioCodec;
import android.net.rtp.AudioGroup;
import android.net.rtp.AudioStream;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Properties;
import java.util.Vector;

import net.valnoria.mobilecabinet.Logging;
import net.valnoria.mobilecabinet.MACKeeper;
import net.valnoria.mobilecabinet.preferences.Keys;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Logger;

/**
 * Single shared instance that the SIP stack calls back as its listener; initialize must run before
 * register, and register's 200 OK must arrive before call.
 */
public class SIPManager implements SipListener {
    private static SIPManager sSIPManager;
    private String mFromName;
    private String mFromDisplayName;
    /**
     * Non-null means a call leg is current (see isCalling). It is set by call() and by every
     * response below 300, and cleared by failure responses, a received BYE and the 200 OK to a
     * BYE.
     */
    private Dialog mDialog;
    private SipProvider mSipProvider;
    private SipStack mSipStack;
    private HeaderFactory mHeaderFactory;
    private MessageFactory mMessageFactory;
    private final static String sAnonymous = "Anonymous";
    /**
     * Used as the domain of the From and To URIs and, with mSipPort, as the request-URI host and
     * the outbound proxy.
     */
    private String mSipHost = null;
    private int mSipPort;
    private String mSipTransport;
    /**
     * Listening point on the transport given to initialize; its address and port go into Via and
     * Contact.
     */
    private ListeningPoint mUdpListeningPoint;
    /**
     * Read only when startRTPSession builds a new AudioGroup, so a change takes effect on the next
     * call, not the current one.
     */
    private int mAudioGroupMode = AudioGroup.MODE_NORMAL;
    private boolean mSipStackInitialized;
    /**
     * Non-null only while ringback plays; the null checks in start and stop keep at most one
     * player alive.
     */
    private TonePlayer mTonePlayer;
    /**
     * Created by the 200 OK to REGISTER, advertised in the INVITE's SDP, and released and nulled
     * when a call ends.
     */
    private AudioStream mAudioStream;
    /**
     * Set in initialize; until then sendMsg drops every event.
     */
    private LocalBroadcastManager mBroadcastManager;

    /**
     * The first call also configures log4j with BasicConfigurator before building the instance.
     */
    public static SIPManager getInstance() {
        if (null == sSIPManager) {
            Logger logger = Logger.getLogger(SIPManager.class);
            BasicConfigurator.configure();
            logger.info("This is Logger Info");
            sSIPManager = new SIPManager();
        }
        return sSIPManager;
    }

    String getHost() {
        return mSipHost;
    }

    public void setEchoSuppression(boolean isChecked) {
        mAudioGroupMode = isChecked ? AudioGroup.MODE_ECHO_SUPPRESSION : AudioGroup.MODE_NORMAL;
    }

    boolean isCalling() {
        return (mDialog != null);
    }

    /**
     * Local hangup: audio and ringback stop first, the BYE is built on the caller thread and sent
     * on a worker thread. EVENT_READY is broadcast right away, without waiting for the answer, and
     * mDialog stays set until the 200 OK to the BYE clears it in processOk. If the dialog cannot
     * build a BYE, the SipException is printed and EVENT_READY is still sent.
     */
    void cancel() {
        if (mDialog == null)
            return;

        finishAudioProcessorsAndStopRtpSession();
        try {
            final Request request = mDialog.createRequest(Request.BYE);
            new Thread() {
                public void run() {
                    ClientTransaction clientTransaction;
                    try {
                        clientTransaction = mSipProvider
                                .getNewClientTransaction(request);
                        // mDialog is read again on the worker thread; if a response has cleared it
                        // in the meantime, the NullPointerException is caught below.
                        mDialog.sendRequest(clientTransaction);
                    } catch (SipException | NullPointerException e) {
                        e.printStackTrace();
                    }
                }
            }.start();
        } catch (SipException e) {
            e.printStackTrace();
        }
        sendMsg(EVENT_READY);
    }

    /**
     * Action of every broadcast sent by sendMsg and sendMsgSpeaking; the event code travels in the
     * KEY_SIP_EVENT extra.
     */
    public static final String MSG_SIP_MESSAGE = "net.valnoria.mobilecabinet.sip.message";
    public static final String KEY_SIP_EVENT = "sip.event";
    /**
     * Receivers compare the KEY_SIP_EVENT extra against these codes; each status broadcast by
     * processResponse has its own code.
     */
    public static final int EVENT_INITIALIZED = 0;
    private static final int EVENT_READY = 1;
    private static final int EVENT_REGISTERING = 2;
    static final int EVENT_REGISTERED = 3;
    private static final int EVENT_AUTHORIZATION = 4;
    private static final int EVENT_TRYING = 5;
    private static final int EVENT_RINGING = 6;
    private static final int EVENT_SESSION_PROGRESS = 7;
    static final int EVENT_SPEAKING = 8;
    static final int EVENT_INIT_ERROR = 9;
    static final int EVENT_GOT_BYE = 10;
    static final int EVENT_BAD_REQUEST = 11;
    static final int EVENT_FORBIDDEN = 12;
    static final int EVENT_REQUEST_TERMINATED = 13;
    static final int EVENT_DECLINED = 14;
    static final int EVENT_SERVICE_UNAVAILABLE = 15;
    static final int EVENT_BUSY_HERE = 16;
    static final int EVENT_TIMEOUT = 17;
    static final int EVENT_ERROR = 18;

    /**
     * Extra sent only with EVENT_SPEAKING, holding the Call-ID of the answered INVITE.
     */
    static final String KEY_CALL_ID = "call_id";

    private void sendMsg(int event) {
        if (mBroadcastManager != null) {
            mBroadcastManager.sendBroadcast(new Intent(MSG_SIP_MESSAGE).putExtra(KEY_SIP_EVENT, event));
        }
    }

    /**
     * Sent only after parseSdpPayload has started the RTP session for the answered INVITE.
     */
    private void sendMsgSpeaking(String callID) {
        mBroadcastManager.sendBroadcast(new Intent(MSG_SIP_MESSAGE)
                .putExtra(KEY_SIP_EVENT, EVENT_SPEAKING)
                .putExtra(KEY_CALL_ID, callID));
    }


    /**
     * Called on every path that ends a call. Repeated calls do nothing more, because both steps
     * check for null first.
     */
    private void finishAudioProcessorsAndStopRtpSession() {
        stopRingbackPlayer();
        if (mAudioStream != null) {
            // join(null) detaches the stream from its AudioGroup, which ends the audio. The stream
            // is then released, which frees its RTP port, and is not reused.
            mAudioStream.join(null);
            mAudioStream.release();
            mAudioStream = null;
        }
    }

    public void initialize(Context context, String sipHost, int sipPort, String sipTransport) {
        // Later calls only repeat EVENT_INITIALIZED; their host, port and transport are ignored.
        // After a failure the flag stays false and EVENT_INIT_ERROR is sent, so a later call
        // retries from scratch.
        if (mSipStackInitialized) {
            sendMsg(EVENT_INITIALIZED);
            return;
        }
        setEchoSuppression(Keys.isEchoSuppressionEnabled(context));
        mBroadcastManager = LocalBroadcastManager.getInstance(context);
        mSipHost = sipHost;
        mSipPort = sipPort;
        mSipTransport = sipTransport;
        // The path name makes SipFactory load its implementation classes from the android.gov.nist
        // package prefix.
        SipFactory sipFactory = SipFactory.getInstance();
        sipFactory.setPathName("android.gov.nist");

        Properties sipStackProperties = new Properties();
        sipStackProperties.setProperty("android.javax.sip.STACK_NAME",
                "SIPStack");
        // The value has the form host:port/transport; host "h", port 5060 and transport "udp" give
        // "h:5060/udp", so every outgoing request is routed through the configured server.
        sipStackProperties.setProperty("android.javax.sip.OUTBOUND_PROXY",
                mSipHost + ":" + mSipPort + "/" + mSipTransport);

        // Debug and server log file names plus the DEBUG trace level configure the stack's own
        // logging.
        sipStackProperties
                .setProperty("gov.nist.javax.sip.DEBUG_LOG",
                        "siptestdebug.txt");
        sipStackProperties.setProperty("gov.nist.javax.sip.SERVER_LOG",
                "siptestlog.txt");
        sipStackProperties.setProperty(
                "gov.nist.javax.sip.CACHE_CLIENT_CONNECTIONS", "false");

        sipStackProperties.setProperty("gov.nist.javax.sip.TRACE_LEVEL",
                "DEBUG");

        try {
            mSipStack = sipFactory.createSipStack(sipStackProperties);
            String ipAddress = MACKeeper.getIpAddress();
            // Random local port in the dynamic range 49152..65535
            int port = (int) (Math.random() * 16384) + 49152;
            // If the random port is taken, createListeningPoint throws, the generic catch below
            // sends EVENT_INIT_ERROR, and no other port is tried.
            mUdpListeningPoint = mSipStack.createListeningPoint(ipAddress,
                    port, sipTransport);
            mSipProvider = mSipStack.createSipProvider(mUdpListeningPoint);
            // From here on the stack delivers requests, responses, timeouts and I/O errors to this
            // object's process methods.
            mSipProvider.addSipListener(this);

            mMessageFactory = sipFactory.createMessageFactory();
            mHeaderFactory = sipFactory.createHeaderFactory();
            // The flag is set only after the stack, provider and both factories exist, so a
            // failure anywhere above leaves it false.
            mSipStackInitialized = true;
            sendMsg(EVENT_INITIALIZED);
        } catch (PeerUnavailableException e) {
            e.printStackTrace();
            sendMsg(EVENT_INIT_ERROR);
        } catch (Exception e) {
            e.printStackTrace();
            sendMsg(EVENT_INIT_ERROR);
        }
    }

    /**
     * The names are stored for every later request, including the INVITE. EVENT_REGISTERING is
     * broadcast on the caller thread, possibly before the worker thread has sent anything, and the
     * REGISTER result arrives later through processResponse.
     */
    void register(String fromName, String fromDisplayName) {
        mFromName = fromName;
        mFromDisplayName = fromDisplayName;
        new Thread() {
            public void run() {
                Request request = null;
                try {
                    // To and the request URI both use the user's own name, and the null display
                    // name leaves To without one. The 7200-second Expires header asks the
                    // registrar to keep the binding for two hours.
                    request = createRequest(Request.REGISTER, mFromName, null);
                    request.setExpires(mHeaderFactory.createExpiresHeader(7200));
                    ClientTransaction clientTransaction = mSipProvider
                            .getNewClientTransaction(request);

                    clientTransaction.sendRequest();
                } catch (Exception e) {
                    e.printStackTrace();
                    sendMsg(EVENT_ERROR);
                }
            }
        }.start();
        sendMsg(EVENT_REGISTERING);
    }

    /**
     * The INVITE is built and sent on a worker thread, and EVENT_AUTHORIZATION is broadcast at
     * once. Answers arrive in processResponse.
     */
    void call(final String callTo) {
        new Thread() {
            public void run() {
                try {
                    Request request = createInvite(callTo);
                    ClientTransaction clientTransaction = mSipProvider
                            .getNewClientTransaction(request);
                    clientTransaction.sendRequest();
                    // processResponse also sets mDialog for every response below 300, so either
                    // path may fill it first.
                    mDialog = clientTransaction.getDialog();
                } catch (Exception e) {
                    e.printStackTrace();
                    sendMsg(EVENT_ERROR);
                }
            }
        }.start();
        sendMsg(EVENT_AUTHORIZATION);
    }

    /**
     * Needs mAudioStream from the REGISTER 200 OK; if it is null, the NullPointerException reaches
     * call()'s catch and EVENT_ERROR is sent. The To header carries the display name "Operator".
     */
    private Request createInvite(String callTo) throws ParseException,
            InvalidArgumentException, PeerUnavailableException {
        Request request = createRequest(Request.INVITE, callTo, "Operator");
        // Set up the SDP body information.
        String ipAddress = MACKeeper.getIpAddress();
        long currTime = System.currentTimeMillis();
        // Session id and version in o= both use the current time in milliseconds. The m= line
        // lists payloads 96 97 3 0 8 in order of preference, each mapped by an rtpmap line, and
        // these are exactly the numbers startRTPSession accepts. A local stream port of 40000
        // gives "m=audio 40000 RTP/AVP 96 97 3 0 8".
        String sdpData = "v=0\r\n" + "o="
                + mFromName + " " + currTime + " " + currTime + " IN IP4 "
                + ipAddress + "\r\n" + "s=lds\r\n" + "c=IN IP4 "
                + ipAddress + "\r\n" + "t=0 0\r\n" + "m=audio "
                + mAudioStream.getLocalPort() + " RTP/AVP 96 97 3 0 8\r\n"
                + "a=rtpmap:96 GSM-EFR/8000\r\n" + "a=rtpmap:97 AMR/8000\r\n"
                + "a=rtpmap:3 GSM/8000\r\n" + "a=rtpmap:0 PCMU/8000\r\n"
                + "a=rtpmap:8 PCMA/8000\r\n";
        byte[] contents = sdpData.getBytes();

        ContentTypeHeader contentTypeHeader = mHeaderFactory
                .createContentTypeHeader("application", "sdp");
        request.setContent(contents, contentTypeHeader);
        return request;
    }

    /**
     * Builds the common headers for REGISTER and INVITE. Each call takes a new Call-ID and From
     * tag and CSeq 1, so every request starts its own transaction and dialog. To has no tag
     * because no dialog exists yet.
     */
    private Request createRequest(String requestType, String sendTo,
                                  String sendToDisplayName) throws ParseException,
            InvalidArgumentException, PeerUnavailableException {
        AddressFactory addressFactory = SipFactory.getInstance()
                .createAddressFactory();
        // An empty or null user name or display name falls back to "Anonymous" in From; the
        // Contact below uses mFromName unchanged.
        SipURI fromAddress = addressFactory
                .createSipURI(mFromName == null || mFromName.isEmpty() ? sAnonymous
                        : mFromName, mSipHost);
        String fromDisplayName = (mFromDisplayName == null || mFromDisplayName.isEmpty()) ? sAnonymous : mFromDisplayName;
        Address fromNameAddress = addressFactory.createAddress(fromAddress);
        fromNameAddress.setDisplayName(fromDisplayName);

        String tag = Utils.getInstance().generateTag();
        FromHeader fromHeader = mHeaderFactory.createFromHeader(
                fromNameAddress, tag);

        SipURI toAddress = addressFactory.createSipURI(sendTo, mSipHost);
        Address toNameAddress = addressFactory.createAddress(toAddress);
        if (sendToDisplayName != null)
            toNameAddress.setDisplayName(sendToDisplayName);
        ToHeader toHeader = mHeaderFactory.createToHeader(toNameAddress, null);

        // Only the request URI carries the port; the From and To URIs use the bare host.
        SipURI requestURI = addressFactory.createSipURI(sendTo, mSipHost
                + ":" + mSipPort);

        CallIdHeader callIdHeader = mSipProvider.getNewCallId();
        CSeqHeader cSeqHeader = mHeaderFactory.createCSeqHeader(1L,
                requestType);
        MaxForwardsHeader maxForwards = mHeaderFactory
                .createMaxForwardsHeader(70);

        String ipAddress = mUdpListeningPoint.getIPAddress();
        // The null branch lets the stack assign the Via branch when the client transaction sends
        // the request.
        ViaHeader viaHeader = mHeaderFactory.createViaHeader(ipAddress,
                mSipProvider.getListeningPoint(mSipTransport).getPort(),
                mSipTransport, null);
        ArrayList<ViaHeader> viaHeaders = new ArrayList<>();
        viaHeaders.add(viaHeader);

        Request request = mMessageFactory.createRequest(requestURI, requestType,
                callIdHeader, cSeqHeader, fromHeader, toHeader,
                viaHeaders, maxForwards);

        // Lists only OPTIONS and BYE, the two methods processRequest answers with 200 OK.
        AllowHeader allowHeader = mHeaderFactory
                .createAllowHeader(Request.OPTIONS + "," + Request.BYE);
        request.addHeader(allowHeader);

        // Contact header pointing at the local listening address and port
        SipURI contactURI = addressFactory.createSipURI(mFromName, ipAddress);
        contactURI.setPort(mSipProvider.getListeningPoint(mSipTransport)
                .getPort());
        Address contactAddress = addressFactory.createAddress(contactURI);
        contactAddress.setDisplayName(mFromName);
        ContactHeader contactHeader = mHeaderFactory
                .createContactHeader(contactAddress);
        request.addHeader(contactHeader);
        // The cast needs the NIST header factory, which the path name set in initialize provides;
        // the P-Asserted-Identity header repeats the From address and display name.
        request.addHeader(((HeaderFactoryImpl) mHeaderFactory)
                .createPAssertedIdentityHeader(fromNameAddress));
        return request;
    }

    public void processRequest(RequestEvent requestEvent) {
        final Request request = requestEvent.getRequest();
        final ServerTransaction serverTransaction = requestEvent
                .getServerTransaction();
        // Requests without a server transaction get no reply, except OPTIONS, which gets one of
        // its own. A re-INVITE is refused with 488, which keeps the call as it is; other methods
        // are answered 202 Accepted.
        if (serverTransaction == null && !request.getMethod().equals(Request.OPTIONS)) {
            return;
        }
        if (request.getMethod().equals(Request.OPTIONS)) {
            processOptions(request, serverTransaction);
        } else if (request.getMethod().equals(Request.BYE)) {
            processBye(request, serverTransaction);
        } else {
            // The reply goes out on a worker thread so the stack's callback thread is not held
            // while sending.
            new Thread() {
                public void run() {
                    try {
                        // An INVITE with a server transaction gets 488 Not Acceptable Here, and
                        // any other method gets 202 Accepted; call state and audio are left as
                        // they are.
                        Response response = mMessageFactory.createResponse(
                                request.getMethod().equals(Request.INVITE)
                                        ? Response.NOT_ACCEPTABLE_HERE : Response.ACCEPTED, request);
                        serverTransaction.sendResponse(response);
                    } catch (SipException | InvalidArgumentException | ParseException e) {
                        Log.e(Logging.TAG, "SIPManager: Exception during sending.");
                        e.printStackTrace();
                    }
                }
            }.start();
        }
    }

    /**
     * When the stack supplied no server transaction, one is created here so the 200 OK can be
     * sent. If creating it fails with a SipException, the error is only logged.
     */
    private void processOptions(final Request request, final ServerTransaction serverTransaction) {
        new Thread() {
            public void run() {
                try {
                    ServerTransaction st = serverTransaction != null ? serverTransaction
                            : mSipProvider.getNewServerTransaction(request);
                    Response response = mMessageFactory.createResponse(Response.OK, request);
                    st.sendResponse(response);
                } catch (SipException | InvalidArgumentException | ParseException e) {
                    Log.e(Logging.TAG, "SIPManager: Exception during sending.");
                    e.printStackTrace();
                }
            }
        }.start();
    }

    /**
     * Audio is torn down and EVENT_GOT_BYE broadcast before the 200 OK is sent, and mDialog is
     * cleared so isCalling turns false.
     */
    private void processBye(final Request request, final ServerTransaction serverTransaction) {
        finishAudioProcessorsAndStopRtpSession();
        sendMsg(EVENT_GOT_BYE);
        if (serverTransaction != null) {
            serverTransaction.getDialog();
            mDialog = null;
            new Thread() {
                public void run() {
                    try {
                        Response response = mMessageFactory.createResponse(Response.OK, request);
                        serverTransaction.sendResponse(response);
                    } catch (SipException | InvalidArgumentException | ParseException e) {
                        Log.e(Logging.TAG, "SIPManager: Exception during sending.");
                        e.printStackTrace();
                    }
                }
            }.start();
        }
    }

    /**
     * Responses without a client transaction are ignored. Every status below 300, provisional ones
     * included, makes the transaction's dialog current, so an early dialog from 180 is replaced by
     * the confirmed one from 200.
     */
    public void processResponse(ResponseEvent responseEvent) {
        final Response response = responseEvent.getResponse();
        ClientTransaction clientTransaction = responseEvent
                .getClientTransaction();
        if (clientTransaction == null) {
            return;
        }
        int responseStatusCode = response.getStatusCode();
        if (responseStatusCode < 300) {
            mDialog = clientTransaction.getDialog();
        }
        try {
            switch (responseStatusCode) {
                case Response.UNAUTHORIZED:
                case Response.PROXY_AUTHENTICATION_REQUIRED:
                    // The helper resends the request with credentials from a new
                    // AccountManagerImpl. For example, a REGISTER challenged with 401 is resent
                    // with authorization, and its 200 OK returns here and reaches processOk's
                    // REGISTER case.
                    AccountManagerImpl accountManagerImpl = new AccountManagerImpl();
                    AuthenticationHelper authenticationHelper = ((SipStackExt) mSipStack)
                            .getAuthenticationHelper(accountManagerImpl,
                                    mHeaderFactory);
                    clientTransaction = authenticationHelper
                            .handleChallenge(response, clientTransaction,
                                    mSipProvider, 5);
                    clientTransaction.sendRequest();
                    break;

                case Response.OK:
                    processOk(response, mDialog);
                    break;

                // Final failure codes 503, 486, 400, 603, 487 and 403 share one teardown: stop
                // audio, clear mDialog and broadcast a code-specific event. Other codes, such as
                // 404, match no case and broadcast nothing.
                case Response.SERVICE_UNAVAILABLE:
                    finishAudioProcessorsAndStopRtpSession();
                    mDialog = null;
                    sendMsg(EVENT_SERVICE_UNAVAILABLE);
                    break;

                // 180 and 183 both start ringback; the null check in startRingbackPlayer keeps the
                // second one from adding a player.
                case Response.RINGING:
                    startRingbackPlayer();
                    sendMsg(EVENT_RINGING);
                    break;

                case Response.BUSY_HERE:
                    finishAudioProcessorsAndStopRtpSession();
                    mDialog = null;
                    sendMsg(EVENT_BUSY_HERE);
                    break;

                case Response.BAD_REQUEST:
                    finishAudioProcessorsAndStopRtpSession();
                    mDialog = null;
                    sendMsg(EVENT_BAD_REQUEST);
                    break;

                case Response.TRYING:
                    sendMsg(EVENT_TRYING);
                    break;

                case Response.DECLINE:
                    finishAudioProcessorsAndStopRtpSession();
                    mDialog = null;
                    sendMsg(EVENT_DECLINED);
                    break;
                case Response.SESSION_PROGRESS:
                    startRingbackPlayer();
                    sendMsg(EVENT_SESSION_PROGRESS);
                    break;
                case Response.REQUEST_TERMINATED:
                    finishAudioProcessorsAndStopRtpSession();
                    mDialog = null;
                    sendMsg(EVENT_REQUEST_TERMINATED);
                    break;

                case Response.FORBIDDEN:
                    finishAudioProcessorsAndStopRtpSession();
                    mDialog = null;
                    sendMsg(EVENT_FORBIDDEN);
                    break;
            }
        } catch (Exception e) {
            Log.e(Logging.TAG, "Exception");
            e.printStackTrace();
        }
    }

    /**
     * Dispatches on the CSeq method of the 200 OK, since one listener receives answers to
     * REGISTER, INVITE, BYE and CANCEL.
     */
    private void processOk(Response response, final Dialog dialog) throws SipException,
            InvalidArgumentException {
        CSeqHeader cSeqHeader = (CSeqHeader) response.getHeader(CSeqHeader.NAME);
        String callId;
        String sequenceMethod = cSeqHeader.getMethod();
        switch (sequenceMethod) {
            // A 200 OK to CANCEL while the dialog is already confirmed means the INVITE was
            // answered first, so a BYE ends the call.
            case Request.CANCEL: {
                if (dialog != null
                        && dialog.getState() == DialogState.CONFIRMED) {
                    final Request byeRequest = dialog.createRequest(Request.BYE);
                    final ClientTransaction byeClientTransaction = mSipProvider.getNewClientTransaction(byeRequest);
                    new Thread() {
                        public void run() {
                            try {
                                dialog.sendRequest(byeClientTransaction);
                            } catch (SipException e) {
                                e.printStackTrace();
                            }
                        }
                    }.start();
                }
                break;
            }
            case Request.BYE: {
                mDialog = null;
                break;
            }
            case Request.INVITE: {
                // The ACK takes the INVITE's CSeq number and is sent from a worker thread.
                final Request ack = dialog.createAck(cSeqHeader.getSeqNumber());
                new Thread() {
                    public void run() {
                        try {
                            dialog.sendAck(ack);
                        } catch (SipException e) {
                            e.printStackTrace();
                        }
                    }
                }.start();
                stopRingbackPlayer();
                // A response without Content-Length throws NullPointerException, caught in
                // processResponse; an empty body sends no event at all.
                ContentLengthHeader contentLengthHeader = (ContentLengthHeader) response
                        .getHeader("Content-Length");
                if (contentLengthHeader.getContentLength() != 0) {
                    boolean init = parseSdpPayload(response);
                    if (init) {
                        callId = ((CallIdHeader) response.getHeader("Call-ID")).getCallId();
                        sendMsgSpeaking(callId);
                    } else {
                        sendMsg(EVENT_INIT_ERROR);
                    }
                }
                break;
            }
            // The audio stream is created only on a successful registration, so its local port is
            // known before any INVITE is built.
            case Request.REGISTER: {
                boolean init = initializeAudioStream();
                sendMsg(init ? EVENT_REGISTERED : EVENT_INIT_ERROR);
                break;
            }

        }
    }

    /**
     * AudioStream picks a free local port on the given address itself; MODE_NORMAL both sends and
     * receives. Any socket or address error returns false.
     */
    private boolean initializeAudioStream() {
        String ipAddress = MACKeeper.getIpAddress();
        try {
            mAudioStream = new AudioStream(InetAddress.getByName(ipAddress));
            mAudioStream.setMode(AudioStream.MODE_NORMAL);
        } catch (SocketException | UnknownHostException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Returns true only when the answer is SDP with a session-level c= address, a non-zero port
     * and a supported payload type. A connection given only inside the m= section leaves
     * remoteAddress null, so the result is false.
     */
    private boolean parseSdpPayload(Response response) {
        ContentTypeHeader contentTypeHeader = (ContentTypeHeader) response
                .getHeader("Content-Type");
        if (!contentTypeHeader.getContentSubType().equals("sdp")) {
            return false;
        }

        // With no charset parameter, the body is decoded as UTF-8.
        String charset = contentTypeHeader.getParameter("charset");
        if (charset == null)
            charset = "UTF-8";
        String remoteAddress = null;
        int remotePort = 0;
        int payloadType = 0;
        byte[] rawContent;
        try {
            rawContent = response.getRawContent();
            SessionDescription sessionDescription = SdpFactory.getInstance()
                    .createSessionDescription(
                            new String(rawContent, charset));
            Connection connection = sessionDescription.getConnection();
            if (connection != null)
                remoteAddress = connection.getAddress();
            Vector mediaDescriptions = sessionDescription
                    .getMediaDescriptions(false);
            if (!mediaDescriptions.isEmpty()) {
                // Only the first m= line is used. A port of 0 there, as in a refused stream, also
                // makes the method return false. Its first format is the codec the far end chose.
                Media media = ((MediaDescription) mediaDescriptions.get(0))
                        .getMedia();
                // For example, "m=audio 30000 RTP/AVP 8" with "c=IN IP4 h" gives port 30000 and
                // payload 8, which startRTPSession maps to PCMA toward h:30000.
                remotePort = media.getMediaPort();
                Vector formats = media.getMediaFormats(false);
                if (!formats.isEmpty())
                    payloadType = Integer.parseInt((String) formats.get(0));
            }
        } catch (UnsupportedEncodingException | SdpException | NumberFormatException e) {
            e.printStackTrace();
            return false;
        }
        if (remoteAddress != null && remotePort != 0) {
            // An answer that lists no format runs PCMU (0), which the offer in createInvite includes.
            return startRTPSession(payloadType, remoteAddress, remotePort);
        }
        return false;
    }

    /**
     * Any transaction timeout, client or server, stops audio and broadcasts EVENT_TIMEOUT; mDialog
     * is not cleared here.
     */
    public void processTimeout(TimeoutEvent timeoutEvent) {
        if (timeoutEvent.isServerTransaction()) {
            ServerTransaction serverTransaction = timeoutEvent
                    .getServerTransaction();
        } else {
            ClientTransaction clientTransaction = timeoutEvent
                    .getClientTransaction();
        }
        finishAudioProcessorsAndStopRtpSession();
        sendMsg(EVENT_TIMEOUT);
    }

    /**
     * Logs the unreachable host and port, then tears down audio and broadcasts EVENT_ERROR.
     */
    public void processIOException(IOExceptionEvent ioExceptionEvent) {
        Log.e(Logging.TAG, "IOException happened for " + ioExceptionEvent.getHost()
                + "; port = " + ioExceptionEvent.getPort());
        finishAudioProcessorsAndStopRtpSession();
        sendMsg(EVENT_ERROR);
    }

    /**
     * Terminated transactions and dialogs need no action; mDialog is cleared only by the response
     * and BYE paths.
     */
    public void processTransactionTerminated(
            TransactionTerminatedEvent transactionTerminatedEvent) {
    }

    public void processDialogTerminated(
            DialogTerminatedEvent dialogTerminatedEvent) {
    }

    private void startRingbackPlayer() {
        if (mTonePlayer == null) {
            // Ringback plays on the voice-call audio stream.
            mTonePlayer = new TonePlayer(AudioManager.STREAM_VOICE_CALL);
            mTonePlayer.start();
        }
    }

    private void stopRingbackPlayer() {
        if (mTonePlayer != null) {
            mTonePlayer.stopTone();
            mTonePlayer = null;
        }
    }

    /**
     * Returns false, leaving the stream unjoined, if the stream is gone, the payload type is not
     * one of the five offered, or the remote host does not resolve. A new AudioGroup is made for
     * each call with the current echo mode, and joining it starts the audio.
     */
    private boolean startRTPSession(int payloadType, String remoteAddress, int remotePort) {
        if (mAudioStream == null)
            return false;
        switch (payloadType) {
            case 0:// PCMU
                mAudioStream.setCodec(AudioCodec.PCMU);
                break;
            case 8:// PCMA
                mAudioStream.setCodec(AudioCodec.PCMA);
                break;
            case 3:// GSM
                mAudioStream.setCodec(AudioCodec.GSM);
                break;
            case 96:// GSM-EFR
                mAudioStream.setCodec(AudioCodec.GSM_EFR);
                break;
            case 97:// AMR
                mAudioStream.setCodec(AudioCodec.AMR);
                break;
            default:
                return false;
        }
        try {
            mAudioStream.associate(InetAddress.getByName(remoteAddress), remotePort);
        } catch (UnknownHostException e) {
            e.printStackTrace();
            return false;
        }
        AudioGroup audioGroup = new AudioGroup();
        audioGroup.setMode(mAudioGroupMode);
        mAudioStream.join(audioGroup);
        return true;
    }
}
