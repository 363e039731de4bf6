package net.valnoria.mobilecabinet.speedtest;

/**
 * A speed test server: its name, base address and the URLs (relative to it) of each phase.
 */
public class TestPoint {
    final String name;
    final String server;
    final String dlURL;
    final String ulURL;
    final String pingURL;
    final String getIpURL;

    public TestPoint(String name, String server, String dlURL, String ulURL, String pingURL,
                     String getIpURL) {
        this.name = name;
        this.server = server;
        this.dlURL = dlURL;
        this.ulURL = ulURL;
        this.pingURL = pingURL;
        this.getIpURL = getIpURL;
    }
}
