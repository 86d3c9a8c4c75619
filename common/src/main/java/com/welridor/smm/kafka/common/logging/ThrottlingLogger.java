/*
 * Wraps an SLF4J Logger and drops repeats of the same message text within a time window. It
 * forwards the first occurrence, and once the window has passed it forwards the next one prefixed
 * with how many were skipped. Every logging overload passes its message or format string to
 * shouldLog, which finds or creates that text's ThrottleData in a bounded insertion-ordered map
 * and asks it whether to log. A null result makes the overload return without reaching the wrapped
 * logger, while level checks and getName pass straight through.
 */
package com.welridor.smm.kafka.common.logging;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.Iterables;

import java.time.Duration;
import java.time.Instant;
import java.util.LinkedHashMap;

import org.slf4j.Logger;
import org.slf4j.Marker;

/**
 * Wrapper around a logger to throttle the frequency of logging. Note that the message is used as a
 * key to identify the type of message, so it will generally not work with messages that have
 * parameters.
 */
public class ThrottlingLogger implements Logger {

    /**
     * Cap on distinct message keys kept; once reached, each new key evicts the oldest inserted
     * one, so a text that returns after eviction starts fresh and is logged at once without its
     * earlier skipped count.
     */
    static final int MAX_MESSAGES = 1000;
    private Logger wrapped;
    /**
     * Keyed by the exact message or format string, never by arguments, marker or throwable; the
     * default LinkedHashMap keeps insertion order and get does not reorder it, so the first key is
     * always the oldest added.
     */
    private final LinkedHashMap<String, ThrottleData> data;
    /**
     * Gap after a logged occurrence that must be strictly exceeded before the same text is logged
     * again.
     */
    private final Duration period;

    /**
     * Per-message state; its own lock guards both fields, so counting for different messages does
     * not contend on the logger-wide lock.
     */
    private static class ThrottleData  {

        private Instant lastLogged  = null;
        private int countSinceLastLogged = 0;

        /**
         * Returns -1 to suppress, otherwise the number of calls suppressed since the last logged
         * one. With a 10 second period, a call at 0s returns 0, calls at 3s and 7s return -1 and
         * raise the count to 2, and a call at 12s returns 2 and resets the count. A call at
         * exactly 10s would still be suppressed because isBefore is strict.
         */
        synchronized int shouldLog(Instant now, Duration period)  {
            if(lastLogged == null || lastLogged.plus(period).isBefore(now))  {
                int ret = countSinceLastLogged;
                lastLogged = now;
                countSinceLastLogged = 0;
                return ret;
            } else {
                countSinceLastLogged++;
                return -1;
            }
        }
    }

    /**
     * With a zero period a repeat is logged whenever the clock has moved past the previous logged
     * instant, and calls at the same instant are suppressed.
     */
    public ThrottlingLogger(Logger wrapped, Duration period) {
        this.wrapped = wrapped;
        this.period = period;
        this.data = new LinkedHashMap<>();
    }

    /**
     * Package-private clock hook so tests can subclass and supply fixed instants instead of the
     * system clock.
     */
    @VisibleForTesting
    Instant getCurrentTime()  {
        return Instant.now();
    }

    /**
     * Returns the text to forward, or null to suppress: the plain message when nothing was
     * skipped, otherwise the message prefixed with the skipped count.
     */
    String shouldLog(String message) {
        // The time is read before taking the lock, so waiting for the lock does not shift the
        // instant used for the period check.
        Instant now = getCurrentTime();
        ThrottleData td;
        // synchronize to make access to the map thread safe
        synchronized (this) {
            // Lookup, eviction and insertion share one lock because LinkedHashMap is not
            // thread-safe, and two threads must not create separate ThrottleData for the same new
            // message.
            td = data.get(message);
            if (td == null) {
                td = new ThrottleData();
                // Checked before put, so the map holds at most MAX_MESSAGES entries.
                if (data.size() >= MAX_MESSAGES) {
                    // if the size is already too big, remove the first entry
                    data.remove(Iterables.getFirst(data.keySet(), null));
                }
                data.put(message, td);
            }
        }

        // Called outside the map lock; ThrottleData synchronizes itself, so td stays usable even
        // if another thread evicts it from the map meanwhile.
        int count = td.shouldLog(now, period);
        if(count == -1) {
            return null;
        } else if(count == 0) {
            return message;
        } else {
            // Only the count is a format argument and the message goes in through %s, so percent
            // signs in the message are not interpreted. For format overloads the result becomes
            // the SLF4J pattern, and the prefix has no {} anchors, so arguments still fill the
            // original placeholders, as in "(3 skipped) user {} failed".
            return String.format("(%d skipped) %s", count, message);
        }
    }

    @Override
    public String getName() {
        return wrapped.getName();
    }

    /**
     * Level queries are not throttled and keep no state.
     */
    @Override
    public boolean isInfoEnabled() {
        return wrapped.isInfoEnabled();
    }

    @Override
    public boolean isInfoEnabled(Marker marker) {
        return wrapped.isInfoEnabled(marker);
    }

    /**
     * Throttling runs before the wrapped logger checks its level, so calls at a disabled level
     * still create map entries and raise skipped counts.
     */
    @Override
    public void info(String msg) {
        msg = shouldLog(msg);
        if (msg == null) {
            return;
        }
        wrapped.info(msg);
    }

    /**
     * The key is the format string alone, so calls with different arguments share one throttle:
     * after "loading {}" logs for one topic, the same pattern for other topics within the period
     * is dropped.
     */
    @Override
    public void info(String format, Object arg) {
        format = shouldLog(format);
        if (format == null) {
            return;
        }
        wrapped.info(format, arg);
    }

    @Override
    public void info(String format, Object arg1, Object arg2) {
        format = shouldLog(format);
        if (format == null) {
            return;
        }
        wrapped.info(format, arg1, arg2);
    }

    /**
     * Same key rule for the array form; the arguments never affect whether the call is suppressed.
     */
    @Override
    public void info(String format, Object[] argArray) {
        format = shouldLog(format);
        if (format == null) {
            return;
        }
        wrapped.info(format, argArray);

    }

    /**
     * A suppressed call also drops its throwable, and the skipped count does not say which
     * exceptions were lost.
     */
    @Override
    public void info(String msg, Throwable t) {
        msg = shouldLog(msg);
        if (msg == null) {
            return;
        }
        wrapped.info(msg, t);
    }

    /**
     * The marker is not part of the key, so the same text under different markers shares one
     * throttle.
     */
    @Override
    public void info(Marker marker, String msg) {
        msg = shouldLog(msg);
        if (msg == null) {
            return;
        }
        wrapped.info(marker, msg);
    }

    @Override
    public void info(Marker marker, String format, Object arg) {
        format = shouldLog(format);
        if (format == null) {
            return;
        }
        wrapped.info(marker, format, arg);
    }

    @Override
    public void info(Marker marker, String format, Object arg1, Object arg2) {
        format = shouldLog(format);
        if (format == null) {
            return;
        }
        wrapped.info(marker, format, arg1, arg2);
    }

    @Override
    public void info(Marker marker, String format, Object[] argArray) {
        format = shouldLog(format);
        if (format == null) {
            return;
        }
        wrapped.info(marker, format, argArray);
    }

    @Override
    public void info(Marker marker, String msg, Throwable t) {
        msg = shouldLog(msg);
        if (msg == null) {
            return;
        }
        wrapped.info(marker, msg, t);
    }

    @Override
    public boolean isTraceEnabled() {
        return wrapped.isTraceEnabled();
    }

    @Override
    public boolean isTraceEnabled(Marker marker) {
        return wrapped.isTraceEnabled(marker);
    }

    /**
     * Trace calls share the same map as every other level, so one text logged at info and at trace
     * is throttled as a single key.
     */
    @Override
    public void trace(String msg) {
        msg = shouldLog(msg);
        if (msg == null) {
            return;
        }
        wrapped.trace(msg);
    }

    @Override
    public void trace(String format, Object arg) {
        format = shouldLog(format);
        if (format == null) {
            return;
        }
        wrapped.trace(format, arg);
    }

    @Override
    public void trace(String format, Object arg1, Object arg2) {
        format = shouldLog(format);
        if (format == null) {
            return;
        }
        wrapped.trace(format, arg1, arg2);
    }

    @Override
    public void trace(String format, Object[] argArray) {
        format = shouldLog(format);
        if (format == null) {
            return;
        }
        wrapped.trace(format, argArray);
    }

    @Override
    public void trace(String msg, Throwable t) {
        msg = shouldLog(msg);
        if (msg == null) {
            return;
        }
        wrapped.trace(msg, t);
    }

    @Override
    public void trace(Marker marker, String msg) {
        msg = shouldLog(msg);
        if (msg == null) {
            return;
        }
        wrapped.trace(marker, msg);
    }

    @Override
    public void trace(Marker marker, String format, Object arg) {
        format = shouldLog(format);
        if (format == null) {
            return;
        }
        wrapped.trace(marker, format, arg);
    }

    @Override
    public void trace(Marker marker, String format, Object arg1, Object arg2) {
        format = shouldLog(format);
        if (format == null) {
            return;
        }
        wrapped.trace(marker, format, arg1, arg2);
    }

    @Override
    public void trace(Marker marker, String format, Object[] argArray) {
        format = shouldLog(format);
        if (format == null) {
            return;
        }
        wrapped.trace(marker, format, argArray);
    }

    @Override
    public void trace(Marker marker, String msg, Throwable t) {
        msg = shouldLog(msg);
        if (msg == null) {
            return;
        }
        wrapped.trace(marker, msg, t);
    }

    @Override
    public boolean isErrorEnabled() {
        return wrapped.isErrorEnabled();
    }

    @Override
    public boolean isErrorEnabled(Marker marker) {
        return wrapped.isErrorEnabled(marker);
    }

    /**
     * Errors are throttled like any other level; a repeated error text within the period is
     * dropped and only counted.
     */
    @Override
    public void error(String msg) {
        msg = shouldLog(msg);
        if (msg == null) {
            return;
        }
        wrapped.error(msg);
    }

    @Override
    public void error(String format, Object arg) {
        format = shouldLog(format);
        if (format == null) {
            return;
        }
        wrapped.error(format, arg);
    }

    @Override
    public void error(String format, Object arg1, Object arg2) {
        format = shouldLog(format);
        if (format == null) {
            return;
        }
        wrapped.error(format, arg1, arg2);
    }

    @Override
    public void error(String format, Object[] argArray) {
        format = shouldLog(format);
        if (format == null) {
            return;
        }
        wrapped.error(format, argArray);

    }

    /**
     * The throwable forwarded is the one from the call that was let through, not from any
     * suppressed call.
     */
    @Override
    public void error(String msg, Throwable t) {
        msg = shouldLog(msg);
        if (msg == null) {
            return;
        }
        wrapped.error(msg, t);
    }

    @Override
    public void error(Marker marker, String msg) {
        msg = shouldLog(msg);
        if (msg == null) {
            return;
        }
        wrapped.error(marker, msg);
    }

    @Override
    public void error(Marker marker, String format, Object arg) {
        format = shouldLog(format);
        if (format == null) {
            return;
        }
        wrapped.error(marker, format, arg);
    }

    @Override
    public void error(Marker marker, String format, Object arg1, Object arg2) {
        format = shouldLog(format);
        if (format == null) {
            return;
        }
        wrapped.error(marker, format, arg1, arg2);
    }

    @Override
    public void error(Marker marker, String format, Object[] argArray) {
        format = shouldLog(format);
        if (format == null) {
            return;
        }
        wrapped.error(marker, format, argArray);
    }

    @Override
    public void error(Marker marker, String msg, Throwable t) {
        msg = shouldLog(msg);
        if (msg == null) {
            return;
        }
        wrapped.error(marker, msg, t);
    }

    @Override
    public boolean isWarnEnabled() {
        return wrapped.isWarnEnabled();
    }

    @Override
    public boolean isWarnEnabled(Marker marker) {
        return wrapped.isWarnEnabled(marker);
    }

    /**
     * Warn overloads match the info ones: get the text from shouldLog, return on null, otherwise
     * forward the possibly prefixed text.
     */
    @Override
    public void warn(String msg) {
        msg = shouldLog(msg);
        if (msg == null) {
            return;
        }
        wrapped.warn(msg);
    }

    @Override
    public void warn(String format, Object arg) {
        format = shouldLog(format);
        if (format == null) {
            return;
        }
        wrapped.warn(format, arg);
    }

    @Override
    public void warn(String format, Object arg1, Object arg2) {
        format = shouldLog(format);
        if (format == null) {
            return;
        }
        wrapped.warn(format, arg1, arg2);
    }

    @Override
    public void warn(String format, Object[] argArray) {
        format = shouldLog(format);
        if (format == null) {
            return;
        }
        wrapped.warn(format, argArray);

    }

    @Override
    public void warn(String msg, Throwable t) {
        msg = shouldLog(msg);
        if (msg == null) {
            return;
        }
        wrapped.warn(msg, t);
    }

    @Override
    public void warn(Marker marker, String msg) {
        msg = shouldLog(msg);
        if (msg == null) {
            return;
        }
        wrapped.warn(marker, msg);
    }

    @Override
    public void warn(Marker marker, String format, Object arg) {
        format = shouldLog(format);
        if (format == null) {
            return;
        }
        wrapped.warn(marker, format, arg);
    }

    @Override
    public void warn(Marker marker, String format, Object arg1, Object arg2) {
        format = shouldLog(format);
        if (format == null) {
            return;
        }
        wrapped.warn(marker, format, arg1, arg2);
    }

    @Override
    public void warn(Marker marker, String format, Object[] argArray) {
        format = shouldLog(format);
        if (format == null) {
            return;
        }
        wrapped.warn(marker, format, argArray);
    }

    @Override
    public void warn(Marker marker, String msg, Throwable t) {
        msg = shouldLog(msg);
        if (msg == null) {
            return;
        }
        wrapped.warn(marker, msg, t);
    }

    @Override
    public boolean isDebugEnabled() {
        return wrapped.isDebugEnabled();
    }

    @Override
    public boolean isDebugEnabled(Marker marker) {
        return wrapped.isDebugEnabled(marker);
    }

    /**
     * Debug calls pay the map lookup and locking even when debug is disabled on the wrapped
     * logger, because shouldLog runs before any level check.
     */
    @Override
    public void debug(String msg) {
        msg = shouldLog(msg);
        if (msg == null) {
            return;
        }
        wrapped.debug(msg);
    }

    @Override
    public void debug(String format, Object arg) {
        format = shouldLog(format);
        if (format == null) {
            return;
        }
        wrapped.debug(format, arg);
    }

    @Override
    public void debug(String format, Object arg1, Object arg2) {
        format = shouldLog(format);
        if (format == null) {
            return;
        }
        wrapped.debug(format, arg1, arg2);
    }

    @Override
    public void debug(String format, Object[] argArray) {
        format = shouldLog(format);
        if (format == null) {
            return;
        }
        wrapped.debug(format, argArray);

    }

    @Override
    public void debug(String msg, Throwable t) {
        msg = shouldLog(msg);
        if (msg == null) {
            return;
        }
        wrapped.debug(msg, t);
    }

    @Override
    public void debug(Marker marker, String msg) {
        msg = shouldLog(msg);
        if (msg == null) {
            return;
        }
        wrapped.debug(marker, msg);
    }

    @Override
    public void debug(Marker marker, String format, Object arg) {
        format = shouldLog(format);
        if (format == null) {
            return;
        }
        wrapped.debug(marker, format, arg);
    }

    @Override
    public void debug(Marker marker, String format, Object arg1, Object arg2) {
        format = shouldLog(format);
        if (format == null) {
            return;
        }
        wrapped.debug(marker, format, arg1, arg2);
    }

    @Override
    public void debug(Marker marker, String format, Object[] argArray) {
        format = shouldLog(format);
        if (format == null) {
            return;
        }
        wrapped.debug(marker, format, argArray);
    }

    /**
     * The same three-step shape repeats in every overload, so changes to throttling belong in
     * shouldLog rather than in the overloads.
     */
    @Override
    public void debug(Marker marker, String msg, Throwable t) {
        msg = shouldLog(msg);
        if (msg == null) {
            return;
        }
        wrapped.debug(marker, msg, t);
    }
}
