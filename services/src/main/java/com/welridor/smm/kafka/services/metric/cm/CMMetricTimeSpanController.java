package com.welridor.smm.kafka.services.metric.cm;

import com.welridor.smm.kafka.services.metric.MetricName;
import com.welridor.smm.kafka.services.metric.MetricTimeSpanController;
import com.welridor.smm.kafka.services.metric.TimeSpan;

import java.time.Duration;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.temporal.ChronoUnit;
import java.util.EnumMap;
import java.util.Map;

/**
 * Decides whether data for a time span may be fetched again, based on each period's data-point
 * granularity and a trigger minute inside each granularity window.
 */
public class CMMetricTimeSpanController implements MetricTimeSpanController {

    /**
     * Only the three aggregated periods read this map. Every value is non-zero, which the modulo
     * in canPollNow needs.
     */
    private static final Map<TimeSpan.TimePeriod, Duration> timePeriodToGranularity = new EnumMap<>(TimeSpan.TimePeriod.class);

    static {
        timePeriodToGranularity.put(TimeSpan.TimePeriod.LAST_THIRTY_DAYS, Duration.ofHours(6L));
        timePeriodToGranularity.put(TimeSpan.TimePeriod.LAST_ONE_WEEK, Duration.ofHours(1L));
        timePeriodToGranularity.put(TimeSpan.TimePeriod.LAST_TWO_DAYS, Duration.ofMinutes(10L));
        timePeriodToGranularity.put(TimeSpan.TimePeriod.LAST_ONE_DAY, Duration.ofMinutes(10L));
        timePeriodToGranularity.put(TimeSpan.TimePeriod.LAST_SIX_HOURS, Duration.ofMinutes(1L));
        timePeriodToGranularity.put(TimeSpan.TimePeriod.LAST_ONE_HOUR, Duration.ofMinutes(1L));
        timePeriodToGranularity.put(TimeSpan.TimePeriod.LAST_THIRTY_MINUTES, Duration.ofMinutes(1L));
    }


    final static Integer HOURLY_DATA_POINT_TRIGGER_MINUTE = 5;
    final static Integer SIX_HOURLY_DATA_POINT_TRIGGER_MINUTE = 5;

    final static Integer TEN_MINUTELY_DATA_POINT_TRIGGER_MINUTE = 2;

    @Override
    public boolean isReadyToPoll(TimeSpan timeSpan, long lastSuccessfulPollTimeMs, MetricName metricName) {
        TimeSpan.TimePeriod timePeriod = timeSpan.timePeriod();
        Duration granularity = timePeriodToGranularity.get(timePeriod);
        Instant instant = Instant.ofEpochMilli(timeSpan.endTimeMs());
        OffsetDateTime dateTime = OffsetDateTime.ofInstant(instant, ZoneOffset.UTC);

        // for aggregated periods a poll is allowed only once the minute offset inside the current
        // granularity window has reached the trigger minute (TEN_MINUTELY_DATA_POINT_TRIGGER_MINUTE,
        // HOURLY_DATA_POINT_TRIGGER_MINUTE, SIX_HOURLY_DATA_POINT_TRIGGER_MINUTE) and the last
        // successful poll happened before that point

        switch (timePeriod) {
            case LAST_TWO_DAYS:
                return canPollNow(dateTime.getMinute(),granularity.toMinutes(),instant,lastSuccessfulPollTimeMs,TEN_MINUTELY_DATA_POINT_TRIGGER_MINUTE);
            case LAST_ONE_WEEK:
                // The minute of the hour is always below 60, so the remainder is the minute itself
                // and polling opens at minute 5 of each hour.
                return canPollNow(dateTime.getMinute(),granularity.toMinutes(),instant,lastSuccessfulPollTimeMs,HOURLY_DATA_POINT_TRIGGER_MINUTE);
            case LAST_THIRTY_DAYS:
                // Counts minutes from 00:00 UTC, so the six-hour windows start at 00:00, 06:00,
                // 12:00 and 18:00. For 13:07 this is 787, and 787 % 360 = 67 >= 5, giving window
                // start 12:00 and trigger 12:05.
                int minutesAmount = dateTime.getHour()*60+dateTime.getMinute();//total amount od minutes from begining of the day
                return canPollNow(minutesAmount,granularity.toMinutes(),instant,lastSuccessfulPollTimeMs,SIX_HOURLY_DATA_POINT_TRIGGER_MINUTE);
            default:
                //check if metric is single point and return true in this case
                if (metricName.isSinglePointOfValue()) {
                    return true;
                } else {
                    // For non-single-point metrics, LAST_ONE_HOUR, LAST_THIRTY_MINUTES and
                    // LAST_ONE_DAY return false here. getCachedTimePeriod folds them into
                    // LAST_SIX_HOURS or LAST_TWO_DAYS.
                    switch (timePeriod) {
                        case LAST_SIX_HOURS:
                            return true;
                        default:
                            // for other ranges don't allow
                            return false;
                    }
                }

        }
    }

    /**
     * Map the given timespan to predefined period
     */
    @Override
    public TimeSpan.TimePeriod getCachedTimePeriod(TimeSpan timeSpan, MetricName metricName) {
        TimeSpan.TimePeriod period = timeSpan.timePeriod();
        if (metricName.isSinglePointOfValue()) {
            return period;
        }

        switch (period) {
            case LAST_TWO_DAYS:
            case LAST_ONE_DAY:
                return TimeSpan.TimePeriod.LAST_TWO_DAYS;

            case LAST_SIX_HOURS:
            case LAST_THIRTY_MINUTES:
            case LAST_ONE_HOUR:
                return TimeSpan.TimePeriod.LAST_SIX_HOURS;

            default:
                return period;
        }
    }


    /**
     * Checks if the current miutte is greater then tigger point and last successful poll was before datapoint
     * @param minutesAmount our minutes amount
     * @param granularityInMin how often data points will be generated
     * @param instant current timestamp
     * @param triggerMinute if last successful poll was on exactly this minute, then we won't poll
     */
    private boolean canPollNow(int minutesAmount, long granularityInMin, Instant instant, long lastSuccessfulPollTimeMs,int triggerMinute){
        // Zero or negative means no successful poll yet, so polling is allowed at any minute.
        if (lastSuccessfulPollTimeMs <= 0)
            return  true;

        long remainderMin = minutesAmount % granularityInMin;
        if(remainderMin >= triggerMinute) {
            // Start of the current window. With endTime 12:37:45 and a 10-minute granularity, the
            // remainder 7 gives 12:30:45, which truncates to 12:30:00. A poll is then due only if
            // the last one was before 12:32:00.
            Instant beginInstant = instant.minus(Duration.ofMinutes(remainderMin))
                    .truncatedTo(ChronoUnit.MINUTES);
            return lastSuccessfulPollTimeMs < beginInstant.plus(Duration.ofMinutes(triggerMinute)).toEpochMilli();
        }else // we can poll only after triggerMinute , current minute is before , so we cannot pull now
            return false;
    }

}
