/*
 * Tests for loading flow definitions from a local directory. A provider reads the nifi-flows test
 * resources, and the tests check which flow names are found and that config values in each flow's
 * meta come back as strings. A last test checks that a directory that does not exist gives an
 * empty set instead of an error.
 */
package com.welridor.smm.kafka.services.connect;

import com.welridor.smm.kafka.services.connect.dtos.NifiFlow;
import com.welridor.smm.kafka.services.connect.dtos.NifiFlowMeta;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import junit.framework.TestCase;

import org.hamcrest.MatcherAssert;
import org.hamcrest.Matchers;
import org.junit.jupiter.api.Test;

class NifiLocalFileProviderTest {

    static final Path directory = Paths.get("src", "test", "resources", "nifi-flows");

    /**
     * One static provider is shared by the tests, and each test calls allFlows on it separately.
     */
    final static NifiLocalFileProvider nifiTemplateProvider = new NifiLocalFileProvider(directory);

    @Test
    void loadFlows() {
        Set<NifiFlow> flows = nifiTemplateProvider.allFlows();

        Set<String> actualFlowNames = flows.stream()
                .map(NifiFlow::getMeta)
                .map(NifiFlowMeta::getName)
                .collect(Collectors.toSet());

        // containsInAnyOrder needs exactly these two names in any order, so adding another flow to
        // the directory breaks this test.
        MatcherAssert.assertThat(actualFlowNames, Matchers.containsInAnyOrder(
                "Syslog Flow",
                "simple"
        ));
    }

    @Test
    void loadFlows_configsInMetaLoadedAreStrings() {
        String dataFlowName = "simple";
        Optional<NifiFlow> simpleFlowOpt = nifiTemplateProvider.allFlows().stream()
                .filter(flow -> dataFlowName.equals(flow.getMeta().getName()))
                .findAny();

        // Failing here gives a clear message instead of the NoSuchElementException that get()
        // would throw.
        if (!simpleFlowOpt.isPresent()) {
            TestCase.fail("There is no flow provided with the name " + dataFlowName);
        }

        NifiFlow flow = simpleFlowOpt.get();
        MatcherAssert.assertThat(flow.getMeta().getCommonConfigs().get("stringConfig"), Matchers.is("string"));
        // Non-string values must come back as strings: false as "false", the sink's int as "4",
        // the source's double as "2.1".
        MatcherAssert.assertThat(flow.getMeta().getCommonConfigs().get("booleanConfig"), Matchers.is("false"));

        MatcherAssert.assertThat(flow.getMeta().getSinkConfigs().get("intConfig"), Matchers.is("4"));
        MatcherAssert.assertThat(flow.getMeta().getSourceConfigs().get("doubleConfig"), Matchers.is("2.1"));
    }

    @Test
    void allFlows_whenNonExistentDirectory_thenReturnsEmptySetOfFlows() {
        // This directory must not exist for the test to check the empty-result path.
        Path nonExistentDirectory = Paths.get("src", "test", "resources", "non-existent");
        NifiLocalFileProvider nifiProvider = new NifiLocalFileProvider(nonExistentDirectory);
        Set<NifiFlow> actualFlows = nifiProvider.allFlows();

        MatcherAssert.assertThat(actualFlows, Matchers.empty());
    }
}
