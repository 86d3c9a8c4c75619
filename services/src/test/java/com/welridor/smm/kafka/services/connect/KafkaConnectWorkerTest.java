/*
 * Starts a one-broker embedded Kafka cluster and a Connect worker once for the whole class, and
 * shares one KafkaConnectService that talks to the worker over HTTP. The test drives a file sink
 * connector through its lifecycle: plugin listing, validation, creation, pause, resume, restarts,
 * a rejected rename and deletion. The worker applies changes asynchronously, so each step polls
 * until the single connector and its single task report the expected states.
 */
package com.welridor.smm.kafka.services.connect;

import com.welridor.smm.kafka.common.config.KafkaConnectConfig;
import com.welridor.smm.kafka.common.errors.KafkaConnectConfigValidationException;
import com.welridor.smm.kafka.services.connect.core.Connector;
import com.welridor.smm.kafka.services.connect.core.ConnectorOperation;
import com.welridor.smm.kafka.services.connect.core.ConnectorState;
import com.welridor.smm.kafka.services.connect.core.TaskOperation;
import com.welridor.smm.kafka.services.connect.core.TaskState;
import com.welridor.smm.kafka.services.connect.rest.ConnectorPluginDTO;
import com.welridor.smm.stubs.connect.ConnectWorkerLauncher;

import java.io.File;
import java.net.ServerSocket;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.kafka.streams.integration.utils.EmbeddedKafkaCluster;
import org.apache.kafka.test.TestUtils;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * KafkaConnectService and KafkaConnectClient against a real Kafka Connect worker (the one the README starts).
 */
class KafkaConnectWorkerTest {

  private static final String SINK = "org.apache.kafka.connect.file.FileStreamSinkConnector";

  private static EmbeddedKafkaCluster kafka;
  private static ConnectWorkerLauncher worker;
  private static KafkaConnectService service;

  @BeforeAll
  static void startWorker() throws Exception {
    kafka = new EmbeddedKafkaCluster(1);
    kafka.start();
    int port;
    // Binding port 0 finds a free port, and the socket is closed before the worker binds to it.
    try (ServerSocket socket = new ServerSocket(0)) {
      port = socket.getLocalPort();
    }
    worker = new ConnectWorkerLauncher(kafka.bootstrapServers(), port);
    worker.start();
    KafkaConnectConfig config = new KafkaConnectConfig();
    config.setProtocol("http");
    config.setHost("127.0.0.1");
    config.setPort(port);
    service = new KafkaConnectService(config, new KafkaConnectClient(config));
  }

  @AfterAll
  static void stopWorker() {
    // The worker stops before the cluster it depends on.
    worker.close();
    kafka.stop();
  }

  @Test
  void manageConnectorsOnWorker(@TempDir File dir) throws Exception {
    // The file sink plugin must be installed on the worker.
    assertTrue(service.getConnectorPlugins(null).stream().map(ConnectorPluginDTO::getConnectorPluginClass).anyMatch(SINK::equals));
    // A tasks.max of -1 should be the only key that validation reports.
    assertEquals(List.of("tasks.max"), List.copyOf(service.validateConnectorConfig(config("-1", dir), null).keySet()));

    // A tasks.max of 1 gives exactly one task, which waitForState requires.
    service.configureConnector("sink", config("1", dir), null);
    waitForState(ConnectorState.RUNNING, TaskState.RUNNING);
    assertTrue(service.getConnectorPermissions(null).getPermissions().get("sink").isEditable());

    service.connectorOperation("sink", ConnectorOperation.PAUSE, null);
    waitForState(ConnectorState.PAUSED, TaskState.PAUSED);
    service.connectorOperation("sink", ConnectorOperation.RESUME, null);
    waitForState(ConnectorState.RUNNING, TaskState.RUNNING);
    service.connectorOperation("sink", ConnectorOperation.RESTART, null);
    // A connector restart followed by a restart of task 0, after which both should be back in
    // RUNNING.
    service.taskOperation("sink", 0, TaskOperation.RESTART, null);
    waitForState(ConnectorState.RUNNING, TaskState.RUNNING);

    // The name in the body differs from the path name "sink", so the worker rejects it and the
    // service surfaces the rejection as a validation exception with status 400.
    Map<String, String> otherName = config("1", dir);
    otherName.put("name", "other");
    KafkaConnectConfigValidationException e = assertThrows(KafkaConnectConfigValidationException.class,
        () -> service.configureConnector("sink", otherName, null));
    assertEquals(400, e.getStatusCode());

    service.deleteConnector("sink", null);
    // Deletion is also asynchronous, so the test polls until no connector is listed.
    TestUtils.waitForCondition(() -> service.getConnectors(null).isEmpty(), "connector deleted");
  }

  private static Map<String, String> config(String tasksMax, File dir) {
    Map<String, String> config = new HashMap<>();
    config.put("name", "sink");
    config.put("connector.class", SINK);
    config.put("tasks.max", tasksMax);
    config.put("topics", "lines");
    // The sink writes into the per-test temporary directory.
    config.put("file", new File(dir, "lines.txt").getAbsolutePath());
    return config;
  }

  /**
   * Succeeds only when there is exactly one connector with exactly one task, both in the requested
   * states. Otherwise it keeps polling until the TestUtils timeout fails the test with the
   * message.
   */
  private static void waitForState(ConnectorState connectorState, TaskState taskState) throws InterruptedException {
    TestUtils.waitForCondition(() -> {
      List<Connector> connectors = service.getConnectors(null);
      return connectors.size() == 1 && connectors.get(0).getState() == connectorState
             && connectors.get(0).getTasks().size() == 1 && connectors.get(0).getTasks().get(0).getState() == taskState;
    }, "sink " + connectorState + " with its task " + taskState);
  }
}
