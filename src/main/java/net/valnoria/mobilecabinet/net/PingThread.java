/*
 * Runs the system ping tool on its own thread and passes the result to a listener. On success the
 * listener gets every line of the tool's standard output; if running it fails, it gets the
 * exception message. The caller starts the thread, and the chosen callback runs on this worker
 * thread rather than the caller's.
 */
package net.valnoria.mobilecabinet.net;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

public class PingThread extends Thread {

    private OnPingResultListener mOnPingResultListener;
    private String mDestHost;
    private int mNumEchoRequests;
    private int mPacketSize;

    public PingThread(OnPingResultListener onPingResultListener, String destHost,
                      int numEchoRequests) {
        this(onPingResultListener, destHost, numEchoRequests, 0);
    }

    public PingThread(OnPingResultListener onPingResultListener, String destHost,
                      int numEchoRequests, int packetSize) {
        mOnPingResultListener = onPingResultListener;
        mDestHost = destHost;
        mNumEchoRequests = numEchoRequests;
        mPacketSize = packetSize;
    }

    @Override
    public void run() {
        Runtime runtime = Runtime.getRuntime();
        Process ping;
        try {
            // The binary path can be overridden with the mobilecabinet.ping system property; e.g.
            // 3 requests, packet size 56 and host HOST give "/system/bin/ping -c 3 -s 56 HOST".
            String command = System.getProperty("mobilecabinet.ping", "/system/bin/ping") + " -c " + mNumEchoRequests;
            // A packet size of 0, the default of the three-argument constructor, omits -s so ping
            // uses its own default size.
            if (0 != mPacketSize) {
                command += " -s " + mPacketSize;
            }
            command += " " + mDestHost;
            ping = runtime.exec(command);
            // Output is read only after the process exits, so the listener receives the whole
            // result at once.
            ping.waitFor();
            BufferedReader in = new BufferedReader(new InputStreamReader(ping.getInputStream()));
            String inputLine;
            ArrayList<String> pingInfoList = new ArrayList<>();
            while ((inputLine = in.readLine()) != null) {
                pingInfoList.add(inputLine);
            }
            in.close();
            if (mOnPingResultListener != null) {
                mOnPingResultListener.onPingInfoReady(pingInfoList);
            }
        } catch (SecurityException | InterruptedException | IOException e) {
            e.printStackTrace();
            if (mOnPingResultListener != null) {
                mOnPingResultListener.onPingFailure(e.getMessage());
            }
        }
    }

    public interface OnPingResultListener {
        void onPingInfoReady(ArrayList<String> pingInfoList);
        void onPingFailure(String message);
    }

}
