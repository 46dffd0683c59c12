/*
 * Runs NetworkManager's GET and POST against a local HTTP server that records each request and
 * plays back a scripted list of answers. The test class is itself the response callback, so each
 * outcome lands in a queue that tests poll with a timeout, since requests complete on other
 * threads. The cases cover parameter encoding, retry after a server error with the cookie it set,
 * redirects, failing at once on a client error, and failure with no response when tries run out,
 * the server is down or the URL is malformed.
 */
package com.zenlerio.jio.jiocore.utils.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** NetworkManager's GET/POST requests against a small HTTP server on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class NetworkRequestTest implements ResponseCallback {
    /**
     * Each entry is {callback name, tag, response}.
     */
    private final LinkedBlockingQueue<Object[]> results = new LinkedBlockingQueue<>();
    /** What the server was asked: method, path?query, Cookie header, body. */
    private final List<String> received = new ArrayList<>();
    /** Answers the server gives in turn: status, then body or Location. */
    private final List<String[]> answers = new ArrayList<>();
    private HttpServer server;
    private String base;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, and base is built from the one it chose.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::answer);
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    @Test
    public void getSendsParamsInTheUrlAndPostSendsJson() throws Exception {
        answers.add(new String[] {"200", "[\"apps\"]"});
        answers.add(new String[] {"201", "{\"ok\":true}"});
        NetworkRequest get = request("/apps");
        get.setMethod("GET");
        // The space in the value must arrive encoded as + in the query string.
        get.setParams(map("model", "X 1"));
        NetworkManager.getInstance().doGet(get);
        assertResult("onSuccess", 200, "[\"apps\"]");

        NetworkRequest post = request("/offers");
        post.setMethod("POST");
        post.setParams(map("imei", "123"));
        NetworkManager.getInstance().doPost(post);
        assertResult("onSuccess", 201, "{\"ok\":true}");

        // No Cookie header was sent, hence null, and a GET has an empty body after the last space.
        assertEquals("GET /apps?model=X+1 null ", received.get(0));
        // The POST body, after the last space, must be the params as a JSON object.
        assertEquals("{\"imei\":\"123\"}", new JSONObject(received.get(1).substring(received.get(1).lastIndexOf(' ') + 1)).toString());
        assertTrue(received.get(1).startsWith("POST /offers null "));
    }

    @Test
    public void serverErrorIsRetriedWithTheCookieItSet() throws Exception {
        answers.add(new String[] {"503", "busy"});
        answers.add(new String[] {"200", "done"});
        NetworkManager.getInstance().doGet(request("/log"));
        assertResult("onSuccess", 200, "done");
        // The 503 answer set session=7, and the retry must send it back.
        assertEquals("GET /log session=7 ", received.get(1));
    }

    @Test
    public void redirectIsFollowed() throws Exception {
        answers.add(new String[] {"302", base + "/moved"});
        answers.add(new String[] {"200", "here"});
        NetworkManager.getInstance().doGet(request("/old"));
        assertResult("onSuccess", 200, "here");
        // The second request goes to the Location target, with no cookie.
        assertEquals("GET /moved null ", received.get(1));
    }

    @Test
    public void clientErrorFailsAtOnce() throws Exception {
        answers.add(new String[] {"404", "no such app"});
        NetworkManager.getInstance().doGet(request("/missing"));
        assertResult("onFailure", 404, "no such app");
        // Gives any retry time to arrive before checking that the 404 brought exactly one request.
        Thread.sleep(200);
        assertEquals(1, received.size());
    }

    @Test
    public void lastFailedTryReportsFailureWithoutResponse() throws Exception {
        answers.add(new String[] {"500", "down"});
        NetworkRequest request = request("/down");
        // With a single try the 500 is the last one, so failure is reported with a null response.
        request.setMaxRetries(1);
        NetworkManager.getInstance().doGet(request);
        Object[] result = results.poll(10, TimeUnit.SECONDS);
        assertEquals("onFailure", result[0]);
        assertNull(result[2]);
    }

    @Test
    public void unreachableServerFailsOnceWhenTriesRunOut() throws Exception {
        // Stopped before the request so the connection itself fails.
        server.stop(0);
        NetworkRequest request = request("/gone");
        request.setMaxRetries(1);
        NetworkManager.getInstance().doGet(request);
        Object[] result = results.poll(10, TimeUnit.SECONDS);
        assertEquals("onFailure", result[0]);
        assertNull(result[2]);
        // No second callback may follow the failure.
        assertNull(results.poll(500, TimeUnit.MILLISECONDS));
    }

    @Test
    public void badUrlFailsWithoutRequest() throws Exception {
        // A URL that can't be parsed fails with a null response.
        NetworkManager.getInstance().doGet(new NetworkRequest("no url", null, null, "T", this));
        Object[] result = results.poll(5, TimeUnit.SECONDS);
        assertEquals("onFailure", result[0]);
        assertNull(result[2]);
    }

    private NetworkRequest request(String path) {
        return new NetworkRequest(base + path, null, null, "T", this);
    }

    private void assertResult(String kind, int status, String body) throws InterruptedException {
        Object[] result = results.poll(10, TimeUnit.SECONDS);
        assertEquals(kind, result[0]);
        assertEquals("T", result[1]);
        NetworkResponse response = (NetworkResponse) result[2];
        assertEquals(status, response.getStatusCode());
        assertEquals(body, response.getBody());
    }

    private static HashMap<String, String> map(String key, String value) {
        HashMap<String, String> map = new HashMap<>();
        map.put(key, value);
        return map;
    }

    private void answer(HttpExchange exchange) throws java.io.IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String[] answer;
        // Handler calls may run on server threads, so recording and picking the answer happen
        // together under one lock.
        synchronized (received) {
            received.add(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " "
                    + exchange.getRequestHeaders().getFirst("Cookie") + " " + body);
            // The nth request gets the nth answer, and once they run out the last repeats: with
            // answers 503 then 200, request 1 gets 503 and requests 2 and later get 200.
            answer = answers.get(Math.min(received.size(), answers.size()) - 1);
        }
        int status = Integer.parseInt(answer[0]);
        // A 302 carries its target as Location, and a 503 also sets the cookie the retry test
        // expects.
        if (status == 302) {
            exchange.getResponseHeaders().add("Location", answer[1]);
        } else if (status == 503) {
            exchange.getResponseHeaders().add("Set-Cookie", "session=7");
        }
        byte[] bytes = answer[1].getBytes(StandardCharsets.UTF_8);
        // The exact length is given so the client reads a fixed-size body.
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    @Override
    public void onSuccess(String tag, NetworkResponse response) {
        results.add(new Object[] {"onSuccess", tag, response});
    }

    @Override
    public void onFailure(String tag, NetworkResponse response) {
        results.add(new Object[] {"onFailure", tag, response});
    }
}
