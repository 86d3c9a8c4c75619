/*
 * Turns the simplified alert policy grammar into an autocomplete automaton: a map from each state
 * key to the set of nodes that may follow it, running from a START key to an END key. build()
 * walks the grammar depth first through buildAutoCompleteAutomata, which sends each outgoing
 * transition to a handler by its kind. Each handler adds a node under the current key and then
 * recurses from the new key. Tags, attributes and operator choices are filled in per resource type
 * from ResourceAttributeService, so handlers rely on the currentResourceType and attributeKeyNode
 * fields set earlier in the same walk. After the walk, build() rewrites the WITH transitions from
 * the type relationship graph.
 */
package com.welridor.smm.kafka.alerts.policy.impl.v1.autocomplete;

import com.google.common.collect.Lists;
import com.welridor.smm.kafka.ResourceType;
import com.welridor.smm.kafka.alerts.attribute.ResourceTag;
import com.welridor.smm.kafka.alerts.attribute.registry.AttributeRegistry;
import com.welridor.smm.kafka.alerts.dto.autocomplete.impl.v1.ResourceAttribute;
import com.welridor.smm.kafka.alerts.dto.autocomplete.impl.v1.automata.AutomataNode;
import com.welridor.smm.kafka.alerts.dto.autocomplete.impl.v1.automata.AutomataNodeKey;
import com.welridor.smm.kafka.alerts.dto.autocomplete.impl.v1.automata.AutomataState;
import com.welridor.smm.kafka.alerts.dto.autocomplete.impl.v1.automata.PolicyAutomata;
import com.welridor.smm.kafka.alerts.exception.ResourceNotFoundException;
import com.welridor.smm.kafka.alerts.policy.impl.v1.AlertPolicyParser;
import com.welridor.smm.kafka.alerts.service.ResourceAttributeService;
import com.welridor.smm.kafka.alerts.util.type.Type;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/*
 * Builds a state machine / automata for providing autocomplete support for alert policies.
 * Recursive traversal of the simplified policy grammar which marks the start and ending nodes.
 * Steps :
 * 1. Create a map of {@link com.welridor.smm.kafka.alerts.dto.autocomplete.impl.v1.automata.AutomataNodeKey}
 * and {@link com.welridor.smm.kafka.alerts.dto.autocomplete.impl.v1.automata.AutomataNode}
 * 2. Traverse the transitions and look for tag nodes. For tags look up the tags of the current
 *  resource type in {@link ResourceAttributeService} and add them as child nodes, each followed by
 *  its "=" node and its tag value node.
 * 3. For each terminal tag value node, a recursive call to
 *  {@link PolicyAutoCompleteAutomataBuilder#buildAutoCompleteAutomata(SimplifiedATNNode, AutomataNodeKey, Set) } is made.
 * 4. For attribute nodes look for corresponding attributes for current resource type and add them as
 * child nodes. currentResourceType and recursive function will be tracking it.
 * 5. For WITH, the suggestions of every resource type are filled in from the relationship
 * mapping from 'from' to 'to' resource type.
 */
public class PolicyAutoCompleteAutomataBuilder {

    /**
     * Marker put into the tag value when a CLUSTER tag named "cluster" is offered under
     * CLUSTER_REPLICATION; TARGET_CLUSTER_TAG and SOURCE_CLUSTER_TAG play the same role for the
     * "targetCluster" and "sourceCluster" tags.
     */
    public static final ResourceType V1_REPLICATION_TAG = ResourceType.CLUSTER_REPLICATION;
    public static final  String TARGET_CLUSTER_TAG = "targetClusterType";
    public static final  String SOURCE_CLUSTER_TAG = "sourceClusterType";
    private static final String WITH = "WITH";
    /**
     * Grammar being walked. Its transitionMap gives the successors of each simplified node and
     * must hold an entry for every node the walk reaches, except past EOF.
     */
    private SimplifiedATN simplifiedATN;
    /**
     * Maps each resource type to the types that may follow WITH after it; build() reads an entry
     * for every ResourceType value.
     */
    private Map<ResourceType, Set<ResourceType>> resourceRelationshipGraph;
    private ResourceAttributeService resourceAttributeService;
    private AutomataNodeKey startNode;
    private AutomataNodeKey endNode;
    /**
     * Result of the walk, shared by all handlers: each key maps to the nodes the user may type
     * next, and each set is created on first use through computeIfAbsent.
     */
    private Map<AutomataNodeKey, Set<AutomataNode>> transitionMap = new HashMap<>();
    /**
     * Set by handleForkGraph before it recurses into a resource branch, and read by the
     * punctuation, tag, attribute, operator, value and WITH handlers to scope their keys and
     * lookups. It is not restored when the recursion returns, so it keeps the last resource type
     * entered.
     */
    private ResourceType currentResourceType;
    /**
     * Key of the attribute most recently added by handleAttribute. handleRelationalOperator reads
     * it to find that attribute's value type, so an attribute must be handled before the operator
     * that follows it.
     */
    private AutomataNodeKey attributeKeyNode;

    public PolicyAutoCompleteAutomataBuilder(SimplifiedATN simplifiedATN,
                                             Map<ResourceType, Set<ResourceType>> resourceRelationshipGraph,
                                             ResourceAttributeService resourceAttributeService) {
        this.simplifiedATN = simplifiedATN;
        // The START and END keys carry only a state, so every path that may end leads to the one
        // END key that handleEOF links to.
        this.startNode = new AutomataNodeKey.Builder().build(AutomataState.START);
        this.endNode = new AutomataNodeKey.Builder().build(AutomataState.END);
        this.resourceRelationshipGraph = resourceRelationshipGraph;
        this.resourceAttributeService = resourceAttributeService;
    }

    public PolicyAutomata build() {
        // Visited keys shared by the whole walk. A key is expanded only once, which keeps cycles
        // in the grammar from recursing without end.
        Set<AutomataNodeKey> visitedNodes = new HashSet<>();
        buildAutoCompleteAutomata(simplifiedATN.startNode(), this.startNode, visitedNodes);
        //Fill in transition values for WITH from the resource relationship graph
        for (ResourceType resourceType : ResourceType.values()) {
            AutomataNodeKey.Builder keyBuilder = new AutomataNodeKey.Builder();
            keyBuilder.resourceType(resourceType);
            // Built from the same fields as the key in handleWith (the resource type and "WITH",
            // with no rule id), so it finds the state that method created.
            AutomataNodeKey withKey = keyBuilder.value(WITH).build(AutomataState.KEYWORD);
            if (!transitionMap.containsKey(withKey)) {
                throw new RuntimeException("Couldn't find " + withKey + " after building the auto complete automata");
            } else {
                Set<AutomataNode> withTransitions = transitionMap.get(withKey);
                // Whatever the grammar placed after WITH is dropped, and only the resource types
                // related to this one remain as choices. For example, if CLUSTER maps to
                // {CLUSTER_REPLICATION}, CLUSTER's WITH state ends up offering exactly one
                // RESOURCE_TYPE node.
                withTransitions.clear();
                for (ResourceType connectingResourceType : resourceRelationshipGraph.get(resourceType)) {
                    AutomataNodeKey.Builder resourceKeyBuilder = new AutomataNodeKey.Builder();
                    resourceKeyBuilder.resourceType(connectingResourceType);
                    // These nodes carry no values, unlike the RESOURCE_TYPE nodes that
                    // handleForkGraph creates with the resource name.
                    AutomataNodeKey resourceKey = resourceKeyBuilder.build(AutomataState.RESOURCE_TYPE);
                    withTransitions.add(new AutomataNode(resourceKey));
                }

            }
        }

        return new PolicyAutomata(this.startNode, this.endNode, this.transitionMap);
    }


    /**
     * Marks the key as a point where the policy may end by linking it to the shared END key; the
     * walk goes no further past EOF.
     */
    private void handleEOF(AutomataNodeKey key) {
        transitionMap.computeIfAbsent(key, x -> new HashSet<>()).add(new AutomataNode(this.endNode));

    }

    /**
     * Handles single keywords of the action and policy rules. The key holds the rule id and the
     * keyword text, so two keywords of the same rule get separate states.
     */
    private void handleKeyWord(SimplifiedATNNode transition, AutomataNodeKey automataNodeKey,
                               Set<AutomataNodeKey> visitedNode) {
        // Only the first value is used, so a keyword transition is expected to carry one word.
        List<Object> values = Lists.newArrayList(transition.values().iterator().next());
        AutomataNodeKey.Builder keyBuilder = new AutomataNodeKey.Builder();
        keyBuilder.ruleId(transition.ruleId());
        keyBuilder.value(values.get(0).toString());
        AutomataNodeKey newKey = keyBuilder.build(AutomataState.KEYWORD);
        AutomataNode automataStateNodeWithValue = new AutomataNode(newKey, values);
        transitionMap.computeIfAbsent(automataNodeKey, x -> new HashSet<>()).add(automataStateNodeWithValue);
        buildAutoCompleteAutomata(transition, newKey, visitedNode);

    }

    /**
     * All aggregation functions share one state: the key has only the rule id, and the node lists
     * every function name as a choice.
     */
    private void handleKeyWordSet(SimplifiedATNNode transition, AutomataNodeKey automataNodeKey,
                                  Set<AutomataNodeKey> visitedNode) {

        AutomataNodeKey.Builder keyBuilder = new AutomataNodeKey.Builder();
        keyBuilder.ruleId(transition.ruleId());
        AutomataNodeKey newKey = keyBuilder.build(AutomataState.KEYWORD);
        Collection<Object> objects = Lists.newArrayList(transition.values());
        AutomataNode automataStateNodeWithValue = new AutomataNode(newKey, objects);
        transitionMap.computeIfAbsent(automataNodeKey, x -> new HashSet<>()).add(automataStateNodeWithValue);
        buildAutoCompleteAutomata(transition, newKey, visitedNode);
    }

    /**
     * Branches the automaton once per resource name in the transition, walking the rest of the
     * grammar with that type as currentResourceType.
     */
    private void handleForkGraph(SimplifiedATNNode transition, AutomataNodeKey automataNodeKey,
                                 Set<AutomataNodeKey> visitedNode) {
        Collection<String> values = transition.values();
        for (String resourceName : values) {
            AutomataNodeKey.Builder keyBuilder = new AutomataNodeKey.Builder();
            // ResourceType.valueOf throws IllegalArgumentException if a grammar value names no
            // enum constant.
            keyBuilder.resourceType(ResourceType.valueOf(resourceName));
            AutomataNodeKey newKey = keyBuilder.build(AutomataState.RESOURCE_TYPE);
            // A resource type that already has transitions was expanded earlier. The return ends
            // the whole method, so names after it in this transition are not looked at either.
            if (transitionMap.containsKey(newKey)) {
                return;
            }
            List<Object> objects = Lists.newArrayList(resourceName);
            AutomataNode resourceNode = new AutomataNode(newKey, objects);
            transitionMap.computeIfAbsent(automataNodeKey, x -> new HashSet<>()).add(resourceNode);
            // Must be set before the recursion, since every handler below this branch reads it.
            currentResourceType = ResourceType.valueOf(resourceName);
            buildAutoCompleteAutomata(transition, newKey, visitedNode);
        }

    }

    /**
     * Adds "(", ",", ")" or "=" as a state. The key includes the resource type, so the same symbol
     * under different resources leads to separate continuations.
     */
    private void handlePunctuations(SimplifiedATNNode transition, AutomataNodeKey automataNodeKey,
                                    Set<AutomataNodeKey> visitedNode) {
        String value = transition.values().iterator().next();
        AutomataNodeKey.Builder keyBuilder = new AutomataNodeKey.Builder();
        keyBuilder.ruleId(transition.ruleId());
        keyBuilder.value(value);
        keyBuilder.resourceType(currentResourceType);
        AutomataNodeKey newKey = keyBuilder.build(AutomataState.PUNCTUATION);
        List<Object> objects = Lists.newArrayList(value);
        AutomataNode automataStateNodeWithValue = new AutomataNode(newKey, objects);
        transitionMap.computeIfAbsent(automataNodeKey, x -> new HashSet<>()).add(automataStateNodeWithValue);
        buildAutoCompleteAutomata(transition, newKey, visitedNode);

    }


    /**
     * Expands a tag into TAG, "=" and TAG_VALUE states for each tag of the current resource type.
     * It nests child tags under their parent's value and continues the grammar only from tag
     * values the user may end on.
     */
    private void handleTag(SimplifiedATNNode transition, AutomataNodeKey automataNodeKey,
                           Set<AutomataNodeKey> visitedNode) {

        // Order matters here: a tag with a parent is expected to come after that parent in this
        // list, because the parent's tag value key is looked up by name when the child is handled.
        List<ResourceTag> resourceTags = resourceAttributeService.resourceTags(currentResourceType);
        //Get tag by name and value by name
        Map<String, AutomataNodeKey> tagToTagValueKeyMap = new HashMap<>();
        Map<AutomataNodeKey, SimplifiedATNNode> keyToTerminalNode = new HashMap<>();
        for (ResourceTag resourceTag : resourceTags) {
                AutomataNodeKey.Builder keyBuilderForTag = new AutomataNodeKey.Builder();
                //Need to start from currentResourceType since we want tags related to the resource type being worked on
                keyBuilderForTag.resourceType(currentResourceType);
                keyBuilderForTag.ruleId(transition.ruleId());
                keyBuilderForTag.value(resourceTag.name());
                AutomataNodeKey tagKey = keyBuilderForTag.build(AutomataState.TAG);
                List<Object> valuesForTag = Lists.newArrayList(resourceTag.name());
                AutomataNode tagNode = new AutomataNode(tagKey, valuesForTag);
                //Point the current nodeId to TAG nodeId
                transitionMap.computeIfAbsent(automataNodeKey, x -> new HashSet<>()).add(tagNode);
                //Point the TAG nodeId to Matching Tag Value node id
                SimplifiedATNNode nextTransition = simplifiedATN.transitionMap().get(transition).iterator().next(); //EQUALs SYMBOL
                AutomataNodeKey.Builder keyBuilderForEqual = new AutomataNodeKey.Builder();
                keyBuilderForEqual.resourceType(currentResourceType);
                keyBuilderForEqual.ruleId(nextTransition.ruleId());
                keyBuilderForEqual.value(resourceTag.name());
                // The equals key holds the tag name rather than "=", so each tag has its own
                // equals state that leads only to its own value.
                AutomataNodeKey equalKey = keyBuilderForEqual.build(AutomataState.PUNCTUATION);
                List<Object> valuesForEqual = Lists.newArrayList(nextTransition.values().iterator().next());
                AutomataNode equalNode = new AutomataNode(equalKey, valuesForEqual);
                transitionMap.computeIfAbsent(tagKey, x -> new HashSet<>()).add(equalNode);
                //End for EQUALs
                SimplifiedATNNode lastTransition = simplifiedATN.transitionMap().get(nextTransition).iterator().next(); //TagValue
                AutomataNodeKey.Builder keyBuilderForTagValue = new AutomataNodeKey.Builder();
                keyBuilderForTagValue.resourceType(currentResourceType);
                keyBuilderForTagValue.ruleId(lastTransition.ruleId());
                keyBuilderForTagValue.value(resourceTag.name());
                AutomataNodeKey tagValueKey = keyBuilderForTagValue.build(AutomataState.TAG_VALUE);
                //TagValue corresponding to the TAG
                TagValue tagValue;
                // Under CLUSTER_REPLICATION, the three CLUSTER-typed tags get a marker that names
                // which cluster they select. Any other tag gets its own resource type, or the
                // current one when the tag has none, and no marker.
                if ((currentResourceType == ResourceType.CLUSTER_REPLICATION) && resourceTag.resourceType()
                        .equals(ResourceType.CLUSTER) && resourceTag.name().equals("cluster")) {
                    tagValue = new TagValue(resourceTag.resourceType(), V1_REPLICATION_TAG);
                } else if ((currentResourceType == ResourceType.CLUSTER_REPLICATION) && resourceTag.resourceType()
                .equals(ResourceType.CLUSTER) && resourceTag.name().equals("targetCluster")) {
                    tagValue = new TagValue(resourceTag.resourceType(),  TARGET_CLUSTER_TAG);
                } else if ((currentResourceType == ResourceType.CLUSTER_REPLICATION) && resourceTag.resourceType()
                                                                                            .equals(ResourceType.CLUSTER) && resourceTag.name().equals("sourceCluster")) {
                    tagValue = new TagValue(resourceTag.resourceType(),  SOURCE_CLUSTER_TAG);
                } else {
                     tagValue = new TagValue(resourceTag.resourceType() == null? currentResourceType: resourceTag.resourceType(), null);
                }

                List<Object> valuesForTagValues = Lists.newArrayList(tagValue);
                AutomataNode tagValueNode = new AutomataNode(tagValueKey, valuesForTagValues);
                //End for TAG Value node
                transitionMap.computeIfAbsent(equalKey, x -> new HashSet<>()).add(tagValueNode);
                // Each tag value starts out as a place where the grammar may resume; the removal
                // below keeps only the values the user can stop at.
                keyToTerminalNode.put(tagValueKey, lastTransition);
                tagToTagValueKeyMap.put(resourceTag.name(), tagValueKey);
                //moving the tag on the tag value as parent if the parent exists else it will be dangling node in simplified ATN
                if (!resourceTag.parent().equals(AttributeRegistry.ROOT_TAG)) {
                    //Move the TAG from outer root TAG_VALUE to parent TAG_VALUE
                    transitionMap.computeIfAbsent(tagToTagValueKeyMap.get(resourceTag.parent().name()), x -> new HashSet<>()).add(tagNode);
                    //Remove TAG from root TAG_VALUE
                    transitionMap.get(automataNodeKey).remove(tagNode);
                }
                //Remove any non-terminal tag values from the set so that this doesn't get considered to build auto complete automata
                if (resourceTag.isRequired() && !resourceTag.parent().equals(AttributeRegistry.ROOT_TAG)) {
                    // A required child means its parent's value cannot be the last tag typed, so
                    // the parent stops being a resume point and the user must go on to the child.
                    // For example, with parent P and required child C, P's value leads only to C's
                    // TAG node, and the grammar resumes from C's value.
                    keyToTerminalNode.remove(tagToTagValueKeyMap.get(resourceTag.parent().name()));
                }
        }

        //Build from terminal nodes only
        for (Map.Entry<AutomataNodeKey, SimplifiedATNNode> terminalTagValueKey : keyToTerminalNode.entrySet()) {
            // Every terminal tag value resumes from the same simplified node, but under its own
            // key. Each value is linked to the states that follow, while keys already expanded
            // from an earlier value are linked and not walked again.
            buildAutoCompleteAutomata(terminalTagValueKey.getValue(), terminalTagValueKey.getKey(), visitedNode);

        }
    }

    /**
     * Adds one ATTRIBUTE state per attribute template of the current resource type and walks the
     * rest of the comparison from each one.
     */
    private void handleAttribute(SimplifiedATNNode transition, AutomataNodeKey automataNodeKey, Set<AutomataNodeKey> visitedNode) {
        AutomataNodeKey.Builder keyBuilder = new AutomataNodeKey.Builder();
        keyBuilder.ruleId(transition.ruleId());
        keyBuilder.resourceType(currentResourceType);
        // Mapped to ResourceAttribute so each node carries the name, description, value type and
        // allowed values for the suggestion.
        Set<Object> attributeSet = resourceAttributeService.resourceAttributeTemplates(currentResourceType).stream()
                .map(attrTemplate ->
                        new ResourceAttribute(attrTemplate.name(), attrTemplate.description(), attrTemplate.valueType(), attrTemplate.values()))
                .collect(Collectors.toSet());

        for (Object attribute : attributeSet) {
            // The builder is reused: rule id and resource type stay fixed, while value is
            // overwritten with each attribute id before building.
            AutomataNodeKey newKey = keyBuilder.value(((ResourceAttribute)attribute).id()).build(AutomataState.ATTRIBUTE);
            AutomataNode automataStateNodeWithValue = new AutomataNode(newKey, Collections.singletonList(attribute));
            // Recorded before recursing so that the relational operator handler reached below sees
            // this attribute.
            this.attributeKeyNode = automataStateNodeWithValue.key();
            transitionMap.computeIfAbsent(automataNodeKey, x -> new HashSet<>()).add(automataStateNodeWithValue);
            buildAutoCompleteAutomata(transition, newKey, visitedNode);
        }

    }

    /**
     * Offers the comparison operators allowed for the attribute in attributeKeyNode, narrowed by
     * that attribute's value type.
     */
    private void handleRelationalOperator(SimplifiedATNNode transition, AutomataNodeKey automataNodeKey,
                                          Set<AutomataNodeKey> visitedNode) {
        AutomataNodeKey.Builder keyBuilder = new AutomataNodeKey.Builder();
        keyBuilder.ruleId(transition.ruleId());
        keyBuilder.resourceType(currentResourceType);
        AutomataNodeKey newKey = keyBuilder.build(AutomataState.RELATIONAL_OPERATOR);
        List<Object> operators = Lists.newArrayList(transition.values());
        Type type;
        try {
            // The attribute is looked up by the key's value, which is the id that handleAttribute
            // stored there.
            type = resourceAttributeService.resourceAttributeTemplate(currentResourceType,this.attributeKeyNode.value()).valueType();
        } catch (ResourceNotFoundException e) {
            // the attribute was taken from the same service, so a missing one means an inconsistent automata
            throw new RuntimeException("Invalid resource attribute : " + currentResourceType + " " + this.attributeKeyNode.value());
        }
        // Example: for a STRING attribute and operators [=, !=, <, >], only [=, !=] remain; an
        // attribute of any type other than BOOLEAN, STRING or ENUM keeps all four.
        List<Object> filteredOperators = filterRelationalOperator(type, operators);
        AutomataNode automataStateNodeWithValue = new AutomataNode(newKey, filteredOperators);
        transitionMap.computeIfAbsent(automataNodeKey, x -> new HashSet<>()).add(automataStateNodeWithValue);
        buildAutoCompleteAutomata(transition, newKey, visitedNode);
    }

    /**
     * Adds the state where the user types the attribute's value; the node holds the transition's
     * first value as its suggestion.
     */
    private void handleRHS(SimplifiedATNNode transition, AutomataNodeKey automataNodeKey,
                                          Set<AutomataNodeKey> visitedNode) {
        AutomataNodeKey.Builder keyBuilder = new AutomataNodeKey.Builder();
        keyBuilder.ruleId(transition.ruleId());
        keyBuilder.resourceType(currentResourceType);
        AutomataNodeKey newKey = keyBuilder.build(AutomataState.ATTRIBUTE_VALUE);
        List<Object> values = Lists.newArrayList(transition.values().iterator().next());
        AutomataNode automataStateNodeWithValue = new AutomataNode(newKey, values);
        transitionMap.computeIfAbsent(automataNodeKey, x -> new HashSet<>()).add(automataStateNodeWithValue);
        buildAutoCompleteAutomata(transition, newKey, visitedNode);
    }

    /**
     * Offers every logical operator of the transition from one state per rule and resource type.
     */
    private void handleLogicalOperator(SimplifiedATNNode transition, AutomataNodeKey automataNodeKey,
                                       Set<AutomataNodeKey> visitedNode) {
        AutomataNodeKey.Builder keyBuilder = new AutomataNodeKey.Builder();
        keyBuilder.ruleId(transition.ruleId());
        keyBuilder.resourceType(currentResourceType);
        AutomataNodeKey newKey = keyBuilder.build(AutomataState.LOGICAL_OPERATOR);
        List<Object> logicalOperators = Lists.newArrayList(transition.values());
        AutomataNode automataStateNodeWithValue = new AutomataNode(newKey, logicalOperators);
        transitionMap.computeIfAbsent(automataNodeKey, x -> new HashSet<>()).add(automataStateNodeWithValue);
        buildAutoCompleteAutomata(transition, newKey, visitedNode);
    }

    /**
     * Creates the WITH state for the current resource type. The successors the recursion builds
     * for it are replaced in build() by the related resource types.
     */
    private void handleWith(SimplifiedATNNode transition, AutomataNodeKey automataNodeKey,
                            Set<AutomataNodeKey> visitedNode) {

        AutomataNodeKey.Builder keyBuilder = new AutomataNodeKey.Builder();
        keyBuilder.resourceType(currentResourceType);
        AutomataNodeKey newKey = keyBuilder.value(WITH).build(AutomataState.KEYWORD);
        AutomataNode automataValueWithValueNode = new AutomataNode(newKey);
        transitionMap.computeIfAbsent(automataNodeKey, x -> new HashSet<>()).add(automataValueWithValueNode);
        buildAutoCompleteAutomata(transition, newKey, visitedNode);
    }

    /**
     * Core of the walk: given a simplified node and the automaton key it stands for, it dispatches
     * every outgoing transition to its handler, and each handler links a new node under this key
     * and recurses.
     */
    private void buildAutoCompleteAutomata(SimplifiedATNNode simplifiedATNNode, AutomataNodeKey automataNodeKey,
                                           Set<AutomataNodeKey> visitedNode) {


        // A key already expanded is not walked again. The next line only makes sure the key has an
        // entry and leaves its transitions as they are.
        if (visitedNode.contains(automataNodeKey)) {
            transitionMap.computeIfAbsent(automataNodeKey, x -> new HashSet<>()).addAll(transitionMap.get(automataNodeKey));
            return;
        } else {
            visitedNode.add(automataNodeKey);
        }


        // Each node reached must have an entry in the simplified transition map; a missing one
        // makes get return null and the loop fail.
        for (SimplifiedATNNode transition : simplifiedATN.transitionMap().get(simplifiedATNNode)) {

            // The order of checks decides overlaps. EOF comes first, and isPunctuation excludes
            // the relational operator rule so an "=" there is treated as an operator. A transition
            // matching no check adds nothing.
            if (isEOF(transition)) {
                handleEOF(automataNodeKey);
            } else if (isKeyWord(transition)) {
                handleKeyWord(transition, automataNodeKey, visitedNode);
            } else if (isKeyWordSet(transition)) {
                handleKeyWordSet(transition, automataNodeKey, visitedNode);
            } else if (forkGraph(transition)) { //either highLevelEntityName or about resource
                handleForkGraph(transition, automataNodeKey, visitedNode);
            } else if (isPunctuation(transition)) { //either "(" or "," or ")" or "="
                handlePunctuations(transition, automataNodeKey, visitedNode);
            } else if (isTagName(transition)) { //Tag name
                handleTag(transition, automataNodeKey, visitedNode);
            } else if (isAttribute(transition)){ //Attribute name
                handleAttribute(transition, automataNodeKey, visitedNode);
            } else if (isRelationalOperator(transition)) {
                handleRelationalOperator(transition, automataNodeKey, visitedNode);
            } else if (isRHS(transition)) {
                handleRHS(transition, automataNodeKey, visitedNode);
            } else if (isLogicalOperator(transition)) {
                handleLogicalOperator(transition, automataNodeKey, visitedNode);
            } else if (isWith(transition)) {
                handleWith(transition, automataNodeKey, visitedNode);
            }
        }
    }

    private boolean isEOF(SimplifiedATNNode node) {
        // Like the other checks, this reads only the first value of the transition, so nodes are
        // expected to have at least one value.
        return node.values().iterator().next().equals("EOF");
    }

    private boolean forkGraph(SimplifiedATNNode transition) {
        return transition.ruleId() == AlertPolicyParser.RULE_resource;
    }

    private boolean isKeyWord(SimplifiedATNNode node) {
        return node.ruleId() == AlertPolicyParser.RULE_action || node.ruleId() == AlertPolicyParser.RULE_policy;
    }

    private boolean isKeyWordSet(SimplifiedATNNode node) {
        return node.ruleId() == AlertPolicyParser.RULE_aggregationFunction;
    }

    /**
     * Tag names are recognised by their rule and by a value equal to the TAG token's symbolic name
     * in the parser vocabulary.
     */
    private boolean isTagName(SimplifiedATNNode node) {
        return node.ruleId() == AlertPolicyParser.RULE_tag &&
                node.values().iterator().next().equals(AlertPolicyParser.VOCABULARY.getSymbolicName(AlertPolicyParser.TAG));
    }

    private boolean isPunctuation(SimplifiedATNNode node) {
        return node.ruleId() != AlertPolicyParser.RULE_relationalOperator && (node.values().iterator().next().equals(",") ||
                node.values().iterator().next().equals("(") ||
                node.values().iterator().next().equals(")") ||
                node.values().iterator().next().equals("="));
    }
    private boolean isAttribute(SimplifiedATNNode node) {
        // The subexpression rule covers both sides of a comparison, and the first value,
        // "ATTRIBUTE" or "ATTRIBUTE_VALUE", tells them apart.
        return node.ruleId() == AlertPolicyParser.RULE_subexpression && node.values().iterator().next().equals("ATTRIBUTE");
    }
    private boolean isRelationalOperator(SimplifiedATNNode node) {
        return node.ruleId() == AlertPolicyParser.RULE_relationalOperator;
    }
    private boolean isRHS(SimplifiedATNNode node) {
        return node.ruleId() == AlertPolicyParser.RULE_subexpression && node.values().iterator().next().equals("ATTRIBUTE_VALUE");
    }
    private boolean isLogicalOperator(SimplifiedATNNode node) {
        return node.ruleId() == AlertPolicyParser.RULE_logicalOperator;
    }

    private boolean isWith(SimplifiedATNNode node) {
        // Matches on the value alone, whatever the rule. The dispatch checks it last, so a WITH
        // value under a rule matched earlier goes to that handler instead.
        return node.values().iterator().next().equals(WITH);
    }

    // Boolean, string and enum attributes only support the equality operators
    private List<Object> filterRelationalOperator(Type type, List<Object> operators) {
        if (type != Type.BOOLEAN && type != Type.STRING && type != Type.ENUM) {
            return operators;
        }

        List<Object> booleanOperators = Lists.newArrayList("=", "!=");
        // Both "=" and "!=" must be in the grammar's operator list; otherwise the grammar and this
        // filter disagree and building fails.
        if (operators.containsAll(booleanOperators)) {
            return booleanOperators;
        } else {
            throw new RuntimeException("Boolean / String related operators " +
                    Arrays.toString(booleanOperators.toArray()) + " are not valid set of operators supported in alert policy");
        }
    }
}
