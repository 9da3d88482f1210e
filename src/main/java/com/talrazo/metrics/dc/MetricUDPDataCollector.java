package com.talrazo.metrics.dc;

/**
 * 
 * Data collector fed by metrics pushed over UDP. Received packets go into
 * the push queue for further processing.
 *
 */
public class MetricUDPDataCollector extends DataCollector{

	/**
	 * 
	 * The UDP receiver, started by MetricsInitializer, keeps receiving into the push queue
	 * on a thread of its own, so the push task never waits for a packet.
	 * 
	 * @throws Exception to indicate any error.
	 */
	public MetricUDPDataCollector() throws Exception{
	}

}
