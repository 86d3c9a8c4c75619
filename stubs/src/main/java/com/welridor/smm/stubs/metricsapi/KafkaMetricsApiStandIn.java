/*
 * Stand-in for the brokers' Kafka Metrics API (which producers, by client id, wrote to which partitions, as the
 * partition leaders saw it), which cannot be had here. KafkaMetricsApiClient asks GET /api/v1/lineage?topic=T and gets
 * {"T": {"<partition>": ["<clientId>", ...]}}; without a topic it gets every topic.
 * It answers from a data file of produce records, [{"clientId": "...", "topic": "...", "partition": 0}, ...], grouping
 * the client ids by topic and partition. One stand-in serves every leader host of a local cluster.
 * Start: main(PORT, DATA_FILE); README.md has the command, stubs/conf/lineage-data.json is a sample.
 */
package com.welridor.smm.stubs.metricsapi;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class KafkaMetricsApiStandIn implements AutoCloseable {

    /** A producer (client id) that wrote to a partition of a topic. */
    public record Produced(String clientId, String topic, int partition) {
    }

    private static final Logger LOG = LoggerFactory.getLogger(KafkaMetricsApiStandIn.class);
    private static final ObjectMapper MAPPER = new ObjectMapper();
    static final String PATH = "/api/v1/lineage";

    private final List<Produced> produced;
    private final HttpServer server;

    public KafkaMetricsApiStandIn(int port, File dataFile) throws IOException {
        this.produced = MAPPER.readValue(dataFile, new TypeReference<>() { });
        this.server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", this::handle);
        server.start();
        LOG.info("Kafka Metrics API stand-in on http://localhost:{}{} with {} produce records", port(), PATH, produced.size());
    }

    public int port() {
        return server.getAddress().getPort();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String topic = null;
        String query = exchange.getRequestURI().getRawQuery();
        for (String param : query != null ? query.split("&") : new String[0]) {
            if (param.startsWith("topic=")) {
                topic = URLDecoder.decode(param.substring("topic=".length()), StandardCharsets.UTF_8);
            }
        }
        boolean known = "GET".equals(exchange.getRequestMethod()) && PATH.equals(exchange.getRequestURI().getPath());
        Map<String, Map<String, TreeSet<String>>> lineage = new TreeMap<>();
        for (Produced record : known ? produced : List.<Produced>of()) {
            if (topic == null || topic.equals(record.topic())) {
                lineage.computeIfAbsent(record.topic(), t -> new TreeMap<>())
                        .computeIfAbsent(String.valueOf(record.partition()), p -> new TreeSet<>()).add(record.clientId());
            }
        }
        byte[] body = known ? MAPPER.writeValueAsBytes(lineage)
                : ("{\"message\":\"not found: " + exchange.getRequestURI() + "\"}").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders(known ? 200 : 404, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 2) {
            System.err.println("Usage: KafkaMetricsApiStandIn <port> <data file>");
            System.exit(2);
        }
        new KafkaMetricsApiStandIn(Integer.parseInt(args[0]), new File(args[1]));
    }
}
