// Stands in for the speed-test backend (http://speedtest.example: backend/getIP.php, empty.php, garbage.php, results/telemetry.php, results/?id=).
package replacement;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

/**
 * Answers the speed-test endpoints from one local HTTP server. Downloads repeat a single 1 MiB
 * random buffer, and upload and ping requests are read and discarded. Each telemetry post is kept
 * only in an in-memory list, with ids counting from 1 in posting order, so results last only as
 * long as this object.
 */
public class SpeedTestServer {

	/** One result the telemetry call stored. */
	public static class Result {
		public final int id;
		public final String ip;
		public final Map<String, String> fields;
		public final long time;

		Result(int id, String ip, Map<String, String> fields) {
			this.id = id;
			this.ip = ip;
			this.fields = fields;
			this.time = System.currentTimeMillis();
		}
	}

	private static final int CHUNK = 1024 * 1024;

	private final HttpServer mServer;
	private final byte[] mGarbage = new byte[CHUNK];
	private final List<Result> mResults = new ArrayList<>();

	private SpeedTestServer(int port) throws IOException {
		new Random().nextBytes(mGarbage);
		mServer = Replacements.serve(port, this::handle);
	}

	public static SpeedTestServer start(int port) throws IOException {
		return new SpeedTestServer(port);
	}

	public void stop() {
		Replacements.stop(mServer);
	}

	public int getPort() {
		return mServer.getAddress().getPort();
	}

	public String getRoot() {
		return "http://127.0.0.1:" + getPort() + "/";
	}

	/** The "nettest" block of the version reply that points the app's test at this server and pings pingAddress. */
	public JSONObject nettestBlock(String pingAddress) {
		try {
			return new JSONObject()
					.put("ping_internet", new JSONObject().put("address", pingAddress).put("num_packets", 4))
					.put("speedtest", new JSONObject().put("name", "Replacement").put("server", getRoot())
							.put("path", "results/telemetry.php").put("url_share", "results/?id=%s")
							.put("url_dl", "backend/garbage.php").put("url_ul", "backend/empty.php")
							.put("url_ping", "backend/empty.php").put("url_getip", "backend/getIP.php")
							.put("telemetry", "full"));
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	public synchronized List<Result> results() {
		return new ArrayList<>(mResults);
	}

	private void handle(HttpExchange ex) throws IOException {
		final String ip = Replacements.clientIp(ex);
		ex.getResponseHeaders().set("Cache-Control", "no-store");
		try {
			switch (ex.getRequestURI().getPath()) {
				case "/backend/empty.php":
					Replacements.body(ex);
					Replacements.send(ex, 200, "text/plain", null);
					break;
				case "/backend/getIP.php": {
					Replacements.body(ex);
					final InetAddress a = ex.getRemoteAddress().getAddress();
					final String kind = a.isLoopbackAddress() ? " - localhost access"
							: a.isSiteLocalAddress() ? " - private IPv4 access" : "";
					Replacements.sendJson(ex, 200, new JSONObject().put("processedString", ip + kind).put("rawIspInfo", ""));
					break;
				}
				case "/backend/garbage.php":
					garbage(ex);
					break;
				case "/results/telemetry.php": {
					final Map<String, String> f = Replacements.form(new String(Replacements.body(ex), StandardCharsets.UTF_8), true);
					final int id;
					synchronized (this) {
						id = mResults.size() + 1;
						mResults.add(new Result(id, ip, f));
					}
					Replacements.send(ex, 200, "text/plain; charset=utf-8", ("id " + id).getBytes(StandardCharsets.UTF_8));
					break;
				}
				case "/results/":
					share(ex);
					break;
				default:
					Replacements.body(ex);
					Replacements.send(ex, 404, null, null);
			}
		} catch (JSONException e) {
			throw new IOException(e);
		}
	}

	/** ckSize chunks of 1 MiB of random bytes (4 by default, at most 1024). */
	private void garbage(HttpExchange ex) throws IOException {
		Replacements.body(ex);
		int chunks = 4;
		try {
			chunks = Math.min(1024, Math.max(1, Integer.parseInt(Replacements.query(ex).get("ckSize"))));
		} catch (NumberFormatException ignored) {
		}
		ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
		ex.sendResponseHeaders(200, (long) chunks * CHUNK);
		final OutputStream out = ex.getResponseBody();
		try {
			for (int i = 0; i < chunks; i++) {
				out.write(mGarbage);
				Replacements.count(ex, 0, CHUNK);
			}
		} catch (IOException e) {
			// The client stops reading when its download time is up.
		}
		ex.close();
	}

	private void share(HttpExchange ex) throws IOException {
		Replacements.body(ex);
		Result r = null;
		synchronized (this) {
			try {
				final int id = Integer.parseInt(Replacements.query(ex).get("id"));
				r = (id >= 1 && id <= mResults.size()) ? mResults.get(id - 1) : null;
			} catch (NumberFormatException ignored) {
			}
		}
		if (r == null) {
			Replacements.send(ex, 404, null, null);
			return;
		}
		// The share page here is plain text built from the stored form fields, unlike the real
		// backend, which draws the result as an image.
		final String text = String.format(Locale.US,
				"Test %d\nIP: %s\nDownload: %s Mbit/s\nUpload: %s Mbit/s\nPing: %s ms\nJitter: %s ms\n",
				r.id, r.fields.get("ispinfo"), r.fields.get("dl"), r.fields.get("ul"), r.fields.get("ping"), r.fields.get("jitter"));
		Replacements.send(ex, 200, "text/plain; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
	}
}
