/*
 * Holds one tag as a key and an optional value, parsing a "key:value" string and printing it back
 * with the colon dropped when the value is empty.
 */
package com.talrazo.metrics.type;

public class MetricTags {
	String tagKey;
	String tagValue;	
	
	public MetricTags() {
	}

	public MetricTags(String key,String value) {
		this.tagKey = key;
		this.tagValue = value;
	}

	public MetricTags(String keyvalue) {
		String[] splitdata = keyvalue.split(":");
		tagKey = splitdata[0].trim();
		tagValue = splitdata.length>1?splitdata[1].trim():"";
	}
	
	public String toString() {
		return tagKey+(tagValue!=null && !tagValue.isEmpty()? ":"+tagValue : "");
	}

}
