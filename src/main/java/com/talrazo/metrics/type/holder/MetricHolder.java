/*
 * Groups metrics in two levels: the outer map is keyed by a tag set's string form, and the inner
 * map by keys the callers choose. A lookup returns the stored inner map, which callers may change
 * in place. When nothing is stored it returns a fresh empty map that is not kept, so updateForTag
 * must be called to keep new entries.
 */
package com.talrazo.metrics.type.holder;

import com.talrazo.metrics.type.MetricTags;
import com.talrazo.metrics.type.MetricTypes;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Set;

public class MetricHolder {

	HashMap<String,HashMap<String,MetricTypes>> holder;

	public MetricHolder() {
		holder = new HashMap<String,HashMap<String,MetricTypes>>();
	}

	public boolean hasTags(LinkedHashSet<MetricTags> tags) {
		// holder is keyed by the tag set's string form
		return tags != null && holder.containsKey(tags.toString());
	}

	public HashMap<String,MetricTypes> getMetricMapForTag(String tag) {
		return holder.containsKey(tag)?holder.get(tag):new HashMap<String,MetricTypes>();
	}

	public HashMap<String,MetricTypes> getMetricMap(LinkedHashSet<MetricTags> tags) {
		// A null tags argument throws NullPointerException here, whereas hasTags returns false for
		// it.
		return holder.containsKey(tags.toString())?holder.get(tags.toString()):new HashMap<String,MetricTypes>();
	}

	public HashMap<String,MetricTypes> getMetricMapForTagKey(String tags) {
		return holder.containsKey(tags)?holder.get(tags):new HashMap<String,MetricTypes>();
	}
	
	public void updateForTag(LinkedHashSet<MetricTags> tags,HashMap<String,MetricTypes> metrics) {
		holder.put(tags.toString(),metrics);
	}
	
	public void updateForTag(String tags,HashMap<String,MetricTypes> metrics) {
		holder.put(tags,metrics);
	}

	public Set<String> keys(){
		return holder.keySet();
	}

	@Override
	public String toString() {
		String str = "";
		for(String key : holder.keySet()) {
			// Emits "tag:{...} " for each group in HashMap order, leaving a trailing space.
			str += key+":"+holder.get(key).toString()+" ";
		}
		return str;
	}

}
