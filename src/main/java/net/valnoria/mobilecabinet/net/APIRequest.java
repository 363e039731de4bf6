package net.valnoria.mobilecabinet.net;

import java.io.IOException;

/**
 * This class provides access to user cabinet API server.
 * Use it on separate thread (AsyncTask).
 */
public class APIRequest extends POSTRequest {

    private static final String URL_API_ROOT = System.getProperty("mobilecabinet.api.root",
            "https://api.provider.example/app/1.0/");

    public APIRequest(String address) throws IOException {
        // The address is appended to the root as-is, so it must not begin with a slash.
        super(URL_API_ROOT + address);
    }
}
