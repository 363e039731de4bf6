// Stands in for the network between the app and the provider's servers: shared HTTP helpers of the replacement servers and a main that starts them all on this machine.
package replacement;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.GZIPInputStream;

public final class Replacements {

	/** One part of a multipart/form-data body. */
	public static final class Part {
		public final String name;
		public final String filename;
		public final String type;
		public final byte[] content;

		Part(String name, String filename, String type, byte[] content) {
			this.name = name;
			this.filename = filename;
			this.type = type;
			this.content = content;
		}
	}

	/** Bytes seen per client address: [0] from the client, [1] to the client. The hotspot reads them. */
	private static final Map<String, long[]> sTraffic = new ConcurrentHashMap<>();

	private Replacements() {
	}

	/**
	 * Starts the API, hotspot, speed-test and SIP servers ("api hotspot speedtest sip" ports as
	 * arguments, 0 or none for free ones), seeds a demo account and prints where they are.
	 */
	public static void main(String[] args) throws Exception {
		final ApiServer api = ApiServer.start(port(args, 0));
		final HotspotServer hotspot = HotspotServer.start(port(args, 1), api);
		final SpeedTestServer speed = SpeedTestServer.start(port(args, 2));
		final SipServer sip = SipServer.start(port(args, 3));
		api.setNetTest(speed.nettestBlock("127.0.0.1"));
		api.setSip("127.0.0.1", sip.getPort(), "udp");
		api.addAccount("demo", "demo123", "100234", 150.0, "руб.", "Домашний 100", System.currentTimeMillis() / 1000 + 20 * 86400)
				.addOffer(24, 24, 0, 30)
				.addOffer(72, 48, 15, 30);
		api.addFreeWifiNumber("79990000001", "wifi123");
		api.addStreets("Садовая", "Садовый переулок", "Советская", "Лесная", "Луговая");
		api.addLetter(null, null, "Добро пожаловать", "<b>Спасибо</b>, что пользуетесь приложением.");
		api.addSipLine("cb100", "sip-secret-1");
		sip.addAccount("cb100", "sip-secret-1");
		System.out.println("API:       " + api.getRoot() + "   (-Dmobilecabinet.api.root=" + api.getRoot() + ")");
		System.out.println("Hotspot:   " + hotspot.getRoot() + "   (-Dmobilecabinet.hotspot.root=" + hotspot.getRoot()
				+ " -Dmobilecabinet.generate204=" + hotspot.getProbeUrl() + ")");
		System.out.println("Speedtest: " + speed.getRoot());
		System.out.println("SIP:       127.0.0.1:" + sip.getPort() + "/udp");
		System.out.println("Account demo/demo123, FreeWiFi 79990000001/wifi123, SIP line cb100/sip-secret-1");
	}

	private static int port(String[] args, int i) {
		return args.length > i ? Integer.parseInt(args[i]) : 0;
	}

	/** An HTTP server on the loopback address; port 0 takes a free one. */
	static HttpServer serve(int port, HttpHandler handler) throws IOException {
		final HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", handler);
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		return server;
	}

	static void stop(HttpServer server) {
		server.stop(0);
		((ExecutorService) server.getExecutor()).shutdownNow();
	}

	static String clientIp(HttpExchange ex) {
		return ex.getRemoteAddress().getAddress().getHostAddress();
	}

	/** Bytes from and to this client address so far. */
	static long[] traffic(String ip) {
		final long[] t = sTraffic.get(ip);
		return (t == null) ? new long[2] : new long[]{t[0], t[1]};
	}

	static void count(HttpExchange ex, long in, long out) {
		final long[] t = sTraffic.computeIfAbsent(clientIp(ex), k -> new long[2]);
		synchronized (t) {
			t[0] += in;
			t[1] += out;
		}
	}

	static byte[] body(HttpExchange ex) throws IOException {
		final byte[] body = ex.getRequestBody().readAllBytes();
		count(ex, body.length, 0);
		return body;
	}

	static void send(HttpExchange ex, int code, String type, byte[] content) throws IOException {
		if (type != null) {
			ex.getResponseHeaders().set("Content-Type", type);
		}
		if (content == null || content.length == 0) {
			ex.sendResponseHeaders(code, -1);
		} else {
			ex.sendResponseHeaders(code, content.length);
			final OutputStream out = ex.getResponseBody();
			out.write(content);
			count(ex, 0, content.length);
		}
		ex.close();
	}

	static void sendJson(HttpExchange ex, int code, Object json) throws IOException {
		send(ex, code, "application/json; charset=utf-8",
				json == null ? null : json.toString().getBytes(StandardCharsets.UTF_8));
	}

	static void redirect(HttpExchange ex, String location) throws IOException {
		ex.getResponseHeaders().set("Location", location);
		send(ex, 302, null, null);
	}

	/** Splits "k=v&k=v" on '&' and the first '='; decodes only when asked (the app sends most values raw). */
	static Map<String, String> form(String text, boolean decode) {
		final Map<String, String> fields = new LinkedHashMap<>();
		if (text == null || text.isEmpty()) {
			return fields;
		}
		for (String pair : text.split("&")) {
			final int eq = pair.indexOf('=');
			final String k = (eq < 0) ? pair : pair.substring(0, eq);
			final String v = (eq < 0) ? "" : pair.substring(eq + 1);
			fields.put(decode ? decode(k) : k, decode ? decode(v) : v);
		}
		return fields;
	}

	static Map<String, String> query(HttpExchange ex) {
		return form(ex.getRequestURI().getRawQuery(), true);
	}

	static String decode(String s) {
		try {
			return URLDecoder.decode(s, "UTF-8");
		} catch (UnsupportedEncodingException | IllegalArgumentException e) {
			return s;
		}
	}

	/** The boundary parameter of a multipart Content-Type (quoted or not), or null. */
	static String boundary(String contentType) {
		if (contentType == null || !contentType.toLowerCase().startsWith("multipart/")) {
			return null;
		}
		for (String param : contentType.split(";")) {
			final String p = param.trim();
			if (p.toLowerCase().startsWith("boundary=")) {
				String b = p.substring(9).trim();
				if (b.length() >= 2 && b.startsWith("\"") && b.endsWith("\"")) {
					b = b.substring(1, b.length() - 1);
				}
				return b;
			}
		}
		return null;
	}

	static List<Part> multipart(byte[] body, String boundary) {
		final List<Part> parts = new ArrayList<>();
		final byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		final byte[] crlf2 = {'\r', '\n', '\r', '\n'};
		int pos = indexOf(body, delimiter, 0);
		while (pos >= 0) {
			int start = pos + delimiter.length;
			// "--" after the delimiter closes the body.
			if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
				break;
			}
			start += 2; // CRLF after the delimiter
			final int next = indexOf(body, delimiter, start);
			final int headersEnd = indexOf(body, crlf2, start);
			if (next < 0 || headersEnd < 0 || headersEnd > next) {
				break;
			}
			String name = null, filename = null, type = null;
			for (String line : new String(body, start, headersEnd - start, StandardCharsets.UTF_8).split("\r\n")) {
				final String lower = line.toLowerCase();
				if (lower.startsWith("content-disposition:")) {
					name = param(line, "name");
					filename = param(line, "filename");
				} else if (lower.startsWith("content-type:")) {
					type = line.substring(13).trim();
				}
			}
			// The content ends with the CRLF before the next delimiter.
			final int end = Math.max(headersEnd + 4, next - 2);
			final byte[] content = new byte[end - headersEnd - 4];
			System.arraycopy(body, headersEnd + 4, content, 0, content.length);
			parts.add(new Part(name, filename, type, content));
			pos = next;
		}
		return parts;
	}

	private static String param(String header, String key) {
		for (String p : header.split(";")) {
			final String s = p.trim();
			if (s.startsWith(key + "=")) {
				final String v = s.substring(key.length() + 1);
				return v.startsWith("\"") && v.endsWith("\"") && v.length() >= 2 ? v.substring(1, v.length() - 1) : v;
			}
		}
		return null;
	}

	private static int indexOf(byte[] data, byte[] what, int from) {
		outer:
		for (int i = Math.max(from, 0); i <= data.length - what.length; i++) {
			for (int j = 0; j < what.length; j++) {
				if (data[i + j] != what[j]) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}

	static String gunzip(byte[] data) throws IOException {
		try (InputStream in = new GZIPInputStream(new ByteArrayInputStream(data))) {
			final ByteArrayOutputStream out = new ByteArrayOutputStream();
			in.transferTo(out);
			return out.toString(StandardCharsets.UTF_8);
		}
	}

	/** MD5 over all parts in order, lowercase hex (as the app's Utils.calculateHash). */
	static String md5(byte[]... parts) {
		try {
			final MessageDigest md = MessageDigest.getInstance("MD5");
			for (byte[] p : parts) {
				md.update(p);
			}
			final StringBuilder hex = new StringBuilder();
			for (byte b : md.digest()) {
				hex.append(String.format("%02x", b & 0xff));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	static String md5(String text) {
		return md5(text.getBytes(StandardCharsets.UTF_8));
	}
}
