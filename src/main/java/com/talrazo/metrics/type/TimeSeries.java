/*
 * Timer metric that scales each value by its sample rate, as a counter does, and keeps min, max,
 * sum, count and mean. A new timer starts as a single sample. merge combines this sample with
 * another timer's totals when the key and tag string match, and the cast there requires that
 * metric to be a TimeSeries. toString prints all the statistics.
 */
package com.talrazo.metrics.type;

public class TimeSeries extends MetricTypes {

	private float rate;
	private float min;
	private float max;
	private float mean;
	private float count;
	private float sum;

	public TimeSeries(String key,float val,float rate,String tags) {
		super();
		this.key = key;
		this.value = val;
		this.rate = rate;
		this.type = "ms";
		this.metricType="TIMER";

		float multiplier = (1/rate);
		value = (value*multiplier);

		min = value;
		max = value;
		count = 1;
		sum = value;
		// With one sample, min, max, sum and mean all equal the scaled value.
		mean = sum/count;

		setTags(tags);
	}

	public TimeSeries(String key,String val,String tags) {
		this(key,Float.parseFloat(val),1,tags);
	}

	public TimeSeries(String key,String val,String rate,String tags) {
		this(key,Float.parseFloat(val),rate!=null?Float.parseFloat(rate):1,tags);
	}

	public boolean merge(MetricTypes metric) {
		boolean flag = false;

		if (metric!=null && key.equals(metric.key)) {

			if(tags.size() == metric.tags.size()) {
				if(tags.toString().equals(metric.tags.toString())) {
					TimeSeries timer = (TimeSeries) metric;

					// The stats come from this timer's own value plus the other's totals: this 5
					// with other min 2, sum 7 and count 2 gives min 2, sum 12, count 3 and mean 4.
					min = (value<timer.min)?value:timer.min;
					max = (value>timer.max)?value:timer.max;

					sum=value+timer.sum;
					count=timer.count+1;
					mean = sum/count;
					flag = true;
				}	
			}
		}
		return flag;
	}

	public String toString() {
		return (key+":"+value
				+"|min:"+min
				+"|max:"+max
				+"|mean:"+mean
				+"|sum:"+sum
				+"|count:"+count
				+"|"+"ms"+((!tags.isEmpty())?"|#"+tags.toString():""));
	}

	public float getMin() {
		return min;
	}

	public float getMax() {
		return max;
	}

	public float getMean() {
		return mean;
	}

	public float getCount() {
		return count;
	}

	public float getSum() {
		return sum;
	}


}
