import com.talrazo.metrics.Metrics;
import com.talrazo.metrics.MetricsInitializer;

// Records one of each metric through Metrics and waits for the minute push of MetricsPushTask.
// Run: java -cp 'target/metrics.jar:target/lib/*' example/Example.java   (metrics.properties beside metrics.jar)
public class Example {

    public static void main(String[] args) throws Exception {
        MetricsInitializer.getInstance();
        Thread.sleep(1000); // the start-up push has run: what follows goes to the minute push
        Metrics.increment("example.requests");
        Metrics.increment("example.requests", 2);
        Metrics.increment("example.requests", "page:home");
        Metrics.decrement("example.stock", 3);
        Metrics.decrement("example.stock", "shop:north");
        Metrics.gauge("example.cpu", 0.5);
        Metrics.gauge("example.cpu", 0.9);
        Metrics.set("example.users", 1.0);
        Metrics.set("example.users", 2.0);
        Metrics.set("example.users", 1.0);
        long start = System.currentTimeMillis();
        Thread.sleep(120);
        Metrics.timer("example.work", start, System.currentTimeMillis());
        System.out.println("Recorded; waiting for the minute push...");
        Thread.sleep(65 * 1000L);
        System.exit(0);
    }
}
