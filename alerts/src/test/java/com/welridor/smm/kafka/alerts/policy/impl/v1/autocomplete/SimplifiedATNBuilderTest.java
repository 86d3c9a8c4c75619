/*
 * Builds the simplified ATN from the generated parser's serialized ATN and vocabulary, turns every
 * transition target into a "ruleId:values" string and compares that set with a fixed list. It then
 * walks the TAG, '=', TAG_VALUE chain and checks that ALERT follows the start node.
 */
package com.welridor.smm.kafka.alerts.policy.impl.v1.autocomplete;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.welridor.smm.kafka.alerts.policy.impl.v1.AlertPolicyParser;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

/**
 * The generated parser fits what the auto-complete code reads from it by number: rule indexes and token runs.
 */
class SimplifiedATNBuilderTest {

    @Test
    void grammarGivesTheNodesTheAutoCompleteExpects() {
        SimplifiedATN atn = new SimplifiedATNBuilder(AlertPolicyParser._ATN, AlertPolicyParser.VOCABULARY).build();
        // Only transition targets are collected, so a node that no transition reaches is absent; a
        // multi-value node such as the six comparison operators counts as one string.
        Set<String> nodes = atn.transitionMap().values().stream().flatMap(Set::stream)
                .map(node -> node.ruleId() + ":" + node.values()).collect(Collectors.toSet());
        assertEquals(Set.of("0:[EOF]", "1:[ALERT]", "1:[IF]", "2:[(]", "2:[)]", "3:[WITH]", "6:[(]", "6:[)]", "7:[,]",
                "8:[TAG]", "8:[=]", "8:[TAG_VALUE]", "9:[CLUSTER, BROKER, TOPIC, PRODUCER, CONSUMER, CLUSTER_REPLICATION, LATENCY]",
                "11:[ATTRIBUTE]", "13:[=, !=, >, >=, <, <=]", "11:[ATTRIBUTE_VALUE, ATTRIBUTE]", "12:[ALL, ANY]",
                "14:[AND, OR]"), nodes);

        // a tag is TAG, then '=', then its value, one transition each
        SimplifiedATNNode tag = new SimplifiedATNNode(8, List.of("TAG"));
        // Takes whichever successor the iterator yields first; the next assertion holds only if
        // that successor is the '=' node.
        SimplifiedATNNode eq = atn.transitionMap().get(tag).iterator().next();
        assertEquals(List.of("="), eq.values());
        // Set equality means '=' leads to TAG_VALUE of rule 8 and to nothing else.
        assertEquals(Set.of(new SimplifiedATNNode(8, List.of("TAG_VALUE"))), atn.transitionMap().get(eq));
        // contains only checks that ALERT is among the start node's successors, not that it is the
        // only one.
        assertTrue(atn.transitionMap().get(atn.startNode()).contains(new SimplifiedATNNode(1, List.of("ALERT"))));
    }
}
