/*
 * Adds six volatile int flags to each instance, one setup and one teardown pair for each of three
 * levels: trial, iteration and invocation. Each flag has its own static AtomicIntegerFieldUpdater.
 * The updater gives compare-and-set and other atomic updates on that field of any instance, with
 * no separate AtomicInteger object per flag.
 */
package com.welridor.smm.kafka.benchmark.jmh_generated;

import java.util.concurrent.atomic.AtomicIntegerFieldUpdater;

public class MetricsBenchmark_jmhType_B2 extends MetricsBenchmark_jmhType_B1 {

    public volatile int setupTrialMutex;
    public volatile int tearTrialMutex;

    /**
     * newUpdater finds the field by name when the class initialises, so the string must match a
     * volatile int field declared here or it throws.
     */
    public static final AtomicIntegerFieldUpdater<MetricsBenchmark_jmhType_B2> setupTrialMutexUpdater =
        AtomicIntegerFieldUpdater.newUpdater(MetricsBenchmark_jmhType_B2.class, "setupTrialMutex");
    public static final AtomicIntegerFieldUpdater<MetricsBenchmark_jmhType_B2> tearTrialMutexUpdater =
        AtomicIntegerFieldUpdater.newUpdater(MetricsBenchmark_jmhType_B2.class, "tearTrialMutex");

    public volatile int setupIterationMutex;
    public volatile int tearIterationMutex;


    public static final AtomicIntegerFieldUpdater<MetricsBenchmark_jmhType_B2> setupIterationMutexUpdater =
        AtomicIntegerFieldUpdater.newUpdater(MetricsBenchmark_jmhType_B2.class, "setupIterationMutex");
    public static final AtomicIntegerFieldUpdater<MetricsBenchmark_jmhType_B2> tearIterationMutexUpdater =
        AtomicIntegerFieldUpdater.newUpdater(MetricsBenchmark_jmhType_B2.class, "tearIterationMutex");

    public volatile int setupInvocationMutex;
    public volatile int tearInvocationMutex;

    public static final AtomicIntegerFieldUpdater<MetricsBenchmark_jmhType_B2> setupInvocationMutexUpdater =
        AtomicIntegerFieldUpdater.newUpdater(MetricsBenchmark_jmhType_B2.class, "setupInvocationMutex");
    public static final AtomicIntegerFieldUpdater<MetricsBenchmark_jmhType_B2> tearInvocationMutexUpdater =
        AtomicIntegerFieldUpdater.newUpdater(MetricsBenchmark_jmhType_B2.class, "tearInvocationMutex");

}
