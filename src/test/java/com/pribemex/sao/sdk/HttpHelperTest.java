/*
 * Checks that urlEncodeUTF8 output splits and decodes back to the same map, and that sendPost
 * reports a refused connection through OnError.
 */
package com.pribemex.sao.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URLDecoder;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;

public class HttpHelperTest {

    @Test
    public void urlEncodeUTF8DecodesBack() throws Exception {
        Map<String, String> form = new LinkedHashMap<>();
        // Reserved characters must be escaped for the split to work: "a&b" encodes to "a%26b" and
        // "x=y z" to "x%3Dy+z".
        form.put("a&b", "x=y z");
        form.put("name", "ジェム|100");
        Map<String, String> decoded = new LinkedHashMap<>();
        for (String pair : HttpHelper.urlEncodeUTF8(form).split("&")) {
            String[] keyValue = pair.split("=");
            decoded.put(URLDecoder.decode(keyValue[0], "UTF-8"), URLDecoder.decode(keyValue[1], "UTF-8"));
        }
        assertEquals(form, decoded);
    }

    @Test
    public void sendPostWhereNothingListensCallsOnError() throws Exception {
        int port;
        // Port 0 picks a free port, and the socket closes at the end of the block, so nothing
        // listens there when sendPost connects.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = socket.getLocalPort();
        }
        final Exception[] error = new Exception[1];
        HttpHelper.sendPost("http://127.0.0.1:" + port + "/pay", "a=b", new HttpHelper.Handler() {
            public void OnError(Exception e) {
                error[0] = e;
            }

            public void OnSuccess(String msg) {
                fail(msg);
            }
        });
        // sendPost runs on this thread, so the error has been set by the time it returns.
        assertNotNull(error[0]);
    }
}
