/*
 * Not a stand-in: starts a real single-node Kafka 3.4.1 broker (kafka_2.13, KRaft mode) on localhost for a local run
 * of the web service. Arguments: [port (9092)] [controller port (9093)] [log dir (a new temp dir)].
 */
package com.welridor.smm.stubs.kafka;

import java.nio.file.Files;
import java.util.Properties;

import kafka.server.KafkaConfig;
import kafka.server.KafkaRaftServer;
import kafka.server.MetaProperties;
import kafka.tools.StorageTool;
import org.apache.kafka.common.Uuid;
import org.apache.kafka.common.utils.Time;
import org.apache.kafka.server.common.MetadataVersion;
import scala.Option;

public class KafkaBrokerLauncher {

    private final KafkaRaftServer server;

    public KafkaBrokerLauncher(int port, int controllerPort, String logDir) throws Exception {
        Properties p = new Properties();
        p.put("process.roles", "broker,controller");
        p.put("node.id", "1");
        p.put("controller.quorum.voters", "1@127.0.0.1:" + controllerPort);
        p.put("listeners", "PLAINTEXT://127.0.0.1:" + port + ",CONTROLLER://127.0.0.1:" + controllerPort);
        p.put("advertised.listeners", "PLAINTEXT://127.0.0.1:" + port);
        p.put("controller.listener.names", "CONTROLLER");
        p.put("inter.broker.listener.name", "PLAINTEXT");
        p.put("listener.security.protocol.map", "PLAINTEXT:PLAINTEXT,CONTROLLER:PLAINTEXT");
        p.put("log.dirs", logDir != null ? logDir : Files.createTempDirectory("kraft-").toString());
        p.put("offsets.topic.replication.factor", "1");
        p.put("offsets.topic.num.partitions", "1");
        p.put("transaction.state.log.replication.factor", "1");
        p.put("transaction.state.log.min.isr", "1");
        p.put("group.initial.rebalance.delay.ms", "0");
        KafkaConfig config = new KafkaConfig(p);
        // Unlike kafka-server-start, which fails on a log dir that has not been formatted, the
        // launcher formats the storage itself before startup. With the last argument true, an
        // already formatted dir is kept, so the random cluster id made here goes unused.
        MetaProperties meta = StorageTool.buildMetadataProperties(Uuid.randomUuid().toString(), config);
        StorageTool.formatCommand(System.out, StorageTool.configToLogDirectories(config), meta,
                MetadataVersion.latest(), true);
        server = new KafkaRaftServer(config, Time.SYSTEM, Option.empty());
    }

    public void start() {
        server.startup();
    }

    public void close() {
        server.shutdown();
        server.awaitShutdown();
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 9092;
        int controllerPort = args.length > 1 ? Integer.parseInt(args[1]) : 9093;
        KafkaBrokerLauncher launcher = new KafkaBrokerLauncher(port, controllerPort, args.length > 2 ? args[2] : null);
        Runtime.getRuntime().addShutdownHook(new Thread(launcher::close));
        launcher.start();
        System.out.println("KAFKA_READY PLAINTEXT://127.0.0.1:" + port);
        launcher.server.awaitShutdown();
    }
}
