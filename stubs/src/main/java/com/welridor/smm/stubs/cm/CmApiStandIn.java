/*
 * Stand-in for the Cloudera Manager REST API (the endpoints CMApiClient calls: /clusters, the roles of the Kafka
 * service, POST /timeseries, the Service Monitor roles and config) and for the Service Monitor's firehose port.
 * It answers from a data file (see stubs/conf/cm-series.json): the cluster, the Kafka service with its broker roles,
 * the Service Monitor, and metric series, each a metric name, the entity attributes and points [time, value], where
 * time is an ISO instant or a number of minutes before the request. A timeseries query "select m1, m2 where k="v" and ..."
 * gets the series of those names whose attributes match every condition, with their points inside [from, to]
 * (from defaults to 5 minutes before to). Metrics sent to the firehose port (one JSON AgentMsg a line) join the series
 * of their name and attributes; a query for "stats(m_rate, counter)" reads the counter m_count that the firehose received
 * (the names of CMMetricsEmitter).
 * Arguments: port, data file (a firehosePort of 0 takes a free port).
 */
package com.welridor.smm.stubs.cm;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CmApiStandIn implements AutoCloseable {

    private static final Logger LOG = LoggerFactory.getLogger(CmApiStandIn.class);
    private static final ObjectMapper MAPPER = new ObjectMapper();
    private static final Pattern API = Pattern.compile("/api/v\\d+(/.*)");
    private static final Pattern SERVICE_ROLES = Pattern.compile("/clusters/([^/]+)/services/([^/]+)/roles");
    private static final Pattern SMON_CONFIG = Pattern.compile("/cm/service/roles/([^/]+)/config");
    private static final Pattern CONDITION = Pattern.compile("(\\w+)\\s*=\\s*\"([^\"]*)\"");
    private static final Pattern COUNTER_STATS = Pattern.compile("stats\\((\\w+)_rate, counter\\)");

    private final JsonNode data;
    private final ArrayNode series;
    private final HttpServer server;
    private final ServerSocket firehose;

    public CmApiStandIn(int port, File dataFile) throws IOException {
        this.data = MAPPER.readTree(dataFile);
        this.series = (ArrayNode) data.get("series");
        this.server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", this::handle);
        server.start();
        this.firehose = new ServerSocket(data.get("serviceMonitor").get("firehosePort").asInt());
        Thread listener = new Thread(this::listenFirehose, "firehose-listener");
        listener.setDaemon(true);
        listener.start();
        LOG.info("CM API stand-in on http://localhost:{}/api/v41, firehose on port {}", port, firehose.getLocalPort());
    }

    public int port() {
        return server.getAddress().getPort();
    }

    private void handle(HttpExchange exchange) throws IOException {
        Matcher api = API.matcher(exchange.getRequestURI().getPath());
        JsonNode answer = null;
        if (api.matches()) {
            String path = api.group(1);
            Matcher roles = SERVICE_ROLES.matcher(path);
            Matcher config = SMON_CONFIG.matcher(path);
            if ("POST".equals(exchange.getRequestMethod()) && path.equals("/timeseries")) {
                answer = timeseries(MAPPER.readTree(exchange.getRequestBody()));
            } else if (path.equals("/clusters")) {
                answer = clusters();
            } else if (roles.matches() && roles.group(1).equals(text("cluster")) && roles.group(2).equals(text("service"))) {
                answer = items(brokerRoles(true));
            } else if (path.equals("/cm/service/roles")) {
                answer = items(MAPPER.createArrayNode().add(role(data.get("serviceMonitor"), "SERVICEMONITOR", true)));
            } else if (config.matches() && config.group(1).equals(data.get("serviceMonitor").get("name").asText())) {
                ObjectNode port = MAPPER.createObjectNode().put("name", "firehose_listen_port")
                        .put("value", String.valueOf(firehose.getLocalPort())).put("default", "9997");
                answer = items(MAPPER.createArrayNode().add(port));
            }
        }
        byte[] body = answer != null ? MAPPER.writeValueAsBytes(answer)
                : ("{\"message\":\"not found: " + exchange.getRequestURI() + "\"}").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders(answer != null ? 200 : 404, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private JsonNode clusters() {
        ObjectNode service = MAPPER.createObjectNode().put("name", text("service")).put("type", "KAFKA");
        service.set("roles", brokerRoles(false));
        ObjectNode cluster = MAPPER.createObjectNode().put("name", text("cluster"));
        cluster.set("services", MAPPER.createArrayNode().add(service));
        return items(MAPPER.createArrayNode().add(cluster));
    }

    private ArrayNode brokerRoles(boolean withHost) {
        ArrayNode roles = MAPPER.createArrayNode();
        data.get("brokers").forEach(broker -> roles.add(role(broker, "KAFKA_BROKER", withHost)));
        return roles;
    }

    private static ObjectNode role(JsonNode entry, String type, boolean withHost) {
        ObjectNode role = MAPPER.createObjectNode().put("name", entry.get("name").asText()).put("type", type);
        if (withHost) {
            role.putObject("hostRef").put("hostId", entry.path("hostId").asText(entry.get("hostname").asText()))
                    .put("hostname", entry.get("hostname").asText());
        }
        return role;
    }

    /**
     * Of the request, only query, from and to are read. Other fields, such as desiredRollup, are
     * ignored, so every answer holds raw points, where Cloudera Manager can return rolled-up data
     * for a request.
     */
    private JsonNode timeseries(JsonNode request) {
        String query = request.get("query").asText();
        Instant now = Instant.now();
        Instant to = request.hasNonNull("to") && !"now".equals(request.get("to").asText())
                ? Instant.parse(request.get("to").asText()) : now;
        Instant from = request.hasNonNull("from") ? Instant.parse(request.get("from").asText()) : to.minus(Duration.ofMinutes(5));
        int where = query.indexOf(" where ");
        String select = query.substring("select ".length(), where < 0 ? query.length() : where);
        List<String[]> conditions = new ArrayList<>();
        if (where >= 0) {
            Matcher condition = CONDITION.matcher(query.substring(where));
            while (condition.find()) {
                conditions.add(new String[] {condition.group(1), condition.group(2)});
            }
        }
        ArrayNode timeSeries = MAPPER.createArrayNode();
        for (String metric : selectItems(select)) {
            Matcher counter = COUNTER_STATS.matcher(metric);
            String stored = counter.matches() ? counter.group(1) + "_count" : metric;
            synchronized (series) {
                for (JsonNode entry : series) {
                    if (entry.get("metricName").asText().equals(stored) && matches(entry.get("attributes"), conditions)) {
                        timeSeries.add(pointsWithin(entry, metric, from, to, now));
                    }
                }
            }
        }
        ObjectNode item = MAPPER.createObjectNode();
        item.set("timeSeries", timeSeries);
        return items(MAPPER.createArrayNode().add(item));
    }

    private static boolean matches(JsonNode attributes, List<String[]> conditions) {
        for (String[] condition : conditions) {
            if (!condition[1].equals(attributes.path(condition[0]).asText(null))) {
                return false;
            }
        }
        return true;
    }

    private static ObjectNode pointsWithin(JsonNode entry, String metric, Instant from, Instant to, Instant now) {
        ObjectNode result = MAPPER.createObjectNode();
        // The metadata holds only the metric name and the entity attributes. Cloudera Manager's
        // timeseries metadata also gives fields such as the entity name, start and end time, and
        // units.
        result.putObject("metadata").put("metricName", metric).set("attributes", entry.get("attributes"));
        ArrayNode points = result.putArray("data");
        for (JsonNode point : entry.get("data")) {
            Instant time = point.get(0).isNumber() ? now.truncatedTo(ChronoUnit.MINUTES).minus(Duration.ofMinutes(point.get(0).asLong()))
                    : Instant.parse(point.get(0).asText());
            if (!time.isBefore(from) && !time.isAfter(to)) {
                points.addObject().put("timestamp", time.toString()).put("value", point.get(1).asDouble()).put("type", "SAMPLE");
            }
        }
        return result;
    }

    /** The select items, split at the commas outside parentheses. */
    private static List<String> selectItems(String select) {
        List<String> items = new ArrayList<>();
        int depth = 0;
        int start = 0;
        for (int i = 0; i < select.length(); i++) {
            char c = select.charAt(i);
            depth += c == '(' ? 1 : c == ')' ? -1 : 0;
            if (c == ',' && depth == 0) {
                items.add(select.substring(start, i).trim());
                start = i + 1;
            }
        }
        items.add(select.substring(start).trim());
        return items;
    }

    private void listenFirehose() {
        while (!firehose.isClosed()) {
            try (Socket socket = firehose.accept();
                 BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8))) {
                for (String line = in.readLine(); line != null; line = in.readLine()) {
                    addFirehoseMetrics(MAPPER.readTree(line));
                }
            } catch (IOException e) {
                if (!firehose.isClosed()) {
                    LOG.warn("Firehose message not read", e);
                }
            }
        }
    }

    private void addFirehoseMetrics(JsonNode msg) {
        String time = Instant.ofEpochSecond(msg.get("tsSecs").asLong()).toString();
        for (JsonNode role : msg.get("roleMetrics")) {
            for (JsonNode update : role.get("entityTypeUpdates")) {
                for (JsonNode entity : update.get("entities")) {
                    ObjectNode attributes = ((ObjectNode) entity.get("attributes")).deepCopy();
                    attributes.put("category", update.get("entityType").asText());
                    for (JsonNode metric : entity.get("metrics")) {
                        synchronized (series) {
                            ObjectNode entry = null;
                            for (JsonNode existing : series) {
                                if (existing.get("metricName").equals(metric.get("name")) && existing.get("attributes").equals(attributes)) {
                                    entry = (ObjectNode) existing;
                                }
                            }
                            if (entry == null) {
                                entry = series.addObject().put("metricName", metric.get("name").asText());
                                entry.set("attributes", attributes);
                                entry.putArray("data");
                            }
                            ((ArrayNode) entry.get("data")).addArray().add(time).add(metric.get("value").asLong());
                        }
                        LOG.info("Firehose: {} {} = {}", metric.get("name").asText(), attributes, metric.get("value"));
                    }
                }
            }
        }
    }

    private String text(String field) {
        return data.get(field).asText();
    }

    private static ObjectNode items(ArrayNode items) {
        ObjectNode node = MAPPER.createObjectNode();
        node.set("items", items);
        return node;
    }

    @Override
    public void close() throws IOException {
        server.stop(0);
        firehose.close();
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 2) {
            System.err.println("Usage: CmApiStandIn <port> <data file>");
            System.exit(2);
        }
        new CmApiStandIn(Integer.parseInt(args[0]), new File(args[1]));
    }
}
