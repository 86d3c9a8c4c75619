/*
 * Supplies NiFi flows by reading every .json file directly inside one directory, re-reading them
 * on each allFlows call. Each file is parsed into a packaged DTO, kept only if it has both a flow
 * and meta part, and converted into a NifiFlow carrying the meta, the flow as text and a parsed
 * NifiFlowDefinition. A missing directory, a listing failure or an unreadable file is logged,
 * giving an empty set or skipping that file.
 */
package com.welridor.smm.kafka.services.connect;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.welridor.smm.kafka.services.connect.dtos.NifiFlow;
import com.welridor.smm.kafka.services.connect.dtos.NifiFlowDefinition;
import com.welridor.smm.kafka.services.connect.dtos.PackagedNifiFlowDTO;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NifiLocalFileProvider implements NifiFlowProvider {

    private static final Logger log = LoggerFactory.getLogger(NifiLocalFileProvider.class);

    private static final ObjectMapper objectMapper = new ObjectMapper();

    private final Path directory;

    public NifiLocalFileProvider(Path directory) {
        this.directory = directory;
    }

    @Override
    public Set<NifiFlow> allFlows() {
        // Also covers a path that exists but is a regular file.
        if (!Files.isDirectory(directory)) {
            log.warn("No flows to load, the directory does not exist at: {}.", directory.toAbsolutePath());
            return Collections.emptySet();
        }
        // Try-with-resources closes the directory stream; listing is not recursive, and the suffix
        // check ignores case, so Flow.JSON is accepted.
        try (Stream<Path> stream = Files.list(directory)) {
            return stream
                    .filter(p -> !Files.isDirectory(p) && p.getFileName().toString().toLowerCase().endsWith(".json"))
                    .map(this::loadFlow)
                    .filter(Optional::isPresent)
                    .map(Optional::get)
                    .map(this::convert)
                    .collect(Collectors.toSet());
        } catch (IOException e) {
            log.error("Couldn't list files in {}", directory.toAbsolutePath(), e);
            return Collections.emptySet();
        }
    }

    private Optional<PackagedNifiFlowDTO> loadFlow(Path path) {
        try {
            PackagedNifiFlowDTO flow = objectMapper.readValue(path.toFile(), PackagedNifiFlowDTO.class);
            // A file that parses but lacks flow or meta is skipped silently, without a log entry.
            if (flow.getFlow() != null && flow.getMeta() != null) {
                return Optional.of(flow);
            }
        } catch (IOException e) {
            log.error("Couldn't load a Nifi flow from {}", path.toAbsolutePath(), e);
        }
        return Optional.empty();
    }

    private NifiFlow convert(PackagedNifiFlowDTO flowDTO) {
        NifiFlowDefinition parsedFlow = objectMapper.convertValue(flowDTO.getFlow(), NifiFlowDefinition.class);
        // The raw flow text is whatever the flow object's toString yields; the same flow object is
        // also converted into the parsed definition.
        return new NifiFlow(flowDTO.getMeta(), flowDTO.getFlow().toString(), parsedFlow);
    }
}
