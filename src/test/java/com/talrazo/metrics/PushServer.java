/*
 * Runs a local JDK HttpServer that queues each request as its method with URI, plus its body, so
 * tests can block on take() for the next push. only() picks one entry out of a pushed array. Port
 * 0 gives an ephemeral port, which callers read back from server.getAddress().
 */
package com.talrazo.metrics;

import com.sun.net.httpserver.HttpServer;
import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Scanner;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

// Test helper: an HTTP server on localhost that keeps each POST the library pushes.
class PushServer {

    // path?query, then body, of each request
    final BlockingQueue<String[]> posts = new LinkedBlockingQueue<>();
    final HttpServer server;

    PushServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", exchange -> {
            // The \A delimiter matches only at the start of input, so next() returns the whole
            // body as one token.
            String body = new Scanner(exchange.getRequestBody(), "UTF-8").useDelimiter("\\A").next();
            posts.add(new String[] {exchange.getRequestMethod() + " " + exchange.getRequestURI(), body});
            // Length -1 sends status 200 with no response body.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
    }

    JSONArray take() throws InterruptedException {
        // Waits up to 10 seconds, and a null poll fails the test instead of blocking forever.
        String[] post = posts.poll(10, TimeUnit.SECONDS);
        assertNotNull("no push arrived", post);
        return new JSONArray(post[1]);
    }

    // The one entry pushed under name whose dimensions are exactly the hostname, the configured env:test and the call tags.
    static JSONObject only(JSONArray pushed, String name, String... tags) {
        JSONObject found = null;
        for (int i = 0; i < pushed.length(); i++) {
            JSONObject entry = pushed.getJSONObject(i);
            JSONObject dims = entry.getJSONObject("dimensions");
            // The dimension count must be exactly 2 + tags.length, so any extra dimension rejects
            // the entry.
            boolean match = entry.getString("name").equals(name) && dims.length() == 2 + tags.length
                    && dims.has("hostname") && "test".equals(dims.optString("env"));
            for (String tag : tags) {
                // Each tag is split at ':' into a key and the value expected under it.
                match &= tag.split(":")[1].equals(dims.optString(tag.split(":")[0]));
            }
            if (match) {
                // A second match fails the test, which catches duplicate entries for one name and
                // tag set.
                assertNull("two entries for " + name + " " + dims, found);
                found = entry;
            }
        }
        assertNotNull("no entry for " + name + " in " + pushed, found);
        return found;
    }
}
