// Stands in for the provider's SIP server: a registrar with digest authentication that answers calls to the operator.
package replacement;

import android.gov.nist.javax.sip.Utils;
import android.javax.sip.ClientTransaction;
import android.javax.sip.Dialog;
import android.javax.sip.DialogTerminatedEvent;
import android.javax.sip.IOExceptionEvent;
import android.javax.sip.ListeningPoint;
import android.javax.sip.RequestEvent;
import android.javax.sip.ResponseEvent;
import android.javax.sip.ServerTransaction;
import android.javax.sip.SipFactory;
import android.javax.sip.SipListener;
import android.javax.sip.SipProvider;
import android.javax.sip.SipStack;
import android.javax.sip.TimeoutEvent;
import android.javax.sip.TransactionTerminatedEvent;
import android.javax.sip.address.Address;
import android.javax.sip.address.AddressFactory;
import android.javax.sip.address.SipURI;
import android.javax.sip.header.AuthorizationHeader;
import android.javax.sip.header.CallIdHeader;
import android.javax.sip.header.CSeqHeader;
import android.javax.sip.header.ContactHeader;
import android.javax.sip.header.ExpiresHeader;
import android.javax.sip.header.FromHeader;
import android.javax.sip.header.Header;
import android.javax.sip.header.HeaderAddress;
import android.javax.sip.header.HeaderFactory;
import android.javax.sip.header.ToHeader;
import android.javax.sip.header.ViaHeader;
import android.javax.sip.header.WWWAuthenticateHeader;
import android.javax.sip.message.Message;
import android.javax.sip.message.MessageFactory;
import android.javax.sip.message.Request;
import android.javax.sip.message.Response;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * REGISTER is challenged (401, digest MD5) and checked against the accounts given to addAccount;
 * an INVITE from a registered login is answered 100, 180, then 200 with SDP (a local UDP port that
 * echoes RTP back), or 486 when its number is set busy. getLog() tells what happened.
 */
public class SipServer implements SipListener {
	private static final String HOST = "127.0.0.1";
	private static final String REALM = "replacement";
	private static final long RING_MS = 300;
	private static final AtomicInteger sStacks = new AtomicInteger();

	/** One INVITE and what followed it. */
	private static final class Call {
		String login;
		String number;
		ServerTransaction invite;
		Dialog dialog;
		String toTag;
		DatagramSocket rtp;
		String peerHost;
		int peerPort;
		volatile boolean answered;
		volatile boolean ended;
	}

	private final SipStack mStack;
	private final SipProvider mProvider;
	private final MessageFactory mMessages;
	private final HeaderFactory mHeaders;
	private final AddressFactory mAddresses;
	private final int mPort;
	private final Map<String, String> mPasswords = new ConcurrentHashMap<>();
	private final Map<String, String> mContacts = new ConcurrentHashMap<>();
	private final Set<String> mBusy = ConcurrentHashMap.newKeySet();
	/** Answers choose PCMA over PCMU while set. */
	private volatile boolean mPreferPcma;
	private final Set<String> mNonces = ConcurrentHashMap.newKeySet();
	private final Map<String, Call> mCalls = new ConcurrentHashMap<>();
	private final List<String> mLog = Collections.synchronizedList(new ArrayList<>());
	private final SecureRandom mRandom = new SecureRandom();

	/** UDP on 127.0.0.1; port 0 takes a free one. */
	public static SipServer start(int port) throws Exception {
		if (port == 0) {
			try (DatagramSocket probe = new DatagramSocket(0, InetAddress.getByName(HOST))) {
				port = probe.getLocalPort();
			}
		}
		return new SipServer(port);
	}

	/** Arguments: [port] [login:password ...]. */
	public static void main(String[] args) throws Exception {
		SipServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
		for (int i = 1; i < args.length; i++) {
			int colon = args[i].indexOf(':');
			server.addAccount(args[i].substring(0, colon), args[i].substring(colon + 1));
		}
		System.out.println("SIP server on " + HOST + ":" + server.getPort() + "/udp");
		Thread.currentThread().join();
	}

	private SipServer(int port) throws Exception {
		mPort = port;
		SipFactory factory = SipFactory.getInstance();
		// The app's SIPManager sets the same path; its stack is "SIPStack", so a name of our own
		// keeps the factory from handing back its stack (or an earlier, stopped one of ours).
		factory.setPathName("android.gov.nist");
		Properties properties = new Properties();
		properties.setProperty("android.javax.sip.STACK_NAME", "replacement.SipServer-" + port + "-" + sStacks.incrementAndGet());
		properties.setProperty("android.gov.nist.javax.sip.TRACE_LEVEL", "ERROR");
		mStack = factory.createSipStack(properties);
		ListeningPoint point = mStack.createListeningPoint(HOST, port, ListeningPoint.UDP);
		mProvider = mStack.createSipProvider(point);
		mProvider.addSipListener(this);
		mMessages = factory.createMessageFactory();
		mHeaders = factory.createHeaderFactory();
		mAddresses = factory.createAddressFactory();
	}

	public int getPort() {
		return mPort;
	}

	public void stop() {
		for (Call call : mCalls.values()) {
			end(call);
		}
		mStack.stop();
	}

	/** A SIP line, as the API server hands it out from callback/number/get. */
	public void addAccount(String login, String password) {
		mPasswords.put(login, password);
	}

	/** Calls to this number get 486 Busy Here while set. */
	public void setBusy(String number, boolean busy) {
		if (busy) {
			mBusy.add(number);
		} else {
			mBusy.remove(number);
		}
	}

	/** While set, an offer with both PCMU and PCMA is answered with PCMA. */
	public void setPreferPcma(boolean prefer) {
		mPreferPcma = prefer;
	}

	/** The Contact the login registered, or null. */
	public String getContact(String login) {
		return mContacts.get(login);
	}

	/** What happened, oldest first, e.g. "REGISTER 1001 200", "INVITE 1001 0500 200 PCMU", "BYE from 1001". */
	public List<String> getLog() {
		synchronized (mLog) {
			return new ArrayList<>(mLog);
		}
	}

	private void log(String entry) {
		mLog.add(entry);
	}

	/** Ends the login's answered call from this side with a BYE in its dialog; false when it has none. */
	public boolean hangUp(String login) throws Exception {
		return sendInCall(login, Request.BYE);
	}

	/** Sends a re-INVITE without a body in the login's answered call; false when it has none. */
	public boolean reInvite(String login) throws Exception {
		return sendInCall(login, Request.INVITE);
	}

	private boolean sendInCall(String login, String method) throws Exception {
		for (Call call : mCalls.values()) {
			if (call.login.equals(login) && call.answered && !call.ended) {
				Request request = call.dialog.createRequest(method);
				// It goes where the phone's packets came from, whatever host its Contact names.
				SipURI target = (SipURI) request.getRequestURI();
				if (!target.getHost().equals(call.peerHost)) {
					target.setMAddrParam(call.peerHost);
				}
				target.setPort(call.peerPort);
				if (Request.BYE.equals(method)) {
					end(call);
				}
				call.dialog.sendRequest(mProvider.getNewClientTransaction(request));
				log(method + " to " + login);
				return true;
			}
		}
		return false;
	}

	/** Sends an OPTIONS keep-alive, outside any call, to the Contact the login registered. */
	public void sendOptions(String login) throws Exception {
		Address to = mAddresses.createAddress(mContacts.get(login));
		Address me = mAddresses.createAddress(mAddresses.createSipURI("replacement", HOST + ":" + mPort));
		Request options = mMessages.createRequest(to.getURI(), Request.OPTIONS, mProvider.getNewCallId(),
				mHeaders.createCSeqHeader(1L, Request.OPTIONS),
				mHeaders.createFromHeader(me, Utils.getInstance().generateTag()), mHeaders.createToHeader(to, null),
				new ArrayList<>(List.of(mHeaders.createViaHeader(HOST, mPort, "udp", null))),
				mHeaders.createMaxForwardsHeader(70));
		mProvider.getNewClientTransaction(options).sendRequest();
		log("OPTIONS to " + login);
	}

	@Override
	public void processRequest(RequestEvent event) {
		Request request = event.getRequest();
		String method = request.getMethod();
		try {
			if (Request.ACK.equals(method)) {
				Call call = mCalls.get(callId(request));
				log("ACK " + (call != null ? call.login : user(request.getHeader(FromHeader.NAME))));
				return;
			}
			ServerTransaction tx = event.getServerTransaction();
			if (tx == null) {
				tx = mProvider.getNewServerTransaction(request);
			}
			if (Request.REGISTER.equals(method)) {
				register(request, tx);
			} else if (Request.INVITE.equals(method)) {
				invite(request, tx);
			} else if (Request.BYE.equals(method)) {
				bye(request, tx);
			} else {
				tx.sendResponse(mMessages.createResponse(Response.METHOD_NOT_ALLOWED, request));
			}
		} catch (Exception e) {
			log("ERROR " + method + " " + e);
		}
	}

	private void register(Request request, ServerTransaction tx) throws Exception {
		AuthorizationHeader auth = (AuthorizationHeader) request.getHeader(AuthorizationHeader.NAME);
		String login = user(request.getHeader(ToHeader.NAME));
		if (auth == null) {
			// A fresh nonce for every challenge, good for one answer.
			String nonce = hex(nonceBytes());
			mNonces.add(nonce);
			Response response = mMessages.createResponse(Response.UNAUTHORIZED, request);
			WWWAuthenticateHeader challenge = mHeaders.createWWWAuthenticateHeader("Digest");
			challenge.setRealm(REALM);
			challenge.setNonce(nonce);
			challenge.setAlgorithm("MD5");
			response.addHeader(challenge);
			tx.sendResponse(response);
			log("REGISTER " + login + " 401");
			return;
		}
		String password = mPasswords.get(auth.getUsername());
		boolean ok = password != null && auth.getUsername().equals(login) && mNonces.remove(auth.getNonce())
				&& auth.getResponse() != null && auth.getResponse().equalsIgnoreCase(md5(md5(login + ":" + REALM + ":" + password)
				+ ":" + auth.getNonce() + ":" + md5(request.getMethod() + ":" + auth.getURI())));
		if (!ok) {
			// Never a fresh challenge here: the app answers every challenge again, without end.
			tx.sendResponse(mMessages.createResponse(Response.FORBIDDEN, request));
			log("REGISTER " + login + " 403");
			return;
		}
		ContactHeader contact = (ContactHeader) request.getHeader(ContactHeader.NAME);
		ExpiresHeader expires = request.getExpires();
		int seconds = expires != null ? expires.getExpires() : 3600;
		if (seconds == 0) {
			mContacts.remove(login);
		} else if (contact != null) {
			mContacts.put(login, contact.getAddress().toString());
		}
		Response response = mMessages.createResponse(Response.OK, request);
		if (contact != null) {
			response.addHeader(contact);
		}
		response.addHeader(mHeaders.createExpiresHeader(seconds));
		tx.sendResponse(response);
		log("REGISTER " + login + " 200");
	}

	private void invite(Request request, ServerTransaction tx) throws Exception {
		final Call call = new Call();
		call.login = user(request.getHeader(FromHeader.NAME));
		call.number = ((SipURI) request.getRequestURI()).getUser();
		call.invite = tx;
		call.dialog = tx.getDialog();
		call.toTag = Utils.getInstance().generateTag();
		ViaHeader via = (ViaHeader) request.getHeader(ViaHeader.NAME);
		call.peerHost = via.getReceived() != null ? via.getReceived() : via.getHost();
		call.peerPort = via.getRPort() > 0 ? via.getRPort() : via.getPort() > 0 ? via.getPort() : 5060;
		String entry = "INVITE " + call.login + " " + call.number + " ";
		if (!mContacts.containsKey(call.login)) {
			reply(call, Response.FORBIDDEN, request);
			log(entry + "403");
			return;
		}
		if (mBusy.contains(call.number)) {
			reply(call, Response.BUSY_HERE, request);
			log(entry + "486");
			return;
		}
		final String codec = codec(request.getRawContent(), mPreferPcma);
		if (codec == null) {
			reply(call, Response.NOT_ACCEPTABLE_HERE, request);
			log(entry + "488");
			return;
		}
		mCalls.put(callId(request), call);
		reply(call, Response.TRYING, request);
		reply(call, Response.RINGING, request);
		log(entry + "180");
		new Thread(() -> {
			try {
				Thread.sleep(RING_MS);
				synchronized (call) {
					if (call.ended) {
						return;
					}
					call.rtp = new DatagramSocket(0, InetAddress.getByName(HOST));
					echo(call.rtp);
					String type = codec.substring(0, codec.indexOf(' '));
					String sdp = "v=0\r\no=" + call.number + " 1 1 IN IP4 " + HOST + "\r\ns=-\r\nc=IN IP4 " + HOST
							+ "\r\nt=0 0\r\nm=audio " + call.rtp.getLocalPort() + " RTP/AVP " + type
							+ "\r\na=rtpmap:" + codec + "\r\na=sendrecv\r\n";
					Response ok = response(call, Response.OK, request);
					SipURI me = mAddresses.createSipURI(call.number, HOST + ":" + mPort);
					ok.addHeader(mHeaders.createContactHeader(mAddresses.createAddress(me)));
					ok.setContent(sdp, mHeaders.createContentTypeHeader("application", "sdp"));
					call.invite.sendResponse(ok);
					call.answered = true;
					log(entry + "200 " + codec.substring(codec.indexOf(' ') + 1, codec.indexOf('/')));
				}
			} catch (Exception e) {
				log("ERROR INVITE " + e);
			}
		}).start();
	}

	private void bye(Request request, ServerTransaction tx) throws Exception {
		Call call = mCalls.get(callId(request));
		if (call == null) {
			tx.sendResponse(mMessages.createResponse(Response.CALL_OR_TRANSACTION_DOES_NOT_EXIST, request));
			return;
		}
		synchronized (call) {
			// A BYE while still ringing ends the INVITE too.
			if (!call.answered && !call.ended) {
				reply(call, Response.REQUEST_TERMINATED, call.invite.getRequest());
			}
			end(call);
		}
		tx.sendResponse(mMessages.createResponse(Response.OK, request));
		log("BYE from " + call.login);
	}

	private void end(Call call) {
		call.ended = true;
		if (call.rtp != null) {
			call.rtp.close();
		}
	}

	private Response response(Call call, int status, Request request) throws Exception {
		Response response = mMessages.createResponse(status, request);
		if (status > Response.TRYING) {
			((ToHeader) response.getHeader(ToHeader.NAME)).setTag(call.toTag);
		}
		return response;
	}

	private void reply(Call call, int status, Request request) throws Exception {
		call.invite.sendResponse(response(call, status, request));
	}

	/**
	 * The first format of the offer's audio line that is PCMU or PCMA (PCMA if offered and preferred),
	 * as "0 PCMU/8000"; null if none.
	 */
	private static String codec(byte[] offer, boolean preferPcma) {
		if (offer == null) {
			return null;
		}
		for (String line : new String(offer, StandardCharsets.UTF_8).split("\r?\n")) {
			if (line.startsWith("m=audio ")) {
				String[] fields = line.trim().split(" ");
				if (preferPcma && Arrays.asList(fields).subList(3, fields.length).contains("8")) {
					return "8 PCMA/8000";
				}
				for (int i = 3; i < fields.length; i++) {
					if (fields[i].equals("0")) {
						return "0 PCMU/8000";
					}
					if (fields[i].equals("8")) {
						return "8 PCMA/8000";
					}
				}
			}
		}
		return null;
	}

	/** Sends each RTP packet back where it came from until the socket is closed. */
	private static void echo(final DatagramSocket socket) {
		Thread thread = new Thread(() -> {
			byte[] buffer = new byte[2048];
			try {
				while (true) {
					DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
					socket.receive(packet);
					socket.send(packet);
				}
			} catch (Exception closed) {
				// the call ended
			}
		});
		thread.setDaemon(true);
		thread.start();
	}

	@Override
	public void processResponse(ResponseEvent event) {
		Response response = event.getResponse();
		log(((CSeqHeader) response.getHeader(CSeqHeader.NAME)).getMethod() + " to "
				+ user(response.getHeader(ToHeader.NAME)) + " answered " + response.getStatusCode());
	}

	@Override
	public void processTimeout(TimeoutEvent event) {
		log("TIMEOUT " + (event.isServerTransaction() ? event.getServerTransaction().getRequest().getMethod()
				: event.getClientTransaction().getRequest().getMethod()));
	}

	@Override
	public void processIOException(IOExceptionEvent event) {
		log("IOERROR " + event.getHost() + ":" + event.getPort());
	}

	@Override
	public void processTransactionTerminated(TransactionTerminatedEvent event) {
	}

	@Override
	public void processDialogTerminated(DialogTerminatedEvent event) {
	}

	private static String callId(Message message) {
		return ((CallIdHeader) message.getHeader(CallIdHeader.NAME)).getCallId();
	}

	private static String user(Header header) {
		return ((SipURI) ((HeaderAddress) header).getAddress().getURI()).getUser();
	}

	private byte[] nonceBytes() {
		byte[] bytes = new byte[16];
		mRandom.nextBytes(bytes);
		return bytes;
	}

	private static String md5(String text) throws Exception {
		return hex(MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8)));
	}

	private static String hex(byte[] bytes) {
		StringBuilder out = new StringBuilder();
		for (byte b : bytes) {
			out.append(String.format("%02x", b));
		}
		return out.toString();
	}
}
