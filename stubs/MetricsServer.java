// Stand-in for the metrics server (the `server` of metrics.properties, https://plus.talrazo.com by default),
// which cannot be had here. It takes the POST that DataCollector.post sends, a JSON array body with the
// apikey in the query, prints the apikey and each metric object received, and answers 200.
// Run: java -cp 'target/lib/*' stubs/MetricsServer.java [port]   (port 18080 when absent)

import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import org.json.JSONArray;
import org.json.JSONTokener;

public class MetricsServer {

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 18080;
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", exchange -> {
            System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath()
                    + " query: " + exchange.getRequestURI().getQuery());
            JSONArray metrics = new JSONArray(new JSONTokener(exchange.getRequestBody()));
            for (int i = 0; i < metrics.length(); i++) {
                System.out.println("  " + metrics.getJSONObject(i));
            }
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        System.out.println("Metrics server stand-in listening on http://localhost:" + port + "/");
    }
}
