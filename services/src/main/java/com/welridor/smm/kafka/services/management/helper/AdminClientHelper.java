package com.welridor.smm.kafka.services.management.helper;

import com.welridor.smm.kafka.common.config.KafkaAdminClientConfig;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.kafka.common.KafkaFuture;

/**
 * Waits for the results of AdminClient calls, up to the admin client's request timeout.
 */
@Singleton
public class AdminClientHelper {

    private final long timeoutMs;

    @Inject
    public AdminClientHelper(KafkaAdminClientConfig adminClientConfig) {
        // Read once at construction, so later config changes don't apply to this instance.
        this.timeoutMs = adminClientConfig.getRequestTimeoutMs();
    }

    /**
     * The result of the future; the cause of a failure is thrown as is when unchecked, else wrapped.
     */
    public <T> T resultFromFuture(KafkaFuture<T> future) {
        try {
            return future.get(timeoutMs, TimeUnit.MILLISECONDS);
        } catch (ExecutionException e) {
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException) {
                // Unchecked causes such as Kafka's ApiException subclasses reach the caller
                // unwrapped, so they can still be caught by type.
                throw (RuntimeException) cause;
            }
            throw new RuntimeException(cause);
        } catch (InterruptedException e) {
            // Restore the interrupt flag before converting to an unchecked exception.
            Thread.currentThread().interrupt();
            throw new RuntimeException(e);
        } catch (TimeoutException e) {
            throw new RuntimeException("No answer from Kafka within " + timeoutMs + " ms", e);
        }
    }
}
