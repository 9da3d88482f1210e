/*
 * Parses metric lines of the form key:value|type with optional rate and tags into typed metrics,
 * and keeps one merged metric per tags, type and key in the holder map. doDC(queue) drains lines
 * through getDataMap into the holder, and the map overload formats a single metric as such a line
 * and sends it down the same path. flush turns the holder into a JSON array through loadData and
 * POSTs it with post. The holder is a plain HashMap that doDC and flush both touch, and nothing in
 * this class clears it, so each flush sends every metric held so far.
 */
package com.talrazo.metrics.dc;

import com.talrazo.metrics.MetricsInitializer;
import com.talrazo.metrics.MetricsPushTask;
import com.talrazo.metrics.type.Counter;
import com.talrazo.metrics.type.Gauge;
import com.talrazo.metrics.type.MetricTypes;
import com.talrazo.metrics.type.Set;
import com.talrazo.metrics.type.TimeSeries;

import java.io.DataOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.logging.Level;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DataCollector {
	
	/**
	 * Aggregated metrics, keyed by tags, type and key.
	 */
	HashMap<String, MetricTypes> holder = new HashMap<>();


	/**
	 * Drains the queue and merges each parsed metric into the holder.
	 * 
	 * @param queue raw metric lines
	 */
	public void doDC(ConcurrentLinkedDeque<String> queue) {
		MetricsInitializer.getLogger().log(Level.INFO,"Metrics queue size: "+ queue.size());
		Long starttime = System.currentTimeMillis();
		// The try wraps the whole loop. A malformed line, such as one with no ':' or no '|', has
		// already been polled, so it is dropped, and the drain stops with the remaining lines left
		// in the queue.
		try {
			while (queue.peek() != null) {
				String obj = queue.poll();
				HashMap<String, String> map = this.getDataMap(obj);

				String key = map.get("key");
				String value = map.get("value");
				String type = map.get("type");
				String rate = map.get("rate");
				String tags = map.get("tags");
				// The map key joins tags, type and key: tags "env:prod", type "c" and key "hits"
				// give "env:prod_c_hits". Missing tags give "null_c_hits".
				String mapkey = tags + "_" + type + "_" + key;
				MetricTypes metric;
				// The type is never null here, because getDataMap throws before returning when
				// there is no second part. Types other than c, g, s and ms match no case and are
				// dropped.
				switch (type) {

				case "c":
					// Counter
					Counter counter = new Counter(key, value, rate, tags);
					// The new metric is given the earlier entry through merge and then replaces
					// it, so each map key holds a single accumulated object.
					metric = holder.get(mapkey);
					if (metric != null) {
						counter.merge(metric);
					}
					holder.put(mapkey, counter);
					break;

				case "g":
					// Gauge
					Gauge gauge = new Gauge(key, value, tags);
					metric = holder.get(mapkey);
					if (metric != null) {
						gauge.merge(metric);
					}
					holder.put(mapkey, gauge);
					break;

				case "s":
					// Set
					Set set = new Set(key, value, tags);
					metric = holder.get(mapkey);
					if (metric != null) {
						set.merge(metric);
					}
					holder.put(mapkey, set);
					break;

				case "ms":
					// TimeSeries
					TimeSeries timer = new TimeSeries(key, value, rate, tags);
					metric = holder.get(mapkey);
					if (metric != null) {
						timer.merge(metric);
					}
					holder.put(mapkey, timer);
					break;

				default:
				}

			}
		} catch (Exception e) {
			MetricsInitializer.getLogger().log(Level.INFO,"Error while doing data collection", e);
		}
		MetricsInitializer.getLogger().log(Level.INFO,"Total time taken to parse: "+(System.currentTimeMillis()-starttime));
	}

	/**
	 * Collects the one metric that the map describes (KEY, VALUE, TYPE, and RATE and TAGS when given,
	 * the default tags when not), named as received UDP lines are and merged as doDC(queue) merges.
	 * 
	 * @param map metric entries named by the MetricsInitializer constants
	 */
	public void doDC(ConcurrentHashMap<String, Object> map) {
		Object rate = map.get(MetricsInitializer.RATE);
		// Key "hits", value 1, type "c" and rate 0.5 with no tags give "hits:1|c|#" followed by
		// the default tags and then "|@0.5". The line then goes through
		// MetricsPushTask.replaceByIds, as received lines do.
		String line = map.get(MetricsInitializer.KEY) + ":" + map.get(MetricsInitializer.VALUE) + "|" + map.get(MetricsInitializer.TYPE)
				+ "|#" + map.getOrDefault(MetricsInitializer.TAGS, MetricsInitializer.getDefaultTags()) + (rate != null ? "|@" + rate : "");
		doDC(new ConcurrentLinkedDeque<>(Collections.singletonList(MetricsPushTask.replaceByIds(line))));
	}

	/**
	 * Pushes the collected metrics to the server.
	 * 
	 * @return always false
	 * @throws JSONException
	 */
	public boolean flush() throws JSONException {
		
		Long starttime = System.currentTimeMillis();
		JSONArray array = new JSONArray();
		loadData(array);
		try {
			if(array.length()>0) {
				this.post(array.toString());
				MetricsInitializer.getLogger().log(Level.INFO,"Data: "+array.length()+": "+array.toString());
				MetricsInitializer.getLogger().log(Level.INFO,"Total time taken to push: "+(System.currentTimeMillis()-starttime)+" ms");
			}else {
				MetricsInitializer.getLogger().log(Level.INFO,"No data to be pushed");
			}
		} catch (Exception e) {
			MetricsInitializer.getLogger().log(Level.INFO,"Exception while pushing the data: ", e);
		}
		// The result is false whether or not the push succeeded.
		return false;
	}


	/**
	 * Builds one JSON object per held metric and appends it to the array.
	 */
	private void loadData(JSONArray array) {
		try {
			MetricsInitializer.getLogger().log(Level.INFO,"keys: ", MetricsPushTask.keymap.size() + " Tags:" + MetricsPushTask.tagmap.size()
					+ " Holder: " + holder.size());
			if (!this.holder.isEmpty()) {
				// Each metric's getKey() and getTagAsString() are looked up in inverted copies of
				// the push task's key and tag maps to produce the JSON name and dimensions.
				Map<String, String> keymap = MetricsPushTask.invert(MetricsPushTask.keymap);
				Map<String, String> tagmap = MetricsPushTask.invert(MetricsPushTask.tagmap);

				// If any metric throws, the catch below ends the loop, and flush still posts the
				// objects already added.
				for (String keystr : holder.keySet()) {
					MetricTypes metric = holder.get(keystr);
					JSONObject obj = new JSONObject();
					obj.put("name", keymap.get(metric.getKey()));
					obj.put("val", metric.getValue());
					// A tag string of "env:prod,host" becomes {"env":"prod","host":""}. Only the
					// text between the first and second ':' is kept as a value.
					String[] dimensions = tagmap.get(metric.getTagAsString()).split(",");
					JSONObject dimensionValues = new JSONObject();
					for (int i = 0; i < dimensions.length; i++) {
						String[] tag = dimensions[i].split(":");
						dimensionValues.put(tag[0], tag.length > 1 ? tag[1] : "");
					}
					obj.put("dimensions", dimensionValues);
					obj.put("mtype", metric.getMetricsType());

					// Only timers carry min, max, mean, sum and count. Other types send val alone.
					switch (metric.getType()) {
					case "ms":
						obj.put("min", ((TimeSeries) metric).getMin());
						obj.put("max", ((TimeSeries) metric).getMax());
						obj.put("mean", ((TimeSeries) metric).getMean());
						obj.put("sum", ((TimeSeries) metric).getSum());
						obj.put("count", ((TimeSeries) metric).getCount());
						break;

					default:
					}
					
					
					array.put(obj);

				}

			}
		} catch (Exception e) {
			MetricsInitializer.getLogger().log(Level.INFO,"Exception while constructing json.", e);
		}
	}

	/**
	 * @param json
	 * @throws Exception
	 */
	private void post(String json) throws Exception {

		HashMap<String, String> params = new HashMap<>();
		params.put("apikey", MetricsInitializer.getApikey());
		String urlParameters = this.getRequestParamString(params);
		// The API key travels as a URL-encoded query parameter, and the JSON goes in the body.
		URL url = new URL(MetricsInitializer.getPlusserver() + "?" + urlParameters);
		HttpURLConnection con = (HttpURLConnection) url.openConnection();
		con.setRequestProperty("Content-Type", "application/json");
		con.setDoOutput(true);
		con.setRequestMethod("POST");
		byte[] data = json.getBytes(StandardCharsets.UTF_8);
		try (DataOutputStream writer = new DataOutputStream(con.getOutputStream())) {
			writer.write(data);
			writer.flush();
			writer.close();
		}
		// Reading the response code completes the request. Any status is only logged, so a
		// rejected push raises nothing.
		int responseCode = con.getResponseCode();
		MetricsInitializer.getLogger().log(Level.INFO,"Response code from server: "+responseCode);
	}

	/**
	 * @param params
	 * @return
	 * @throws UnsupportedEncodingException
	 */
	private String getRequestParamString(HashMap<String, String> params) throws UnsupportedEncodingException {

		// Encoded pairs are joined with '&' in HashMap order, so {apikey:"a b"} gives
		// "apikey=a+b".
		StringBuilder result = new StringBuilder();
		boolean first = true;
		for (Map.Entry<String, String> entry : params.entrySet()) {
			if (first) {
				first = false;
			} else {
				result.append("&");
			}
			result.append(URLEncoder.encode(entry.getKey(), "utf-8"));
			result.append("=");
			result.append(URLEncoder.encode(entry.getValue(), "utf-8"));
		}
		return result.toString();
	}

	/**
	 * Parses a line of the form key:value|type[|@rate][|#tags].
	 * 
	 * @param str
	 * @return
	 */
	private HashMap<String, String> getDataMap(String str) {
		HashMap<String, String> map = new HashMap<>();
		// The whole line is lowercased, so keys, tags and types that differ only in case merge
		// into the same entry.
		str=str.toLowerCase();
		String[] splitdata = str.split("\\|");
		int len = splitdata.length;
		// Only the text before the second ':' is kept as the value, so "k:1:2" yields value "1".
		String[] keyval = splitdata[0].split(":");
		String key = keyval[0];
		String value = keyval[1];
		String metricType = splitdata[1];
		String rate = null;
		String tags = null;

		// Rate and tags may come in either order. With a line of "hits:1|c|@0.1|#env:prod", rate
		// becomes "0.1" and tags become "env:prod". Lines with five or more parts set neither.
		if (len == 3) {
			if (splitdata[2].startsWith("@")) {
				rate = splitdata[2].replace("@", "");
			} else if (splitdata[2].startsWith("#")) {
				tags = splitdata[2].replace("#", "").trim();
			}
		} else if (len == 4) {
			if (splitdata[2].startsWith("@")) {
				rate = splitdata[2].replace("@", "");
			} else if (splitdata[2].startsWith("#")) {
				tags = splitdata[2].replace("#", "").trim();
			}
			if (splitdata[3].startsWith("@")) {
				rate = splitdata[3].replace("@", "");
			} else if (splitdata[3].startsWith("#")) {
				tags = splitdata[3].replace("#", "").trim();
			}
		}
		map.put("key", key);
		map.put("value", value);
		map.put("type", metricType);
		// Absent rate or tags are stored as null, which the metric constructors receive unchanged.
		map.put("rate", rate);
		map.put("tags", tags);
		return map;

	}

}
