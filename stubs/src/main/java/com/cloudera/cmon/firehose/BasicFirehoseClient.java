// Stand-in for Cloudera's com.cloudera.cmon.firehose.BasicFirehoseClient, the client of the Service Monitor's firehose
// port. It sends each message as one line of JSON over a TCP connection opened for it (the real one speaks Avro RPC);
// the CM stand-in server (com.welridor.smm.stubs.cm.CmApiStandIn) listens for them.
package com.cloudera.cmon.firehose;

import com.cloudera.cmon.firehose.event.AgentMsg;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

public class BasicFirehoseClient {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final String host;
    private final int port;
    private final int timeoutMs;

    public BasicFirehoseClient(String host, int port, int timeoutMs) throws IOException {
        this.host = host;
        this.port = port;
        this.timeoutMs = timeoutMs;
    }

    public void send(AgentMsg msg) throws IOException {
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(host, port), timeoutMs);
            socket.setSoTimeout(timeoutMs);
            OutputStream out = socket.getOutputStream();
            out.write((MAPPER.writeValueAsString(msg) + "\n").getBytes(StandardCharsets.UTF_8));
            out.flush();
        }
    }
}
