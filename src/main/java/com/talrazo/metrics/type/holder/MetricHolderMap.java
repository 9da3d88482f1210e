/*
 * Keeps metric maps keyed by string and prints each one as key:map followed by a comma and a
 * space.
 */
package com.talrazo.metrics.type.holder;

import com.talrazo.metrics.type.MetricTypes;

import java.util.HashMap;

public class MetricHolderMap {

	HashMap<String,HashMap<String,MetricTypes>> holderMap;

	public MetricHolderMap() {
		holderMap = new HashMap<String,HashMap<String,MetricTypes>>();
	}

	@Override
	public String toString() {
		String str = "";
		for(String key : holderMap.keySet()) {
			// The separator is also appended after the last entry.
			str += key+":"+holderMap.get(key)+", ";
		}
		return str;
	}
}
