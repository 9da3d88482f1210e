package com.talrazo.metrics.dc;

/**
 * In memory data collection holds the data in
 * In memory collection.
 *
 */
public class MetricsInMemoryDataCollector extends DataCollector{

}
