/*
 * Reads settings from a metrics.properties file next to the jar or class directory into static
 * fields, then builds the default tag string and, when metrics are enabled, starts the periodic
 * push and an optional UDP receiver. The static block calls getInstance when the class is first
 * used, so the first getter call from Metrics or MetricsPushTask runs load before returning. load
 * reads the file, may attach a log file handler to LOGGER, fills each setting with a default when
 * its key is missing, resolves the host name and then schedules MetricsPushTask every MINUTE on a
 * daemon Timer. Errors are logged, and fields not yet reached keep their earlier values.
 */
package com.talrazo.metrics;

import com.talrazo.metrics.dc.udp.UDPReceiver;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Timer;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

public class MetricsInitializer {

    private static String apikey;
    private static String plusserver;
    private static String defaultTags;
    private static String host;
    private static final String FILENAME = "metrics.properties";
    private static String monitor;
    private static String monitortype;
    private static boolean udp = false;
    private static boolean metricsEnabled = false;
    /**
     * Assigned only when push.udp is true; otherwise they keep their initial values or whatever an
     * earlier load set.
     */
    private static String udpHost = null;
    private static Integer udpPort = null;
    private static boolean udpSender = false;
    private static boolean udpReceiver = false;
    public static final String KEY = "key";
    public static final String VALUE = "value";
    public static final String RATE = "rate";
    public static final String TYPE = "type";
    public static final String TAGS = "tags";

    public static final String NAME = "name";
    public static final String VAL = "val";
    public static final String DIMENSIONS = "dimensions";
    public static final String MTYPE = "mtype";

    public static final String PUSHKEY = "k";
    public static final String PUSHVAL = "v";
    public static final String PUSHTAG = "dimensions";

    public static final String ENCODING_DATA_FORMAT = "utf-8";

    /**
     * Type codes matching the |c|, |g|, |s| and |ms| markers that Metrics writes into each line.
     */
    public static final String COUNTER = "c";
    public static final String GAUGE = "g";
    public static final String SET = "s";
    public static final String TIMER = "ms";

    public static final String METRIC_COUNTER = "COUNTER";
    public static final String METRIC_GAUGE = "GAUGE";
    public static final String METRIC_SET = "SET";
    public static final String METRIC_TIMER = "TIMER";

    /**
     * One minute in milliseconds, 60000, used as the push interval.
     */
    public static final long MINUTE = (60 * 1000l);

    public static final Logger LOGGER = Logger.getLogger(MetricsInitializer.class.getName());

    private static final String DEFAULT_LOG_DATE_FORMAT = "dd-MM-yy-HH:mm:ss";
    private static final String DEFAULT_LOG_FILE_NAME = "metrics-log-";
    private String logFilename = null;

    //bootstrap class
    private static MetricsInitializer init = null;
    /**
     * Holds the running push timer so that a later load can cancel it before scheduling a new one.
     */
    private static Timer timer = null;

    static {
        // Runs after all the static field initializers above it, so the values load assigns are
        // not overwritten; moving this block above an initializer such as udp = false would reset
        // that field after loading.
        getInstance();
    }

    public static MetricsInitializer getInstance(){
        //initialize metrics here
        if(init == null){
            init = new MetricsInitializer();
        }
        return init;
    }

    /**
     * Public, so each new instance reloads the file and replaces the shared static settings and
     * the timer.
     */
    public MetricsInitializer() {
        load();
    }

    public void load() {
        Properties props = new Properties();
        FileHandler fh = null;
        try {
            try {
                // The code source location is the jar or class directory this class came from;
                // removing metrics.jar turns /opt/app/lib/metrics.jar into /opt/app/lib/, where
                // the properties file is looked up.
                String jarPath = MetricsInitializer.class.getProtectionDomain().getCodeSource().getLocation().toURI().getPath();
                jarPath = jarPath.replace("metrics.jar", "");
                File filePath = new File(jarPath + File.separator + FILENAME);
                InputStream in = new FileInputStream(filePath);
                props.load(in);

                // A missing key parses "false"; parseBoolean treats only "true", in any letter
                // case, as true.
                metricsEnabled = Boolean.parseBoolean(props.containsKey("enable.metrics") ? props.getProperty("enable.metrics") : "false");

                if (metricsEnabled) {
                    String path = props.containsKey("metrics.log.dir")?(String) props.get("metrics.log.dir"):jarPath;
                    logFilename = props.containsKey("metrics.log.file")?(String) props.get("metrics.log.file"): DEFAULT_LOG_FILE_NAME;
                    String dateFormat = props.containsKey("metrics.log.date")?(String) props.get("metrics.log.date"): DEFAULT_LOG_DATE_FORMAT;
                    SimpleDateFormat format;
                    try{
                        // An invalid pattern makes SimpleDateFormat throw, and the default pattern
                        // is used instead.
                        format = new SimpleDateFormat(dateFormat);
                    }catch(Exception e){
                        format = new SimpleDateFormat(DEFAULT_LOG_DATE_FORMAT);
                    }
                    try {
                        File pathFile = new File(path);
                        if(!pathFile.exists()){
                            pathFile.mkdirs();
                        }
                        // The name is directory, separator, prefix, current time in the chosen
                        // pattern and .log, so each start writes a new file; a failure here only
                        // loses file logging.
                        fh = new FileHandler(path + File.separator + logFilename + format.format(Calendar.getInstance().getTime()) + ".log");
                        SimpleFormatter formatter = new SimpleFormatter();
                        fh.setFormatter(formatter);
                        fh.setLevel(Level.INFO);
                        getLogger().addHandler(fh);
                    } catch (Exception e) {
                        getLogger().log(Level.SEVERE,e.getMessage());
                    }
                }
            } catch (Exception e) {
                // A missing or unreadable file ends up here, and load continues with empty
                // Properties, so every later setting takes its default.
                getLogger().log(Level.SEVERE,e.getMessage());
            }

            apikey = props.containsKey("apikey") ? props.getProperty("apikey") : null;

            plusserver = props.containsKey("server") ? props.getProperty("server") : "https://plus.talrazo.com";

            String tags = props.containsKey("tags") ? props.getProperty("tags") : null;

            monitor = props.containsKey("monitorname") ? props.getProperty("monitorname") : "METRICS";

            monitortype = props.containsKey("monitortype") ? props.getProperty("monitortype") : "METRICS";

            udp = Boolean.parseBoolean(props.containsKey("push.udp") ? props.getProperty("push.udp") : "false");

            if (udp) {
                udpHost = props.containsKey("push.udp.host") ? props.getProperty("push.udp.host") : null;
                // A non-numeric port throws NumberFormatException, which jumps to the outer catch
                // and skips the host lookup, the default tags and scheduling.
                udpPort = props.containsKey("push.udp.port") ? Integer.parseInt(props.getProperty("push.udp.port")) : 8125;
                udpSender = props.containsKey("push.udp.sender") ? Boolean.parseBoolean(props.getProperty("push.udp.sender")) : false;
                udpReceiver = props.containsKey("push.udp.receiver") ? Boolean.parseBoolean(props.getProperty("push.udp.receiver")) : false;
            }

            // getLocalHost can throw as well, with the same effect: defaultTags stays unset and
            // nothing is scheduled.
            host = InetAddress.getLocalHost().getHostName();

            // Fall back to a non-loopback IPv4 address when the host name is just "localhost"
            if (host != null && !host.isEmpty() && host.equalsIgnoreCase("localhost")) {
                for (Enumeration<NetworkInterface> ifaces = NetworkInterface.getNetworkInterfaces(); ifaces.hasMoreElements(); ) {

                    NetworkInterface iface = ifaces.nextElement();
                    for (Enumeration<InetAddress> addresses = iface.getInetAddresses(); addresses.hasMoreElements(); ) {

                        InetAddress inetAddr = addresses.nextElement();
                        // Only a non-link-local, non-loopback IPv4 address is taken; break leaves
                        // only the inner address loop, so a later interface with such an address
                        // replaces host again.
                        if (!inetAddr.isLinkLocalAddress() && !inetAddr.isLoopbackAddress() && inetAddr instanceof Inet4Address) {
                            host = inetAddr.getHostAddress();
                            break;
                        }
                    }
                }
            }
            // Host web1 and tags env:prod give hostname:web1,env:prod; with no host the same tags
            // give ,env:prod, and with neither the result is empty.
            defaultTags = (host != null && !host.isEmpty()) ? "hostname:" + host : "";
            defaultTags = (tags != null && !tags.isEmpty()) ? defaultTags + "," + tags : defaultTags;

            if (metricsEnabled) {
                try {
                    if (timer != null) {
                        // Cancelling the previous timer keeps a repeated load from running two
                        // push tasks.
                        timer.cancel();
                    }
                    timer = new Timer(true);
                    getLogger().log(Level.INFO,"Initializing metrics MetricsPushTask..");
                    getLogger().log(Level.INFO,"Server : " + plusserver + ",tags: " + defaultTags + ": , metrics.log.file: " + logFilename);
                    // The first run happens at once (delay 0), then every 60000 ms on the timer's
                    // daemon thread, which does not keep the JVM alive.
                    timer.schedule(new MetricsPushTask(), 0, MINUTE);
                    if (udpReceiver) {
                        UDPReceiver receiver = UDPReceiver.getInstance();
                        // receiveAlways runs on its own daemon thread; if it throws, the error is
                        // logged and the thread ends without a restart.
                        Thread thread = new Thread(() -> {
                            try {
                                receiver.receiveAlways();
                            } catch (Exception e) {
                                getLogger().log(Level.SEVERE, "UDP receiver stopped", e);
                            }
                        }, "metrics-udp-receiver");
                        thread.setDaemon(true);
                        thread.start();
                    }
                } catch (Exception e) {
                    getLogger().log(Level.INFO,"Exception initializing metrics", e);
                }
            }

        } catch (Exception e) {
            getLogger().log(Level.INFO,"Exception while loading metric constants ", e);
        }
    }

    public static String getDefaultTags() {
        // Null until load reaches the tag step, in which case Metrics prints #null.
        return defaultTags;
    }

    public static String getApikey() {
        return apikey;
    }

    public static String getPlusserver() {
        return plusserver;
    }

    public static String getMonitor() {
        return monitor;
    }

    public static boolean isUdp() {
        return udp;
    }

    public static String getUdpHost() {
        return udpHost;
    }

    public static Integer getUdpPort() {
        return udpPort;
    }

    public static boolean isMetricsEnabled() {
        return metricsEnabled;
    }

    public static String getMonitortype() {
        return monitortype;
    }

    public static boolean isUdpSender() {
        return udpSender;
    }

    public static boolean isUdpReceiver() {
        return udpReceiver;
    }

    public static Logger getLogger(){
        return LOGGER;
    }

}
