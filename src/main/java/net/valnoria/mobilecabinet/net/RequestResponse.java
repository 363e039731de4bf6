/*
 * Interprets the JSON body of a finished POSTRequest. A "status" of "success" sets isSuccess, a
 * status of "error" builds an error message from "messages", and callers that succeeded read the
 * "data" member. A missing body, unparsable JSON or any other status leaves isSuccess false.
 */
package net.valnoria.mobilecabinet.net;

import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import net.valnoria.mobilecabinet.Logging;

public class RequestResponse {

    private boolean mSuccess;
    private JSONObject mJsonObject;
    private String mErrorMessage;

    public boolean isSuccess() {
        return mSuccess;
    }

    public JSONArray getJsonArray() throws JSONException {
        return mJsonObject.getJSONArray("data");
    }

    public JSONObject getJsonObject() throws JSONException {
        return mJsonObject.getJSONObject("data");
    }

    public String getErrorMessage() {
        return mErrorMessage;
    }

    RequestResponse() {
    }

    RequestResponse(String text) {
        mErrorMessage = null;
    }

    public RequestResponse (POSTRequest request) {
        String response = request.getResponseText();
        if (response == null) {
            return;
        }
        try {
            mJsonObject = new JSONObject(response);

            // A missing "status" key throws and lands in the catch, the same as unparsable text.
            switch (mJsonObject.getString("status")) {
                case "success":
                    mSuccess = true;
                    break;
                case "error":
                    if (mJsonObject.has("messages")) {
                        StringBuilder errorMessage = new StringBuilder();
                        JSONArray messages = mJsonObject.getJSONArray("messages");
                        for (int i = 0; i < messages.length(); i++) {
                            // Messages are joined with no separator between them.
                            errorMessage.append(messages.getString(i));
                        }
                        mErrorMessage = errorMessage.toString();
                    }
                    break;
            }
        } catch (JSONException e) {
            Log.e(Logging.TAG, "Exception", e);
            mErrorMessage = null;
        }
    }
}
