/*
 * Each case copies the compiled classes to a temporary folder. It writes a metrics.properties
 * there with the local server's port and the case's extra settings, then runs main() in a child
 * JVM whose class path puts that copy first. main() records five counter calls and a gauge, then
 * pushes once. The case then checks what the server received, or that nothing arrived and no log
 * file was written.
 */
package com.talrazo.metrics;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.FileWriter;
import java.net.DatagramSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import static com.talrazo.metrics.PushServer.only;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

// MetricsInitializer reads metrics.properties once, from the folder of its classes: each case runs main() below
// in a JVM of its own, on a copy of the classes with its own metrics.properties, pushing to a local server.
public class SeparateJvmTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    PushServer server;

    @Before
    public void startServer() throws Exception {
        server = new PushServer(0);
    }

    @After
    public void stopServer() {
        server.server.stop(0);
    }

    public static void main(String[] args) throws Exception {
        // Only enabled metrics wait for the start-up run, so a disabled child goes straight on.
        while (MetricsInitializer.isMetricsEnabled() && MetricsPushTask.index == 0) {
            Thread.sleep(10);
        }
        for (int i = 0; i < 5; i++) {
            Metrics.increment("api.calls");
        }
        Metrics.gauge("load", 2.5, "k:v");
        Thread.sleep(1000);
        new MetricsPushTask().run();
        // returns without System.exit: the metrics timer must not keep the JVM alive
    }

    void runWith(String properties) throws Exception {
        File classes = folder.newFolder("classes");
        // The code source location of MetricsInitializer is taken as a directory of classes, and
        // Files.walk copies that tree.
        Path source = new File(MetricsInitializer.class.getProtectionDomain().getCodeSource().getLocation().toURI()).toPath();
        try (java.util.stream.Stream<Path> files = Files.walk(source)) {
            for (Path file : (Iterable<Path>) files::iterator) {
                Path target = classes.toPath().resolve(source.relativize(file).toString());
                // Files.walk lists each directory before its contents, so parents exist before
                // their files are copied. The root maps onto classes, which already exists and is
                // skipped.
                if (!Files.exists(target)) {
                    Files.copy(file, target);
                }
            }
        }
        try (FileWriter writer = new FileWriter(new File(classes, "metrics.properties"))) {
            // The extra properties follow the base lines, so a key such as enable.metrics can
            // appear twice, with the case's value last.
            writer.write("enable.metrics=true\napikey=jvm\ntags=env:test\nmetrics.log.dir=" + folder.getRoot() + "\nserver=http://localhost:"
                    + server.server.getAddress().getPort() + "/metrics\n" + properties);
        }
        // The copied classes precede the current class path, so the child loads
        // MetricsInitializer, next to the new metrics.properties, from the copy.
        Process child = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", classes + File.pathSeparator + System.getProperty("java.class.path"), SeparateJvmTest.class.getName())
                .redirectErrorStream(true).redirectOutput(folder.newFile("child.out")).start();
        // The child must end within 30 seconds and exit with 0.
        assertTrue("child JVM ended", child.waitFor(30, TimeUnit.SECONDS));
        assertEquals(0, child.exitValue());
    }

    @Test
    public void udpSenderReachesReceiverAndItsPush() throws Exception {
        int port;
        // Binding port 0 and then closing the socket picks a free UDP port for the child's sender
        // and receiver.
        try (DatagramSocket free = new DatagramSocket(0)) {
            port = free.getLocalPort();
        }
        runWith("push.udp=true\npush.udp.host=127.0.0.1\npush.udp.port=" + port + "\npush.udp.sender=true\npush.udp.receiver=true\n");
        JSONArray pushed = server.take();
        assertEquals(5, only(pushed, "api.calls").getDouble("val"), 0);
        assertEquals(2.5, only(pushed, "load", "k:v").getDouble("val"), 0);
        // Exactly two entries must arrive: api.calls summed to 5, and load with k:v.
        assertEquals(2, pushed.length());
    }

    @Test
    public void disabledMetricsPushNothing() throws Exception {
        runWith("enable.metrics=false\n");
        // Checked once the child has exited: no post arrived, and the log dir, which is the
        // temporary root, holds no metrics-log- file.
        assertTrue(server.posts.isEmpty());
        assertEquals(0, folder.getRoot().list((dir, name) -> name.startsWith("metrics-log-")).length);
    }
}
