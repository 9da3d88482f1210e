/*
 * Double-buffers metric lines in two deques: pushDataToDoDC adds to the write queue that
 * getQueue(false) selects, and each run flips index so that the queue just written becomes the
 * read queue, which is handed to a new DataCollector (UDP or in-memory according to
 * MetricsInitializer.isUdp) and then flushed. Before queuing, replaceByIds swaps the key and tag
 * text for numeric ids kept in keymap and tagmap. All of this is static state shared by calling
 * threads and the timer thread.
 */
package com.talrazo.metrics;

import com.talrazo.metrics.dc.DataCollector;
import com.talrazo.metrics.dc.MetricUDPDataCollector;
import com.talrazo.metrics.dc.MetricsInMemoryDataCollector;
import com.talrazo.metrics.dc.udp.UDPSender;

import java.util.Map;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

//A Timer Task that runs every fixed interval of time, swaps the write and read queues and hands the filled queue to the configured data collector.
public class MetricsPushTask extends TimerTask {

    public static ConcurrentLinkedDeque<String> queue0  = new ConcurrentLinkedDeque<>();
    public static ConcurrentLinkedDeque<String> queue1  = new ConcurrentLinkedDeque<>();
    public static ConcurrentHashMap<String,String> keymap = new ConcurrentHashMap<>();
    public static ConcurrentHashMap<String,String> tagmap = new ConcurrentHashMap<>();
    public static AtomicInteger keycounter = new AtomicInteger(0);
    public static AtomicInteger tagcounter = new AtomicInteger(0);

    public static int index = 0;

    public MetricsPushTask() {
    }

    @Override
    public void run() {

        if (MetricsInitializer.isMetricsEnabled()) {
            try {
                // With index 0 writers use queue1; the flip sets index 1, so queue1 is read and
                // new writes go to queue0.
                index = (index+1) % 2;
                DataCollector dc = (MetricsInitializer.isUdp()) ? new MetricUDPDataCollector() : new MetricsInMemoryDataCollector();
                dc.doDC(getQueue(true));
                dc.flush();
            }catch (Exception e) {
                MetricsInitializer.getLogger().log(Level.INFO,"Error while pushing to the queue and flushing ", e);
            }
        }
    }

    public static void pushDataToDoDC(String... stats) {
        pushDataToDoDC(MetricsInitializer.isUdpSender(), stats);
    }

    // udpSend: send the lines to the UDP receiver; else queue them here (lines received over UDP are never sent again)
    public static void pushDataToDoDC(boolean udpSend, String... stats) {
        if (MetricsInitializer.isMetricsEnabled()) {
            try {

                if (udpSend) {
                    UDPSender.getInstance().send(stats);
                } else {
                    for (String stat:stats){
                        getQueue().add(replaceByIds(stat));
                    }
                }
            }catch (Exception e) {
                MetricsInitializer.getLogger().log(Level.INFO,"Error while pushing to Queue ", e);
            }
        }
    }

    // Replace the metric key and tag string of a line key:val|type|#tags[|@rate] by short numeric ids
    public static String replaceByIds(String stat) {
        String key = stat.split(":")[0];
        // For api.hits:1|c|#hostname:web1|@0.500000 the key is api.hits and the tag text is
        // hostname:web1; if both are new and get ids 1 and 1, the line becomes 1:1|c|#1|@0.500000.
        // A line without # makes [1] throw, and the caller's catch logs it and drops the rest of
        // that batch.
        String tagkey = stat.split("#")[1].split("\\|")[0];
        // computeIfAbsent gives each new string the next counter value, starting at 1, and returns
        // the stored id for a repeat.
        String keyint = keymap.computeIfAbsent(key, k -> ""+keycounter.incrementAndGet());
        String tagint = tagmap.computeIfAbsent(tagkey, k -> ""+tagcounter.incrementAndGet());
        stat = stat.replaceFirst(Pattern.quote(key),keyint);
        stat = stat.replaceFirst(Pattern.quote(tagkey),tagint);
        return stat;
    }

    /**
     * Counter ids are distinct, so inverting keymap or tagmap maps each id back to its text
     * without a duplicate-key error from toMap.
     */
    public static <V, K> Map<V, K> invert(Map<K, V> map) {
        return map.entrySet().stream()
                .collect(Collectors.toMap(Map.Entry::getValue, Map.Entry::getKey));
    }

    public static ConcurrentLinkedDeque<String> getQueue() {
        return getQueue(false);
    }

    public static ConcurrentLinkedDeque<String> getQueue(boolean read) {
        if (read) {
            switch (index) {
                case 0:
                    return queue0;
                case 1:
                    return queue1;
                default:
                    // Reached only if index is outside 0 and 1; the fresh deque is shared with no
                    // other caller.
                    return new ConcurrentLinkedDeque<>();
            }
        }else{
            switch (index) {
                case 0:
                    return queue1;
                case 1:
                    return queue0;
                default:
                    return new ConcurrentLinkedDeque<>();
            }
        }
    }
}
