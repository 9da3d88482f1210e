/*
 * Checks counters, gauges, sets and timers end to end. Each case records through Metrics, then
 * push() runs MetricsPushTask synchronously and reads the JSON array that the local PushServer
 * received. All cases share the static state behind Metrics, so counts such as the 5001 entries
 * expected below hold only if each earlier push took everything recorded before it.
 * PushServer.only matches entries by name and exact dimensions, so every assertion also checks
 * that the only dimensions are hostname, env:test and the call tags. The last case skips Metrics
 * and feeds maps straight into a DataCollector.
 */
package com.talrazo.metrics;

import com.talrazo.metrics.dc.DataCollector;
import com.talrazo.metrics.dc.MetricsInMemoryDataCollector;
import com.talrazo.metrics.type.Set;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import java.io.File;
import java.net.URL;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;

import static com.talrazo.metrics.PushServer.only;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

// Through Metrics and MetricsPushTask with the shipped metrics.properties (tags=env:test), pushed to a local server.
public class MetricsTest {

    static PushServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        // The server listens on the port of the configured push URL, so pushes from
        // MetricsPushTask reach it with no further setup.
        server = new PushServer(new URL(MetricsInitializer.getPlusserver()).getPort());
        // the timer runs MetricsPushTask once at start-up: wait for that run to swap the queues
        while (MetricsPushTask.index == 0) {
            // While index is still 0 the start-up run may be pending, and its post would sit ahead
            // of a test's own array in the server queue.
            Thread.sleep(10);
        }
    }

    @AfterClass
    public static void stopServer() {
        // stop(0) closes at once, without waiting for open exchanges.
        server.server.stop(0);
    }

    /**
     * Runs the push task on the calling thread, then waits up to 10 seconds for the array it
     * posted.
     */
    static JSONArray push() throws Exception {
        new MetricsPushTask().run();
        return server.take();
    }

    @Test
    public void countersAreSummedPerNameAndTags() throws Exception {
        Metrics.increment("hits");
        Metrics.increment("hits", 4);
        // Adds 2 to both hits and misses, making hits 1 + 4 + 2 = 7 and misses 2; the null tags
        // leave both with only the configured dimensions.
        Metrics.increment(2, 1.0, null, "hits", "misses");
        Metrics.decrement("stock", 3);
        Metrics.decrement("stock");
        // The tagged stock calls form a separate entry: -2 - 2 = -4 for page:x, beside -3 - 1 = -4
        // untagged.
        Metrics.decrement("stock", 2, "page:x");
        Metrics.decrement(2, "page:x", 1.0, "stock");
        JSONArray pushed = push();
        assertEquals(7, only(pushed, "hits").getDouble("val"), 0);
        assertEquals(2, only(pushed, "misses").getDouble("val"), 0);
        assertEquals(-4, only(pushed, "stock").getDouble("val"), 0);
        assertEquals(-4, only(pushed, "stock", "page:x").getDouble("val"), 0);
        assertEquals("COUNTER", only(pushed, "hits").getString("mtype"));
    }

    @Test
    public void gaugePushesLatestValue() throws Exception {
        Metrics.gauge("cpu", 0.5);
        Metrics.gauge("cpu", 0.9);
        Metrics.gauge("g1", 3.0, "k:v");
        // The rate argument does not change the gauge here: the later 4.0 replaces 3.0.
        Metrics.gauge("g1", 4.0, 1.0, "k:v");
        JSONArray pushed = push();
        assertEquals(0.9, only(pushed, "cpu").getDouble("val"), 1e-6);
        assertEquals(4.0, only(pushed, "g1", "k:v").getDouble("val"), 0);
        assertEquals("GAUGE", only(pushed, "cpu").getString("mtype"));
    }

    @Test
    public void setCountsDistinctValues() throws Exception {
        Metrics.set("users", 1.0);
        Metrics.set("users", 2.0);
        // The repeated 1.0 leaves two distinct values, so users pushes 2 after three calls.
        Metrics.set("users", 1.0, 1.0);
        Metrics.set("visitors", "k:v");
        // The assertion expects these two calls to give one distinct value, so visitors with k:v
        // pushes 1.
        Metrics.set("visitors", 1.0, "k:v");
        JSONArray pushed = push();
        assertEquals(2, only(pushed, "users").getDouble("val"), 0);
        assertEquals(1, only(pushed, "visitors", "k:v").getDouble("val"), 0);
        assertEquals("SET", only(pushed, "users").getString("mtype"));

        // Merging two single-value sets holding different values gives value 2.
        Set set = new Set("s", 1f, null);
        set.addSet(new Set("s", 2f, null));
        assertEquals(2, set.getValue(), 0);
    }

    @Test
    public void timerPushesStatistics() throws Exception {
        Metrics.timer("work", 0, 100);
        // The expected sum 350 = 100 + 200 + 50 means each start/end pair counts as the gap
        // between the stamps, whichever comes first. val is the latest sample, 50, and mean is 350
        // / 3.
        Metrics.timer("work", 300L, 100L);
        Metrics.timer("work", 50.0);
        JSONObject work = only(push(), "work");
        assertEquals("TIMER", work.getString("mtype"));
        assertEquals(50, work.getDouble("val"), 0);
        assertEquals(50, work.getDouble("min"), 0);
        assertEquals(200, work.getDouble("max"), 0);
        assertEquals(350, work.getDouble("sum"), 0);
        assertEquals(3, work.getDouble("count"), 0);
        assertEquals(350 / 3.0, work.getDouble("mean"), 1e-3);
    }

    @Test
    public void sampledCounterIsScaledAndRateIsNoDimension() throws Exception {
        for (int i = 0; i < 200; i++) {
            // At rate 0.5 each sent call counts 1 / 0.5 = 2, so the total is even and below 400;
            // the exact figure varies with sampling. only() requires exactly two dimensions, so
            // the rate must not appear as one.
            Metrics.increment("sampled", 1, 0.5, null);
        }
        double val = only(push(), "sampled").getDouble("val");
        assertTrue("each sent call counts 2: " + val, val > 0 && val < 400 && val % 2 == 0);
    }

    @Test
    public void callTagsJoinConfiguredTagsOnceWhicheverOverload() throws Exception {
        // All three overloads take the same comma-separated tags, and a single entry with exactly
        // hostname, env, user and team must sum them to 3.
        Metrics.increment("api.calls", "user:bob,team:x");
        Metrics.increment("api.calls", 1, "user:bob,team:x");
        Metrics.increment(1, 1.0, "user:bob,team:x", "api.calls");
        assertEquals(3, only(push(), "api.calls", "user:bob", "team:x").getDouble("val"), 0);
    }

    @Test
    public void eachNameAndTagsGetOneIdFromSeveralThreadsTakenLiterally() throws Exception {
        CountDownLatch start = new CountDownLatch(1);
        Thread[] threads = new Thread[16];
        for (int t = 0; t < threads.length; t++) {
            threads[t] = new Thread(() -> {
                try {
                    start.await();
                } catch (InterruptedException e) {
                    return;
                }
                // Sixteen threads each increment race.0 through race.4999 once after the latch
                // opens, so every race name must push 16 and none may split into two entries.
                for (int i = 0; i < 5000; i++) {
                    Metrics.increment("race." + i);
                }
            });
            threads[t].start();
        }
        start.countDown();
        for (Thread thread : threads) {
            thread.join();
        }
        // Brackets in the name, and a dot and plus in the tag value, must pass through unchanged,
        // giving 5000 + 1 = 5001 entries.
        Metrics.increment("cache[hits]", "build:1.0+rc");
        JSONArray pushed = push();
        assertEquals(5001, pushed.length());
        for (int i = 0; i < pushed.length(); i++) {
            assertEquals(pushed.getJSONObject(i).optString("name").startsWith("race.") ? 16 : 1, pushed.getJSONObject(i).getDouble("val"), 0);
        }
        assertEquals(1, only(pushed, "cache[hits]", "build:1.0+rc").getDouble("val"), 0);
    }

    @Test
    public void pushPostsJsonArrayWithApikeyAndLogs() throws Exception {
        Metrics.increment("pushed");
        new MetricsPushTask().run();
        String[] post = server.posts.poll();
        // The apikey in the query comes from the shipped metrics.properties.
        assertEquals("POST /metrics?apikey=local-test-key", post[0]);
        JSONObject entry = only(new JSONArray(post[1]), "pushed");
        assertEquals(1, entry.getDouble("val"), 0);
        assertEquals("COUNTER", entry.getString("mtype"));
        // Log files are looked for in a logs folder relative to the working directory.
        String[] logs = new File("logs").list((dir, name) -> name.startsWith("metrics-log-") && name.endsWith(".log"));
        assertTrue("log file under metrics.log.dir", logs != null && logs.length > 0);
    }

    @Test
    public void mapIsCollectedAndPushedOnFlush() throws Exception {
        DataCollector dc = new MetricsInMemoryDataCollector();
        // A String "2" and an Integer 3 are both accepted as values and sum to 5.
        for (Object value : new Object[] {"2", 3}) {
            ConcurrentHashMap<String, Object> map = new ConcurrentHashMap<>();
            map.put(MetricsInitializer.KEY, "mapped");
            map.put(MetricsInitializer.VALUE, value);
            map.put(MetricsInitializer.TYPE, MetricsInitializer.COUNTER);
            // The default tags are put in the map by hand, joined to src:map by a comma, and the
            // entry must still carry exactly hostname, env and src.
            map.put(MetricsInitializer.TAGS, MetricsInitializer.getDefaultTags() + ",src:map");
            dc.doDC(map);
        }
        ConcurrentHashMap<String, Object> timer = new ConcurrentHashMap<>();
        timer.put(MetricsInitializer.KEY, "mapped.timer");
        timer.put(MetricsInitializer.VALUE, 40);
        timer.put(MetricsInitializer.TYPE, MetricsInitializer.TIMER);
        // With rate 0.5 the single sample of 40 is expected as sum 80 and count 1.
        timer.put(MetricsInitializer.RATE, 0.5);
        dc.doDC(timer);
        // flush posts the collected data itself, so take() gets it without MetricsPushTask
        // running.
        dc.flush();
        JSONArray pushed = server.take();
        assertEquals(5, only(pushed, "mapped", "src:map").getDouble("val"), 0);
        JSONObject mapped = only(pushed, "mapped.timer");
        assertEquals(80, mapped.getDouble("sum"), 0);
        assertEquals(1, mapped.getDouble("count"), 0);
    }
}
