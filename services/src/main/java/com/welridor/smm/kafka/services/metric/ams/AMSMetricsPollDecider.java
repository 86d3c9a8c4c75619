package com.welridor.smm.kafka.services.metric.ams;

import com.welridor.smm.kafka.services.metric.MetricsPollDecider;
import com.welridor.smm.kafka.services.metric.TimeSpan;

/**
 *     Ams poll decider - Controls the polling intervals of the metrics
 *
 *     This simplistic implementation does a blanket polling of all the metrics asked irrespective of the polling intervals
 *
 */
public class AMSMetricsPollDecider implements MetricsPollDecider {
    /**
     * Every request polls, whatever the time span or lastSuccessfulPollTimeMs.
     */
    @Override
    public boolean isReadyToPoll(TimeSpan requestedTimePeriod, long lastSuccessfulPollTimeMs) {
        return true;
    }

    @Override
    public TimeSpan.TimePeriod getCachedTimePeriod(TimeSpan requestedTimePeriod) {
        return requestedTimePeriod.timePeriod();
    }
}
