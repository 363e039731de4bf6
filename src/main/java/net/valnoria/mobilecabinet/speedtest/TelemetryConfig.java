package net.valnoria.mobilecabinet.speedtest;

/**
 * Where and how the results are reported: level "disabled", "basic" or "full", the server, the
 * telemetry path under it and the share URL pattern (%s = test id).
 */
public class TelemetryConfig {
    final String telemetryLevel;
    final String server;
    final String path;
    final String shareURL;

    public TelemetryConfig(String telemetryLevel, String server, String path, String shareURL) {
        this.telemetryLevel = telemetryLevel;
        this.server = server;
        this.path = path;
        this.shareURL = shareURL;
    }
}
