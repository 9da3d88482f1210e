/*
 * Builds a counter metric whose value is scaled up by the inverse of its sample rate, and which
 * adds to its value when merged with a metric of the same key and tag string. The string and
 * shorter constructors parse inputs, default the rate to 1 and the tags to none, then delegate to
 * the float constructor.
 */
package com.talrazo.metrics.type;

public class Counter extends MetricTypes {

	private float rate;

	public Counter(String key,float val,float rate,String tags) {
		super();
		this.key = key;
		this.value = val;
		this.rate = rate;
		this.type = "c";
		this.metricType="COUNTER";

		// Undoes sampling: with rate 0.25 the multiplier is 4, so a value of 3 is stored as 12.
		float multiplier = (1/rate);
		value = (value*multiplier);

		setTags(tags);
	}

	public Counter(String key,String val,String rate,String tags) {
		// A null rate string defaults to 1, so nothing is scaled; unparsable numbers throw
		// NumberFormatException.
		this(key,Float.parseFloat(val),rate!=null?Float.parseFloat(rate):1,tags);
	}

	public Counter(String key,String val,float rate,String tags) {
		this(key,Float.parseFloat(val),rate,tags);
	}

	public Counter(String key,float val,float rate) {
		this(key,val,rate,null);
	}

	public Counter(String key,float val) {
		this(key,val,1);
	}

	public Counter(String key) {
		this(key,1,1);
	}

	public boolean merge(MetricTypes metric,float mergevalue) {//merge the metrics in same pool for same key
		boolean flag = false;
		if (metric!=null && key.equals(metric.key)) {
			// Tags match only when the sets have the same size and the same string form, which
			// follows the linked set's insertion order.
			if(tags.size() == metric.tags.size()) {
				if(tags.toString().equals(metric.tags.toString())) {
					
					value += mergevalue;
					flag = true;
				} 
			}
		}
		return flag;
	}

	
	
	public boolean merge(MetricTypes metric) {//merge the metrics in same pool for same key
		// With a null metric it passes 1, but the inner merge then returns false and changes
		// nothing.
		float value = (metric != null)?metric.value:1;
		return merge(metric, value);
	}
	
	public String toString() {
		return (key+":"+value+"|"+"c"+"|@"+rate+((!tags.isEmpty())?"|#"+tags.toString():""));
	}


}
