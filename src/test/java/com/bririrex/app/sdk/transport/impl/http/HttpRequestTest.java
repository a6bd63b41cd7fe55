/*
 * Sends requests through HttpRequest to the camera at NetworkContast's address in two command
 * families. One is a JSON POST to /vcam/cmd.cgi; the other is a GET on "/?" with query parameters
 * that answers in XML. The first test registers an OnHttpRequestCreateListener scoped to the
 * camera URL and checks it sees create, code and body events for camera requests only. The second
 * covers a 404 body, a read timeout from a silent camera and a refused connection. Camera state is
 * restored in tearDown and in finally blocks.
 */
package com.bririrex.app.sdk.transport.impl.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.bririrex.app.sdk.StandInEnv;
import com.bririrex.app.sdk.transport.constant.NetworkContast;
import com.bririrex.app.sdk.transport.listener.OnHttpRequestCreateListener;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import standin.camera.StandinCamera;

/**
 * Plain requests through HttpRequest to the stand-in camera at its fixed address, in both request
 * families, with the request listener the app registers for statistics.
 */
@RunWith(RobolectricTestRunner.class)
public class HttpRequestTest {
    /**
     * The host in this string never changes; setCameraAddr changes where requests to it actually
     * go, which the second test relies on.
     */
    private static final String CAMERA = "http://" + NetworkContast.VYOU_DFT_IPADDR;
    private final StandinCamera camera = StandInEnv.camera;

    @After
    public void tearDown() {
        // Reset here as well, in case a test fails while the camera is still silent.
        camera.setSilent(false);
    }

    @Test
    public void bothFamiliesAnswerAndTheListenerSeesEachCameraRequest() throws Exception {
        final List<String> seen = Collections.synchronizedList(new ArrayList<String>());
        // The listener is given the camera's URL as its only prefix, so requests to other hosts
        // are not reported to it.
        HttpRequest.addOnHttpRequestCreateListener(new OnHttpRequestCreateListener(Collections.singletonList(CAMERA)) {
            @Override
            public void onRequestCreate(int index, String url, String method) {
                // index is shared by the events of one request and is how the asserts tie them
                // together.
                seen.add(index + " create " + method + " " + url);
            }

            @Override
            public void onResponseCode(int index, String url, String method, int code, HttpURLConnection conn) {
                seen.add(index + " code " + code);
            }

            @Override
            public void onResponseBody(int index, String url, String method, String resp) {
                seen.add(index + " body " + resp.length());
            }
        });

        String url = CAMERA + "/vcam/cmd.cgi?cmd=API_GetDeviceType";
        HttpRequest post = HttpRequest.post(url);
        post.contentType("application/json");
        post.send("{}");
        assertEquals(200, post.code());
        String body = post.body();
        JSONObject reply = new JSONObject(body);
        assertEquals(0, reply.getInt("errcode"));
        assertEquals(camera.getInfo("model"), reply.getJSONObject("data").getString("model"));

        Map<String, Object> params = new LinkedHashMap<String, Object>();
        params.put("custom", 1);
        params.put("cmd", 3012);
        // append keeps the LinkedHashMap's insertion order, giving custom=1 then cmd=3012.
        String nvtUrl = HttpRequest.append(CAMERA + "/", params);
        assertEquals(CAMERA + "/?custom=1&cmd=3012", nvtUrl);
        String xml = HttpRequest.get(nvtUrl).body();
        assertTrue(xml, xml.contains("<String>" + camera.getInfo("version") + "</String>"));

        // Another host is not this listener's.
        HttpRequest.get(StandInEnv.server.getUrl() + "/").code();

        // Three events each for the two camera requests make 6; the request to the other host adds
        // none.
        assertEquals(6, seen.size());
        // The index is everything before the first space of the first event.
        String index = seen.get(0).substring(0, seen.get(0).indexOf(' '));
        assertEquals(index + " create POST " + url, seen.get(0));
        assertEquals(index + " code 200", seen.get(1));
        assertEquals(index + " body " + body.length(), seen.get(2));
        assertTrue(seen.get(3).endsWith(" create GET " + nvtUrl));
    }

    @Test
    public void errorBodiesAndFailedRequests() throws Exception {
        HttpRequest missing = HttpRequest.get(CAMERA + "/NO_SUCH_FILE.MP4");
        assertEquals(404, missing.code());
        assertEquals("not found", missing.body());

        camera.setSilent(true);
        // With a read timeout of 1000 ms and no answer, code() throws HttpRequestException
        // wrapping SocketTimeoutException.
        HttpRequest silent = HttpRequest.get(CAMERA + "/?custom=1&cmd=3016").readTimeout(1000);
        try {
            silent.code();
            fail("a camera that does not answer");
        } catch (HttpRequest.HttpRequestException e) {
            assertTrue(e.getCause() instanceof SocketTimeoutException);
        }
        camera.setSilent(false);

        int port;
        // The port comes from a socket that is closed straight away, so nothing listens there and
        // the connection is refused.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        NetworkContast.setCameraAddr("127.0.0.1:" + port);
        try {
            HttpRequest.get(CAMERA + "/?custom=1&cmd=3016").body();
            fail("a stopped camera");
        } catch (HttpRequest.HttpRequestException e) {
            assertTrue(e.getCause() instanceof java.net.ConnectException);
        } finally {
            // The address is restored even if the assertion fails, since later tests use the same
            // camera.
            NetworkContast.setCameraAddr(camera.getAddress());
        }
    }
}
