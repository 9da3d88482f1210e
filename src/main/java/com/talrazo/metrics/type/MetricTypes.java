/*
 * Base for the metric kinds, holding a key, a value, a short wire type, a readable type name and
 * an insertion-ordered tag set that the subclasses compare by string form when merging. Tags come
 * from a comma-separated string, and each piece is parsed as key:value. The accessors expose the
 * tags as a JSON object or as the first tag's string.
 */
package com.talrazo.metrics.type;

import java.util.HashSet;
import java.util.LinkedHashSet;

import org.json.JSONException;
import org.json.JSONObject;

public class MetricTypes {	

	protected String key;
	protected float value;
	protected String type;
	protected String metricType;

	/**
	 * Distinct values seen; the set subclass makes its size the metric value.
	 */
	protected HashSet<Float> uniquelist = new HashSet<Float>();
	protected LinkedHashSet<MetricTags> tags = new LinkedHashSet<MetricTags>();

	public void setTagKey(String tag) {
		if(tag != null) {
			MetricTags newTag = new MetricTags(tag.trim());
			if (!tags.contains(newTag)) {
				tags.add(newTag);
			}
		}
	}

	public void setTags(String tag) {
		if(tag != null) {
			// For example "env:prod, host" yields the tag env:prod and the tag host with an empty
			// value.
			String[] splittags = tag.split(",");
			for(String str : splittags) {
				MetricTags newTag = new MetricTags(str.trim());
				if (!tags.contains(newTag)) {
					tags.add(newTag);
				}
			}
		}
	}

	public String getKey() {
		return key;
	}

	public float getValue() {
		return value;
	}


	public String getType() {
		return type;
	}

	public String getMetricsType() {
		return metricType;
	}

	public LinkedHashSet<MetricTags> getTags() {
		return tags;
	}

	public JSONObject getTagString() throws Exception {
		JSONObject obj = new JSONObject();
		for(MetricTags tag : tags) {
			obj.put(tag.tagKey,tag.tagValue);
		}	

		return obj;
	}

	

	public JSONObject getAllTags() {
		JSONObject tagsobj = new JSONObject();
		for(MetricTags tag : tags) {
			try {
				tagsobj.put(tag.tagKey, tag.tagValue);
			}catch(JSONException e) {
				// A failing tag is reported and skipped, so the other tags still make it into the
				// object.
				System.out.println("Exception in MetricTypes getAllTags");
			}
		}
		return tagsobj;
	}

	public String getTagAsString() throws Exception {
		if (tags.isEmpty()) {
			return "";
		}
		// Only the first tag in insertion order is returned; the rest are ignored.
		MetricTags tag = tags.iterator().next();
		return tag.toString();
	}

	public String toString() {
		return (key+":"+value+"|"+metricType+"#"+tags.toString());
	}
}
