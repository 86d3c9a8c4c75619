/*
 * Empty concrete class; every field and method comes from MetricsBenchmark_jmhType_B3.
 */
package com.welridor.smm.kafka.benchmark.jmh_generated;

public class MetricsBenchmark_jmhType extends MetricsBenchmark_jmhType_B3 {

}
