/*
 * Not a stand-in: starts a real Kafka Connect 3.4.1 worker (connect-runtime, standalone mode, as ConnectStandalone
 * does) for a local run of the web service. Its plugins: connect-file's FileStream connectors and the Stateless NiFi
 * stand-ins of stubs (org.apache.nifi.kafka.connect); it also loads ConnectorPermissionsExtension for
 * /connector-permissions.
 * Arguments: [bootstrap servers (127.0.0.1:9092)] [REST port (8083)].
 */
package com.welridor.smm.stubs.connect;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.kafka.common.utils.Time;
import org.apache.kafka.connect.connector.policy.ConnectorClientConfigOverridePolicy;
import org.apache.kafka.connect.file.FileStreamSinkConnector;
import org.apache.kafka.connect.json.JsonConverter;
import org.apache.kafka.connect.runtime.Connect;
import org.apache.kafka.connect.runtime.Worker;
import org.apache.kafka.connect.runtime.WorkerConfig;
import org.apache.kafka.connect.runtime.isolation.Plugins;
import org.apache.kafka.connect.runtime.rest.RestServer;
import org.apache.kafka.connect.runtime.standalone.StandaloneConfig;
import org.apache.kafka.connect.runtime.standalone.StandaloneHerder;
import org.apache.kafka.connect.storage.FileOffsetBackingStore;
import org.apache.nifi.kafka.connect.StatelessNiFiSinkConnector;
import org.apache.nifi.kafka.connect.StatelessNiFiSinkTask;
import org.apache.nifi.kafka.connect.StatelessNiFiSourceConnector;
import org.apache.nifi.kafka.connect.StatelessNiFiSourceTask;

public class ConnectWorkerLauncher {

    private final Connect connect;
    private final RestServer rest;

    public ConnectWorkerLauncher(String bootstrapServers, int port) throws Exception {
        Map<String, String> props = new HashMap<>();
        props.put("bootstrap.servers", bootstrapServers);
        props.put("listeners", "http://127.0.0.1:" + port);
        props.put("key.converter", JsonConverter.class.getName());
        props.put("value.converter", JsonConverter.class.getName());
        props.put("offset.storage.file.filename", Files.createTempFile("connect-offsets-", ".dat").toString());
        props.put("offset.flush.interval.ms", "1000");
        props.put("rest.extension.classes", ConnectorPermissionsExtension.class.getName());
        // Connect scans java.class.path for plugins, which under exec:java or Surefire holds neither connect-file nor
        // the NiFi stand-ins: name connect-file's folder as a plugin path, and a folder of their own for the stand-ins
        props.put("plugin.path", Paths.get(FileStreamSinkConnector.class.getProtectionDomain().getCodeSource()
                .getLocation().toURI()).getParent() + "," + nifiStandInsPluginPath());

        Plugins plugins = new Plugins(props);
        plugins.compareAndSwapWithDelegatingLoader();
        StandaloneConfig config = new StandaloneConfig(props);
        rest = new RestServer(config, null);
        rest.initializeServer();
        URI url = rest.advertisedUrl();
        ConnectorClientConfigOverridePolicy policy = plugins.newPlugin(
                config.getString(WorkerConfig.CONNECTOR_CLIENT_POLICY_CLASS_CONFIG), config, ConnectorClientConfigOverridePolicy.class);
        FileOffsetBackingStore offsets = new FileOffsetBackingStore();
        offsets.configure(config);
        Worker worker = new Worker(url.getHost() + ":" + url.getPort(), Time.SYSTEM, plugins, config, offsets, policy);
        connect = new Connect(new StandaloneHerder(worker, config.kafkaClusterId(), policy), rest);
    }

    /**
     * A new plugin path folder with one plugin, a copy of the NiFi stand-ins' classes (Connect takes each entry of a
     * plugin path folder as one plugin; it finds no classes through a link to stubs' own classes folder).
     */
    private static Path nifiStandInsPluginPath() throws IOException {
        Path pluginPath = Files.createTempDirectory("connect-plugins-");
        for (Class<?> type : List.of(StatelessNiFiSinkConnector.class, StatelessNiFiSinkTask.class,
                StatelessNiFiSourceConnector.class, StatelessNiFiSourceTask.class)) {
            String file = type.getName().replace('.', '/') + ".class";
            Path copy = pluginPath.resolve("nifi-stand-ins").resolve(file);
            Files.createDirectories(copy.getParent());
            try (InputStream in = type.getResourceAsStream("/" + file)) {
                Files.copy(in, copy);
            }
        }
        return pluginPath;
    }

    public void start() {
        connect.start();
    }

    public URI restUrl() {
        return rest.advertisedUrl();
    }

    public void close() {
        connect.stop();
    }

    public static void main(String[] args) throws Exception {
        String bootstrapServers = args.length > 0 ? args[0] : "127.0.0.1:9092";
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 8083;
        ConnectWorkerLauncher launcher = new ConnectWorkerLauncher(bootstrapServers, port);
        Runtime.getRuntime().addShutdownHook(new Thread(launcher::close));
        launcher.start();
        System.out.println("CONNECT_READY " + launcher.restUrl());
        launcher.connect.awaitStop();
    }
}
