package com.talrazo.metrics.type;

public class Gauge extends MetricTypes{

	public Gauge(String key,float val,String tags) {
		super();
		this.key = key;
		this.value = val;
		this.type = "g";
		this.metricType="GAUGE";
		setTags(tags);
	}

	public Gauge(String key,String val,String tags){
		// A null val is stored as 0.
		this(key,(val!=null)?Float.parseFloat(val):0,tags);
	}

	public boolean merge(MetricTypes metric,float mergevalue) {//merge the metrics in same pool for same key
		boolean flag = false;
		if (metric!=null && key.equals(metric.key)) {
			if(tags.size() == metric.tags.size()) {
				if(tags.toString().equals(metric.tags.toString())) {
					value =mergevalue;	//overwrites
					flag = true;					
				}
			}
		}
		return flag;
	}

	
	
	public boolean merge(MetricTypes metric) {//merge the metrics in same pool for same key, keeping this latest value
		// Passes this gauge's own value, so a match leaves the value unchanged and just returns
		// true.
		return merge(metric, value);
	}
	
	public String toString() {
		// E.g. "temp:21.5|g|#[env:prod]". The tag part is left out when there are no tags.
		return (key+":"+value+"|"+"g"+((!tags.isEmpty())?"|#"+tags.toString():""));
	}
}
