/*
 * Checks how RequestResponse reads the API's JSON reply envelope, and that a multipart request
 * with a gzipped JSON part reaches the test API server whole. The envelope cases feed fixed bodies
 * through an overridden POSTRequest, so they need no server. The 404 case and the multipart case
 * go through the shared server sApi from AppTestCase, whose record of received requests is read
 * back afterwards.
 */
package net.valnoria.mobilecabinet.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.util.List;

import net.valnoria.mobilecabinet.AppTestCase;

import org.json.JSONObject;
import org.junit.Test;

import replacement.ApiServer;

/** The API's reply envelope, and the multipart body with its gzip part as the server decodes it. */
public class ApiEnvelopeTest extends AppTestCase {

    /**
     * Wraps a fixed body in a RequestResponse: getResponseText is overridden, so the body comes
     * from the override rather than from the address given.
     */
    private static RequestResponse reply(final String body) throws IOException {
        return new RequestResponse(new POSTRequest("http://127.0.0.1:9/") {
            @Override
            String getResponseText() {
                return body;
            }
        });
    }

    @Test
    public void envelopeGivesSuccessOrTheServersMessages() throws Exception {
        RequestResponse ok = reply("{\"status\":\"success\",\"data\":{\"a\":1}}");
        assertTrue(ok.isSuccess());
        assertEquals(1, ok.getJsonObject().getInt("a"));

        // The messages are joined with nothing between them, so the trailing space in the first
        // one gives the single space in the expected text.
        RequestResponse error = reply("{\"status\":\"error\",\"messages\":[\"Неверный пароль. \",\"Попробуйте ещё раз\"]}");
        assertFalse(error.isSuccess());
        assertEquals("Неверный пароль. Попробуйте ещё раз", error.getErrorMessage());

        // An error without messages, an unknown status, no status at all and a body that is not
        // JSON each give neither success nor an error message.
        for (String bad : new String[]{"{\"status\":\"error\"}", "{\"status\":\"ok\",\"data\":{}}", "{\"data\":{}}", "<html>"}) {
            RequestResponse r = reply(bad);
            assertFalse(bad, r.isSuccess());
            assertNull(bad, r.getErrorMessage());
        }

        // A reply other than 200 is not read at all.
        APIRequest missing = new APIRequest("no/such/path");
        // finish reports the failed request, yet the response code stays readable.
        assertFalse(missing.finish());
        assertEquals(404, missing.getResponseCode());
        assertFalse(new RequestResponse(missing).isSuccess());
    }

    @Test
    public void multipartGzipPartReachesTheServerIntact() throws Exception {
        StringBuilder text = new StringBuilder();
        // Each of the 3000 lines is followed by CRLF, "--" and a number, so the text looks like
        // part boundaries; for i = 3 the line ends "\r\n--757", since 3 × 7919 = 23757.
        for (int i = 0; i < 3000; i++) {
            text.append("Строка ").append(i).append("\r\n--").append(i * 7919 % 1000);
        }
        // The nanoTime marker tells this request apart from earlier ones recorded for the same
        // path.
        String marker = "mp_" + System.nanoTime();
        JSONObject json = new JSONObject().put("marker", marker).put("text", text.toString());

        MultipartAPIRequest request = new MultipartAPIRequest("feedback");
        request.addFormField("version", "2");
        request.addGZDataPart("data", json.toString());
        assertTrue(request.finish());
        assertTrue(new RequestResponse(request).isSuccess());

        List<ApiServer.Received> list = sApi.received("feedback");
        // The newest entry for the path is taken to be this request.
        ApiServer.Received r = list.get(list.size() - 1);
        assertEquals("POST", r.method);
        assertEquals("2", r.fields.get("version"));
        assertEquals(marker, r.data.getString("marker"));
        assertEquals(text.toString(), r.data.getString("text"));
    }
}
