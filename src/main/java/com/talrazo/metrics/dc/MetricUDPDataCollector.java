package com.talrazo.metrics.dc;

import com.talrazo.metrics.dc.udp.UDPReceiver;

/**
 * 
 * Data collector fed by metrics pushed over UDP. Received packets go into
 * the push queue for further processing.
 *
 */
public class MetricUDPDataCollector extends DataCollector{

	/**
	 * 
	 * Receives one packet through the UDP receiver into the push queue.
	 * 
	 * @throws Exception to indicate any error.
	 */
	public MetricUDPDataCollector() throws Exception{
		UDPReceiver.getInstance().receive();
	}

}
