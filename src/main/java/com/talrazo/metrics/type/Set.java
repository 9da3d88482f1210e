package com.talrazo.metrics.type;

public class Set extends MetricTypes{

	public Set(String key,float val,String tags) {
		super();
		this.key = key;
		this.value = val;
		// The single value is both the initial value and the first distinct entry.
		uniquelist.add(val);
		this.type = "s";
		this.metricType="SET";
		setTags(tags);
	}

	public Set(String key,String val,String tags) {
		this(key,(val!=null)?Float.parseFloat(val):0,tags);
	}

	public void addSet(Set set) {//merges two sets for same key
		if (key.equals(set.key)) {
			uniquelist.addAll(set.uniquelist);
			// Value becomes the distinct count, e.g. {3,5} plus {5,7} gives 3.0.
			value = uniquelist.size();

			// Unlike merge, tags need not match first; both tag sets are combined.
			tags.addAll(set.tags);
		}	
	}

	public boolean merge(MetricTypes metric,float mergevalue) {//merge the metrics in same pool for same key
		boolean flag = false;
		if (metric!=null && key.equals(metric.key)) {
			if(tags.size() == metric.tags.size()) {
				if(tags.toString().equals(metric.tags.toString())) {
					
					uniquelist.addAll(metric.uniquelist);
					value = uniquelist.size();
					flag = true;
				} 
			}
		}
		return flag;
	}

	
	public boolean merge(MetricTypes metric) {//merge the metrics in same pool for same key
		float value = (metric != null)?metric.value:1;
		// Set.merge ignores the passed value and always recounts uniquelist.
		return merge(metric, value);
	}
	
	public String toString() {
		return (key+":"+value+"|"+"s"+((!tags.isEmpty())?"|#"+tags.toString():""));
	}

}
