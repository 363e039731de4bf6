package net.valnoria.mobilecabinet.speedtest;

/**
 * Speed test settings. Each phase is bounded, so the whole test takes a few seconds.
 */
public class SpeedTestConfig {
    // Number of ping requests.
    int count_ping = 10;
    // Duration of the download and upload phases, ms.
    long time_dl = 2000;
    long time_ul = 2000;
    // Download request size in 1 MiB chunks (garbage ckSize) and upload request size, bytes.
    int dl_ckSize = 100;
    int ul_size = 1024 * 1024;
    // Connect and read timeout of each request, ms.
    int timeout = 5000;

    public SpeedTestConfig() {
    }
}
