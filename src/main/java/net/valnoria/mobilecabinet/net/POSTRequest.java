/*
 * Sends an HTTP POST with a fixed User-Agent and a JSON Accept header and collects the reply.
 * Callers set headers, optionally append body text through addField, then call finish once to send
 * the request and read the response. Headers must be set before the first addField, because
 * opening the output stream starts the connection.
 */
package net.valnoria.mobilecabinet.net;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

import net.valnoria.mobilecabinet.BuildConfig;

public class POSTRequest {
    private static final String USER_AGENT_VALUE = "LDSMobileCabinet/" + BuildConfig.VERSION_NAME;

    OutputStreamWriter mWriter;
    HttpURLConnection mConn;
    private String mResponseText;
    private int mResponseCode;

    int getResponseCode() {
        return mResponseCode;
    }

    String getResponseText() {
        return mResponseText;
    }

    POSTRequest(String url) throws IOException {
        mConn = (HttpURLConnection) new URL(url).openConnection();
        mConn.setRequestProperty("User-Agent", USER_AGENT_VALUE);
        mConn.setRequestProperty("Accept", "application/json");
    }

    public void setBearerAuthorization(String token) {
        mConn.setRequestProperty("Authorization", "Bearer " + token);
    }

    /**
     * Created on first use, so a request that never adds a field is sent without a body.
     */
    void ensureWriterCreated() throws IOException {
        if (mWriter == null) {
            mConn.setDoOutput(true);
            mWriter = new OutputStreamWriter(mConn.getOutputStream(), "utf-8");
        }
    }

    public POSTRequest addField(String data) throws IOException {
        ensureWriterCreated();
        mWriter.append(data);
        return this;
    }

    public boolean finish() throws IOException {
        if (mWriter != null) {
            mWriter.close();
        }

        // Any status other than 200 leaves mResponseText null, which RequestResponse reads as a
        // failure.
        mResponseCode = mConn.getResponseCode();
        if (HttpURLConnection.HTTP_OK != mResponseCode) {
            mConn.disconnect();
            return false;
        }
        BufferedReader in = new BufferedReader(new InputStreamReader(mConn.getInputStream()));
        String inputLine;
        StringBuilder response = new StringBuilder();

        // Lines are joined with no separator, so line breaks in the body are lost.
        while ((inputLine = in.readLine()) != null) {
            response.append(inputLine);
        }
        in.close();
        mConn.disconnect();
        mResponseText = response.toString();
        return true;
    }
}
