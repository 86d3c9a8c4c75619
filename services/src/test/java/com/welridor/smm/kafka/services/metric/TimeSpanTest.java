/*
 * Pins how TimeSpan.getGranularity maps a query duration to a sample interval. Thirty or 31 days
 * give six hours, seven days one hour, one or two days ten minutes, and six hours or less one
 * minute, down to a 100 ms span.
 */
package com.welridor.smm.kafka.services.metric;

import java.time.Duration;

import org.junit.Assert;
import org.junit.Test;

public class TimeSpanTest {

    @Test
    public void testIntervalToGranularity() {
        // Some boundary cases
        Assert.assertEquals(TimeSpan.getGranularity(Duration.ofDays(31)), Duration.ofHours(6));
        Assert.assertEquals(TimeSpan.getGranularity(Duration.ofDays(30)), Duration.ofHours(6));
        // Seven days falls in the one-hour band while 30 days already gives six hours, so the
        // switch to six hours lies between those lengths.
        Assert.assertEquals(TimeSpan.getGranularity(Duration.ofDays(7)), Duration.ofHours(1));
        Assert.assertEquals(TimeSpan.getGranularity(Duration.ofDays(2)), Duration.ofMinutes(10));
        Assert.assertEquals(TimeSpan.getGranularity(Duration.ofDays(1)), Duration.ofMinutes(10));
        Assert.assertEquals(TimeSpan.getGranularity(Duration.ofHours(6)), Duration.ofMinutes(1));
        Assert.assertEquals(TimeSpan.getGranularity(Duration.ofHours(1)), Duration.ofMinutes(1));
        Assert.assertEquals(TimeSpan.getGranularity(Duration.ofMinutes(30)), Duration.ofMinutes(1));
        Assert.assertEquals(TimeSpan.getGranularity(Duration.ofMinutes(5)), Duration.ofMinutes(1));
        // default case
        Assert.assertEquals(TimeSpan.getGranularity(Duration.ofMillis(100)), Duration.ofMinutes(1));
    }

}
