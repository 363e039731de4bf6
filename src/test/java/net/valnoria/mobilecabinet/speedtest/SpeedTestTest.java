/*
 * Runs the SpeedTest client against the replacement backend sSpeedTest and records the handler's
 * callbacks, keeping only final values for the progress phases. The run helper sets short phases
 * and waits on a latch that either onEnd or onCriticalFailure releases. One test checks the order
 * of phases and that the stored telemetry matches the reported values. The other points the
 * download at a missing script and checks that the test stops after ping and stores nothing.
 */
package net.valnoria.mobilecabinet.speedtest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import net.valnoria.mobilecabinet.AppTestCase;

import org.junit.Test;

import replacement.SpeedTestServer;

/** The speed test's phases against the replacement backend, and its end on a failing phase. */
public class SpeedTestTest extends AppTestCase {

    /** What the handler heard: final values only (complete ratio 1), in order. */
    private static class Recorder implements SpeedTest.SpeedTestHandler {
        /**
         * Callbacks are written from the speed test's own threads while the test thread reads
         * after the wait, hence the synchronized list and volatile fields.
         */
        final List<String> events = Collections.synchronizedList(new ArrayList<>());
        /**
         * A single count, so either the end or a critical failure releases the wait.
         */
        final CountDownLatch done = new CountDownLatch(1);
        volatile double download, upload, ping, jitter;
        volatile String ipInfo, id, reportUrl, failure;

        public void onDownloadUpdate(double rate, double ratio) {
            // Only a ratio of 1, the finished phase, is recorded, so each phase adds exactly one
            // event whatever progress updates came before.
            if (ratio == 1) {
                download = rate;
                events.add("download");
            }
        }

        public void onUploadUpdate(double rate, double ratio) {
            if (ratio == 1) {
                upload = rate;
                events.add("upload");
            }
        }

        public void onPingJitterUpdate(double pingTime, double jitterTime, double ratio) {
            if (ratio == 1) {
                ping = pingTime;
                jitter = jitterTime;
                events.add("ping");
            }
        }

        public void onIPInfoUpdate(String info) {
            ipInfo = info;
            events.add("ip");
        }

        public void onTestIDReceived(String testId, String url) {
            id = testId;
            reportUrl = url;
            events.add("id");
        }

        public void onCriticalFailure(String message) {
            failure = message;
            events.add("failure");
            done.countDown();
        }

        public void onEnd() {
            events.add("end");
            done.countDown();
        }
    }

    private Recorder run(String downloadPath) throws Exception {
        SpeedTestConfig config = new SpeedTestConfig();
        // Three pings and short download and upload times keep a run well inside the 20 second
        // wait.
        config.count_ping = 3;
        config.time_dl = 300;
        config.time_ul = 300;
        SpeedTest test = new SpeedTest();
        test.setSpeedTestConfig(config);
        // "full" telemetry goes to the replacement server's store script, and %s in the report
        // pattern is replaced by the test id, as checked below.
        test.setTelemetryConfig(new TelemetryConfig("full", sSpeedTest.getRoot(), "results/telemetry.php", "results/?id=%s"));
        // Only the download script differs between the two tests; the other endpoints stay the
        // same.
        test.setSelectedServer(new TestPoint("Replacement", sSpeedTest.getRoot(), downloadPath,
                "backend/empty.php", "backend/empty.php", "backend/getIP.php"));
        Recorder recorder = new Recorder();
        test.start(recorder);
        // A timeout means neither onEnd nor onCriticalFailure was called.
        assertTrue("speed test ended", recorder.done.await(20, TimeUnit.SECONDS));
        return recorder;
    }

    @Test
    public void phasesRunInOrderAndTheResultIsStored() throws Exception {
        Recorder r = run("backend/garbage.php");
        assertEquals(List.of("ip", "ping", "download", "upload", "id", "end"), r.events);
        assertTrue(r.ipInfo, r.ipInfo.startsWith("127.0.0.1"));
        assertTrue(r.ping > 0 && r.jitter >= 0);
        assertTrue(r.download > 0 && r.upload > 0);
        assertEquals(sSpeedTest.getRoot() + "results/?id=" + r.id, r.reportUrl);
        // Ids are 1-based positions in the server's result list: id "1" is found at index 0.
        SpeedTestServer.Result stored = sSpeedTest.results().get(Integer.parseInt(r.id) - 1);
        assertEquals(r.ipInfo, stored.fields.get("ispinfo"));
        // The stored value is text, so the comparison allows a small tolerance.
        assertEquals(r.download, Double.parseDouble(stored.fields.get("dl")), 0.01);
        assertTrue(stored.fields.get("log").contains("dl "));
    }

    @Test
    public void aFailingPhaseEndsTheTestWithoutLaterPhases() throws Exception {
        // Results from earlier runs stay on the shared server, so the count is taken before this
        // run.
        int stored = sSpeedTest.results().size();
        Recorder r = run("backend/missing.php");
        // The failure comes in place of the download, and no upload, id or end follows.
        assertEquals(List.of("ip", "ping", "failure"), r.events);
        assertTrue(r.failure, r.failure.contains("missing.php"));
        // Nothing new is stored, since no test id was requested.
        assertEquals(stored, sSpeedTest.results().size());
    }
}
