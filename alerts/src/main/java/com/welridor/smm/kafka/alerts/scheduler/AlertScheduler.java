/*
 * Keeps one execution runner per alert policy id on a shared scheduled thread pool and routes
 * every alert through one processor, with the publisher and notification receiver task as
 * listeners. registerOrUpdate picks the executor and composer for the policy's version from the
 * registry, then starts a new runner or updates the existing one; unregister cancels and forgets
 * it. The id map is touched only inside synchronized methods. close stops the pool before the
 * processor.
 */
package com.welridor.smm.kafka.alerts.scheduler;

import com.welridor.smm.kafka.alerts.bundle.PolicyComponentBundleRegistry;
import com.welridor.smm.kafka.alerts.dto.AlertPolicy;
import com.welridor.smm.kafka.alerts.policy.PolicyExecutable;
import com.welridor.smm.kafka.alerts.policy.PolicyExecutor;
import com.welridor.smm.kafka.alerts.processor.AlertListener;
import com.welridor.smm.kafka.alerts.processor.AlertProcessor;
import com.welridor.smm.kafka.alerts.processor.DefaultAlertProcessor;
import com.welridor.smm.kafka.alerts.publish.AlertNotificationReceiverTask;
import com.welridor.smm.kafka.alerts.publish.AlertPublisher;
import com.welridor.smm.kafka.alerts.publish.message.AlertMessageComposer;
import com.welridor.smm.kafka.common.config.AlertConfig;

import java.util.HashMap;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class AlertScheduler {

  private static final Logger LOG = LoggerFactory.getLogger(AlertScheduler.class);

  /**
   * 180000 ms is three minutes, the longest close waits for running executions.
   */
  private static final Long DEFAULT_SCHEDULER_SHUTDOWN_TIMEOUT_MS = 180000L;

  private final ScheduledThreadPoolExecutor threadPool;
  private final HashMap<Long, AlertPolicyExecutionRunner> alertPolicyIdToAlertPolicyRunner = new HashMap<>();
  private final PolicyComponentBundleRegistry policyComponentBundleRegistry;
  private final AlertProcessor alertProcessor;

  @Inject public AlertScheduler(AlertConfig alertConfig,
      PolicyComponentBundleRegistry policyComponentBundleRegistry,
      AlertPublisher alertPublisher,
      AlertNotificationReceiverTask alertNotificationReceiverTask,
      DefaultAlertProcessor alertProcessor) {
    // All runners share these threads, so the configured count bounds how many policies execute at
    // the same moment.
    this.threadPool = new ScheduledThreadPoolExecutor(alertConfig.executorThreadCount());
    // remove cancelled tasks from the work queue right away
    this.threadPool.setRemoveOnCancelPolicy(true);
    // on close, wait for the running executions only, not for the next runs already scheduled
    this.threadPool.setExecuteExistingDelayedTasksAfterShutdownPolicy(false);
    this.policyComponentBundleRegistry = policyComponentBundleRegistry;
    this.alertProcessor = alertProcessor;
    // all alerts should be routed through the processor
    this.alertProcessor.addAlertListener(alertPublisher);
    this.alertProcessor.addAlertListener(alertNotificationReceiverTask);
  }

  public synchronized void registerOrUpdate(AlertPolicy alertPolicy, PolicyExecutable policyExecutable) {

    // The registry is consulted twice with the same version, once per component.
    PolicyExecutor policyExecutor = policyComponentBundleRegistry.policyComponentBundle(alertPolicy.version()).policyExecutor();
    AlertMessageComposer alertMessageComposer = policyComponentBundleRegistry.policyComponentBundle(alertPolicy.version()).alertMessageComposer();

    // A known id keeps its runner and its cancel flag; only the bundle and schedule are replaced.
    if (!alertPolicyIdToAlertPolicyRunner.containsKey(alertPolicy.id())) {
      AlertPolicyExecutionRunner alertPolicyExecutionRunner = new AlertPolicyExecutionRunner(alertPolicy,
          policyExecutable, policyExecutor, alertMessageComposer, alertProcessor, threadPool);
      alertPolicyIdToAlertPolicyRunner.put(alertPolicy.id(), alertPolicyExecutionRunner);
      alertPolicyExecutionRunner.start();
      LOG.debug("Successfully registered alert policy with id : {}", alertPolicy.id());
    } else {
      alertPolicyIdToAlertPolicyRunner.get(alertPolicy.id()).updatePolicy(alertPolicy, policyExecutable,
          policyExecutor, alertMessageComposer);
      LOG.debug("Successfully updated alert policy with id : {}", alertPolicy.id());
    }
  }

  public synchronized void unregister(Long alertPolicyId) {

    if (alertPolicyIdToAlertPolicyRunner.containsKey(alertPolicyId)) {
      AlertPolicyExecutionRunner alertPolicyExecutionRunner = alertPolicyIdToAlertPolicyRunner.get(alertPolicyId);
      // Cancelled before removal so no further runs are scheduled; a run in progress finishes but
      // does not reschedule.
      alertPolicyExecutionRunner.cancel();
      alertPolicyIdToAlertPolicyRunner.remove(alertPolicyId);
      LOG.debug("Successfully unregistered alert policy with id : {}", alertPolicyId);
    } else {
      LOG.debug("Alert policy id : {} has not been registered to unregister", alertPolicyId);
    }
  }

  /**
   * Not synchronized; it only forwards to the processor.
   */
  public void addAlertListener(AlertListener alertListener) {
    this.alertProcessor.addAlertListener(alertListener);
  }

  public void close() throws Exception {
    try {
      threadPool.shutdown();
      // Executions still running after the timeout are interrupted by shutdownNow.
      if (!threadPool.awaitTermination(DEFAULT_SCHEDULER_SHUTDOWN_TIMEOUT_MS, TimeUnit.MILLISECONDS)) {
        threadPool.shutdownNow();
      }
    } finally {
      // The processor is closed even if waiting is interrupted or shutdown throws.
      alertProcessor.close();
    }
  }

}
