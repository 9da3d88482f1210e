/*
 * Formats timer, counter, gauge and set readings as text lines of the form key:value|type|#tags
 * and passes them to MetricsPushTask.pushDataToDoDC. The many overloads only fill in defaults (end
 * 0, step 1 or -1, sample rate 1.0, no extra tags) and funnel into a few methods that build the
 * line. Tags come from getTags, which puts MetricsInitializer's default tags in front, so that
 * class's loaded settings shape every line. send applies sampling, appends the rate, logs any
 * failure and returns true in every case.
 */
package com.talrazo.metrics;

import java.util.logging.Level;

// Static Methods where the User calls the corresponding Method and Pushes the Data into corresponding Implementations.
public class Metrics {

    /**
     * Shared by every send call to make the sampling draw; nextDouble returns values in [0, 1).
     */
    private static final java.security.SecureRandom RANDOM = new java.security.SecureRandom();

    /**
     * Scope types
     */
    public enum Scope {
        HOST,
        USER,
        GLOBAL
    }

    /*
     * ************************************************************
     * TIMER
     * ************************************************************
     */
    public static boolean timer(String key, int start) {
        return timer(key, start, 0);
    }

    public static boolean timer(String key, long start) {
        return timer(key, start, 0);
    }

    public static boolean timer(String key, double start) {
        return timer(key, start, 0);
    }

    public static boolean timer(String key, int start, int end) {
        return timer(key, start, end, null);
    }

    public static boolean timer(String key, long start, long end) {
        return timer(key, start, end, null);
    }

    public static boolean timer(String key, double start, double end) {
        return timer(key, start, end, null, 1.0);
    }

    public static boolean timer(String key, int start, int end, String tags) {
        return timer(key, start, end, tags, 1.0);
    }

    public static boolean timer(String key, long start, long end, String tags) {
        return timer(key, start, end, tags, 1.0);
    }

    public static boolean timer(String key, double start, long end, String tags) {
        return timer(key, start, end, tags, 1.0);
    }

    /**
     * The duration is the absolute difference: start 100, end 250 gives 150, and start 250, end
     * 100 gives end - start = -150, not above 0, so start - end = 150 is sent as key:150|ms|#tags.
     */
    public static boolean timer(String key, int start, int end, String tags, double sampleRate) {
        return send(sampleRate, String.format(java.util.Locale.ENGLISH, "%s:%d|ms|#%s", key, (end - start > 0) ? end - start : start - end, getTags(tags)));
    }

    public static boolean timer(String key, long start, long end, String tags, double sampleRate) {
        return send(sampleRate, String.format(java.util.Locale.ENGLISH, "%s:%d|ms|#%s", key, (end - start > 0) ? end - start : start - end, getTags(tags)));
    }

    /**
     * The absolute difference is cast to long, which drops the fraction: start 1.0, end 13.9 sends
     * 12.
     */
    public static boolean timer(String key, double start, double end, String tags, double sampleRate) {
        return send(sampleRate, String.format(java.util.Locale.ENGLISH, "%s:%d|ms|#%s", key, (long) ((end - start > 0) ? end - start : start - end), getTags(tags)));
    }

    /*
     * ************************************************************
     * DECREMENT
     * ************************************************************
     */
    public static boolean decrement(String key) {
        // -1 goes straight to increment without the sign rule the other overloads apply.
        return increment(key, -1, 1.0, null);
    }

    public static boolean decrement(String key, String tags) {
        return increment(key, -1, 1.0, tags);
    }

    public static boolean decrement(String key, int by) {
        return decrement(key, by, 1.0, null);
    }

    public static boolean decrement(String key, int by, String tags) {
        return decrement(key, by, 1.0, tags);
    }

    /**
     * Forces the step to be non-positive before reusing increment: by 5 becomes -5, by -5 stays -5
     * and by 0 stays 0.
     */
    public static boolean decrement(String key, int by, double sampleRate) {
        by = (by < 0)?by:-by;
        return increment(key, by, sampleRate, null);
    }

    public static boolean decrement(String key, int by, double sampleRate, String tags) {
        by = (by < 0)?by:-by;
        return increment(key, by, sampleRate, tags);
    }

    /**
     * A call with exactly two strings binds to decrement(String key, String tags) instead, because
     * Java picks fixed-arity overloads before varargs ones.
     */
    public static boolean decrement(String... key) {
        return increment(-1, 1.0, null, key);
    }

    public static boolean decrement(String tags, String... key) {
        return increment(-1, 1.0, tags, key);
    }

    public static boolean decrement(int by, String... key) {
        by = (by < 0)?by:-by;
        return increment(by, 1.0, null, key);
    }

    public static boolean decrement(int by, String tags, String... key) {
        by = (by < 0)?by:-by;
        return increment(by, 1.0, tags, key);
    }

    public static boolean decrement(int by, String tags, double sampleRate, String... key) {
        by = (by < 0)?by:-by;
        return increment(by, sampleRate, tags, key);
    }

    public static boolean decrement(int by, double sampleRate, String tags, String... key) {
        by = (by < 0)?by:-by;
        return increment(by, sampleRate,tags, key);
    }

    /*
     * ************************************************************
     * INCREMENT (COUNT)
     * ************************************************************
     */
    public static boolean increment(String key) {
        return increment(key, 1, 1.0, null);
    }

    public static boolean increment(String key, String tags) {
        return increment(key, 1, 1.0, tags);
    }

    public static boolean increment(String key, int by) {
        return increment(key, by, 1.0, null);
    }

    public static boolean increment(String key, int by, String tags) {
        return increment(key, by, 1.0, tags);
    }

    /**
     * Uses only the default tags; %s prints the int as it is, so by -3 yields key:-3|c|#tags.
     */
    public static boolean increment(String key, int by, double sampleRate) {
        String stat = String.format(java.util.Locale.ENGLISH, "%s:%s|c|#%s", key, by, getTags());
        return send(sampleRate, stat);
    }

    public static boolean increment(String key, int by, double sampleRate, String tags) {
        String stat = String.format(java.util.Locale.ENGLISH, "%s:%s|c|#%s", key, by, getTags(tags));
        return send(sampleRate, stat);
    }

    /**
     * Builds one line per key with the same step and tags and sends them in one send call, so a
     * single sampling draw keeps or drops the whole batch.
     */
    public static boolean increment(int by, double sampleRate, String tags, String... keys) {
        String[] stats = new String[keys.length];
        for(int i = 0; i < keys.length; i++) {
            stats[i] = String.format(java.util.Locale.ENGLISH, "%s:%s|c|#%s", keys[i], by, getTags(tags));
        }
        return send(sampleRate, stats);
    }

    /*
     * ************************************************************
     * GAUGE
     * ************************************************************
     */
    public static boolean gauge(String key, double magnitude) {
        return gauge(key, magnitude, 1.0, null);
    }

    public static boolean gauge(String key, double magnitude, String tags) {
        return gauge(key, magnitude, 1.0, tags);
    }

    public static boolean gauge(String key, double magnitude, double sampleRate) {
        // %s renders the double through Double.toString, so magnitude 3 becomes 3.0 and 10000000
        // becomes 1.0E7.
        String stat = String.format(java.util.Locale.ENGLISH, "%s:%s|g|#%s", key, magnitude, getTags());
        return send(sampleRate, stat);
    }

    public static boolean gauge(String key, double magnitude, double sampleRate, String tags) {
        String stat = String.format(java.util.Locale.ENGLISH,"%s:%s|g|#%s", key, magnitude, getTags(tags));
        return send(sampleRate, stat);
    }

    /*
     * ************************************************************
     * SET
     * ************************************************************
     */
    public static boolean set(String key) {
        // Records magnitude 1.0 with only the default tags.
        return set(key, 1.0, 1.0);
    }

    public static boolean set(String key, String tags) {
        return set(key, 1.0, 1.0, tags);
    }

    public static boolean set(String key, double magnitude) {
        return set(key, magnitude, 1.0, null);
    }

    public static boolean set(String key, double magnitude, String tags) {
        return set(key, magnitude, 1.0, tags);
    }

    public static boolean set(String key, double magnitude, double sampleRate) {
        String stat = String.format(java.util.Locale.ENGLISH,"%s:%s|s|#%s", key, magnitude, getTags());
        return send(sampleRate, stat);
    }

    public static boolean set(String key, double magnitude, double sampleRate, String tags) {
        String stat = String.format(java.util.Locale.ENGLISH,"%s:%s|s|#%s", key, magnitude, getTags(tags));
        return send(sampleRate, stat);
    }

    /*
     * ************************************************************
     * PRIVATE METHODS
     * ************************************************************
     */
    private static String getTags() {
        return getTags(null);
    }

    private static String getTags(String tags) {
        // Custom tags are appended only when both they and the defaults are non-empty: defaults
        // hostname:web1 plus tags env:prod give hostname:web1,env:prod. With empty or null
        // defaults the custom tags are dropped, and a null result prints as #null through %s.
        if(tags != null && !tags.isEmpty() && MetricsInitializer.getDefaultTags() != null && !MetricsInitializer.getDefaultTags().isEmpty()) {
            return MetricsInitializer.getDefaultTags()+","+tags;
        }
        return MetricsInitializer.getDefaultTags();
    }

    private static boolean send(double sampleRate, String... stats) {
        try {
            if(sampleRate < 1.0) {
                // A draw at or below the rate keeps the batch, so rate 0.25 keeps about a quarter
                // of calls; a rate of 1.0 or more skips the draw.
                if(RANDOM.nextDouble() <= sampleRate) {
                    for(int i = 0; i < stats.length; i++) {
                        // Rewrites the array in place, adding the rate with six decimals: rate
                        // 0.25 appends |@0.250000.
                        stats[i] = String.format(java.util.Locale.ENGLISH, "%s|@%f", stats[i], sampleRate);
                    }
                    MetricsPushTask.pushDataToDoDC(stats);
                }
            } else {
                MetricsPushTask.pushDataToDoDC(stats);
            }
        }catch (Exception e) {
            // Failures from the queue or sender are logged at INFO and not passed to the caller.
            MetricsInitializer.getLogger().log(Level.INFO, "Error while pushing the metric to Queue", e);
        }
        // True even when the batch was sampled out or pushing failed, so the result carries no
        // success signal.
        return true;
    }

}
