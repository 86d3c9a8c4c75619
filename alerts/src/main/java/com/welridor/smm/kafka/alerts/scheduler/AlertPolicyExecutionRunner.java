/*
 * Runs one alert policy repeatedly on a shared scheduled executor, scheduling the next one-shot
 * run at the end of each run instead of using a fixed rate. A triggered result is composed and
 * handed to the alert processor and the next run waits the policy's execution delay; otherwise the
 * alert is cleared and the next run waits the execution interval. Each scheduled task captures an
 * AlertPolicyBundle, so updatePolicy can swap bundles while an old task is pending or running.
 * Mutable state is read and written under the runner's monitor.
 */
package com.welridor.smm.kafka.alerts.scheduler;

import com.welridor.smm.kafka.alerts.dto.AlertPolicy;
import com.welridor.smm.kafka.alerts.policy.PolicyExecutable;
import com.welridor.smm.kafka.alerts.policy.PolicyExecutionResult;
import com.welridor.smm.kafka.alerts.policy.PolicyExecutor;
import com.welridor.smm.kafka.alerts.processor.AlertProcessor;
import com.welridor.smm.kafka.alerts.publish.message.AlertMessageComposer;
import com.welridor.smm.kafka.notification.api.AlertNotificationContext;

import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.annotation.concurrent.GuardedBy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Represents the responsibility of executing a policy instance in periodic intervals.
 */
public final class AlertPolicyExecutionRunner {

  private static final Logger LOG = LoggerFactory.getLogger(AlertPolicyExecutionRunner.class);

  private final ScheduledExecutorService scheduledExecutorService;
  private final AlertProcessor alertProcessor;

  @GuardedBy("this")
  private AlertPolicyBundle alertPolicyBundle;
  @GuardedBy("this")
  private boolean isCancelled = false;
  /**
   * Wall-clock due time of the pending task; Long.MAX_VALUE compares later than any real time.
   */
  @GuardedBy("this")
  private long lastScheduledTime = Long.MAX_VALUE;
  @GuardedBy("this")
  private Future<?> lastScheduleFuture;

  AlertPolicyExecutionRunner(AlertPolicy alertPolicy,
      PolicyExecutable policyExecutable,
      PolicyExecutor policyExecutor,
      AlertMessageComposer alertMessageComposer,
      AlertProcessor alertProcessor,
      ScheduledExecutorService scheduledExecutorService) {

    this.scheduledExecutorService = scheduledExecutorService;
    this.alertProcessor = alertProcessor;
    this.alertPolicyBundle = new AlertPolicyBundle(alertPolicy, policyExecutable, policyExecutor, alertMessageComposer);
  }

  /**
   * Uses the bundle captured when the task was scheduled, which may be older than the current
   * field after an update.
   */
  private void executePolicy(AlertPolicyBundle alertPolicyBundle) {

    // Only the runner-wide flag is checked here, so a task holding a bundle retired by an update
    // still runs once if it fires.
    synchronized (this) {
      if (isCancelled) {
        LOG.info("Execution of alert policy : {} has been successfully cancelled pre-execution",
            alertPolicyBundle.alertPolicy.name());
        return;
      }
    }

    AlertPolicy alertPolicy = alertPolicyBundle.alertPolicy;
    boolean shouldDelay = false;
    try {
      LOG.debug("Executing alert for alert policy : {}", alertPolicy);
      PolicyExecutionResult policyExecutionResult = alertPolicyBundle.policyExecutor.executePolicy(alertPolicyBundle.policyExecutable);
      LOG.debug("Result of executing alert policy : {} is : {}", alertPolicy, policyExecutionResult);
      if (policyExecutionResult.shouldTriggerAlert()) {
        LOG.debug("Composing alert message body for alert policy : {}", alertPolicy);
        AlertNotificationContext alertNotificationContext = alertPolicyBundle.alertMessageComposer.compose(alertPolicy, policyExecutionResult);
        LOG.debug("Publishing for alert policy: {} the following message \n{}",
            alertPolicy, alertNotificationContext);
        alertProcessor.processAlert(alertNotificationContext);
        shouldDelay = true;
      } else {
        LOG.debug("No need to trigger alert policy: {}", alertPolicy);
        alertProcessor.clearAlert(alertPolicy.id());
      }
    } catch (Exception e) {
      LOG.error("Error while executing the alert policy: {}", alertPolicy, e);
    } finally {
      synchronized (this) {
        // if we are not cancelled
        if (!isCancelled && !alertPolicyBundle.cancelled) {
          // Example: with delay 300000 and interval 60000, a triggered run waits 300 s before the
          // next one, a quiet or failed run 60 s.
          long nextDelayInMillis = shouldDelay ? alertPolicy.executionDelayInMillis() : alertPolicy.executionIntervalInMillis();
          LOG.info("Alert policy: {}, Next run is scheduled with delay of [{}] secs",
              alertPolicy.name(), TimeUnit.MILLISECONDS.toSeconds(nextDelayInMillis));
          scheduleWithDelay(alertPolicyBundle, nextDelayInMillis);
        } else if (isCancelled) {
          LOG.info("Execution of alert policy : {} has been successfully cancelled", alertPolicy.name());
        } else {
          LOG.debug("Execution of alert policy instance : {} has been successfully cancelled due to update",
              alertPolicy.name());
        }
      }
    }
  }

  /**
   * The first run comes one full interval out, not immediately.
   */
  public synchronized void start() {

    AlertPolicy alertPolicy = alertPolicyBundle.alertPolicy;
    // start it from an interval
    scheduleWithDelay(alertPolicyBundle, alertPolicy.executionIntervalInMillis());
  }

  public synchronized void cancel() {

    isCancelled = true;
    if (lastScheduleFuture != null) {
      // Does not interrupt a run in progress; that run sees isCancelled in its finally block and
      // does not reschedule.
      lastScheduleFuture.cancel(false);
    }
  }

  public synchronized void updatePolicy(AlertPolicy alertPolicy, PolicyExecutable policyExecutable,
      PolicyExecutor policyExecutor, AlertMessageComposer alertMessageComposer) {

    alertPolicyBundle.cancelled = true;
    if (lastScheduleFuture != null) {
      // The old task is cancelled only if it would fire after the new first run. Example: pending
      // at now+100 s with a new 60 s interval is cancelled; pending at now+30 s fires once with
      // the retired bundle, then stops.
      long nextScheduleTime = System.currentTimeMillis() + alertPolicy.executionIntervalInMillis();
      if (lastScheduledTime > nextScheduleTime) {
        // we should cancel the last schedule
        lastScheduleFuture.cancel(false);
      }
    }
    this.alertPolicyBundle = new AlertPolicyBundle(alertPolicy, policyExecutable,
        policyExecutor, alertMessageComposer);
    // The monitor is reentrant, so start can run here and overwrite the recorded future and due
    // time for the new bundle.
    start();
  }

  /**
   * Callers must hold the monitor; the recorded time and future describe the most recently
   * scheduled task.
   */
  @GuardedBy("this")
  private void scheduleWithDelay(AlertPolicyBundle alertPolicyBundle, long delay) {
    lastScheduledTime = System.currentTimeMillis() + delay;
    lastScheduleFuture = scheduledExecutorService.schedule(() -> {
        executePolicy(alertPolicyBundle);
      }, delay, TimeUnit.MILLISECONDS);
  }

  /**
   * Holds one policy version with its executable, executor and composer; cancelled is written and
   * read under the enclosing runner's monitor.
   */
  private static final class AlertPolicyBundle {
    private final AlertPolicy alertPolicy;
    private final PolicyExecutable policyExecutable;
    private final PolicyExecutor policyExecutor;
    private final AlertMessageComposer alertMessageComposer;
    private boolean cancelled;

    private AlertPolicyBundle(AlertPolicy alertPolicy, PolicyExecutable policyExecutable,
        PolicyExecutor policyExecutor, AlertMessageComposer alertMessageComposer) {
      this.alertPolicy = alertPolicy;
      this.policyExecutable = policyExecutable;
      this.policyExecutor = policyExecutor;
      this.alertMessageComposer = alertMessageComposer;
      this.cancelled = false;
    }

    @Override public String toString() {
      return "AlertPolicyBundle{"
          + "alertPolicy=" + alertPolicy
          + ", policyExecutable=" + policyExecutable
          + ", policyExecutor=" + policyExecutor
          + ", alertMessageComposer=" + alertMessageComposer
          + ", cancelled=" + cancelled + '}';
    }
  }

  @Override public String toString() {
    return "AlertPolicyExecutionRunner{"
        + "alertPolicyBundle=" + alertPolicyBundle
        + ", alertProcessor=" + alertProcessor
        + ", isCancelled=" + isCancelled + '}';
  }
}
