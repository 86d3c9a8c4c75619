/*
 * Evaluates a parsed alert policy against a resource relationship graph and reports whether the
 * alert fires, along with the resources and attribute values behind that answer. executePolicy
 * builds a fresh visitor for each call and walks the parse tree with it. Each scoped expression
 * first resolves its resource pattern into concrete tag combinations, either from the graph root
 * or from the resources that satisfied the enclosing scope. It then evaluates the condition once
 * per combination and combines the results with the ALL or ANY aggregation. While walking, the
 * visitor fills maps for the root resource, the parent-to-child hierarchy, the first condition
 * text per resource type, and the attribute values of satisfying resources; the result object
 * reads these maps afterwards.
 */
package com.welridor.smm.kafka.alerts.policy.impl.v1.execution;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.Lists;
import com.welridor.smm.kafka.ResourceType;
import com.welridor.smm.kafka.alerts.attribute.ResourceAttribute;
import com.welridor.smm.kafka.alerts.attribute.ResourceAttributeTags;
import com.welridor.smm.kafka.alerts.attribute.ResourceAttributeTemplate;
import com.welridor.smm.kafka.alerts.attribute.ResourceAttributeValue;
import com.welridor.smm.kafka.alerts.attribute.ResourceTag;
import com.welridor.smm.kafka.alerts.attribute.registry.AttributeRegistry;
import com.welridor.smm.kafka.alerts.attribute.registry.impl.ClusterReplicationAttributeRegistry;
import com.welridor.smm.kafka.alerts.dto.autocomplete.impl.v1.resource.ResourceRelationshipGraph;
import com.welridor.smm.kafka.alerts.dto.autocomplete.impl.v1.resource.ResourceRelationshipNode;
import com.welridor.smm.kafka.alerts.exception.PolicyExecutionException;
import com.welridor.smm.kafka.alerts.exception.ResourceNotFoundException;
import com.welridor.smm.kafka.alerts.policy.PolicyExecutable;
import com.welridor.smm.kafka.alerts.policy.PolicyExecutor;
import com.welridor.smm.kafka.alerts.policy.impl.v1.AlertPolicyParser;
import com.welridor.smm.kafka.alerts.policy.impl.v1.AlertPolicyParserBaseVisitor;
import com.welridor.smm.kafka.alerts.service.ResourceAttributeService;
import com.welridor.smm.kafka.alerts.service.ResourceRelationshipService;
import com.welridor.smm.kafka.alerts.service.TargetClusterId;
import com.welridor.smm.kafka.alerts.util.type.Type;
import com.welridor.smm.kafka.alerts.util.type.TypeHandler;
import com.welridor.smm.kafka.alerts.util.type.TypeHandlers;
import com.welridor.smm.kafka.notification.api.Resource;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.inject.Inject;

import org.antlr.v4.runtime.tree.ParseTree;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation of executing a policy.
 *
 */
public class PolicyExecutorImpl implements PolicyExecutor {
    /**
     * The two services are only read; all per-execution state lives in the visitor that
     * executePolicy creates on each call.
     */
    private static final Logger LOG = LoggerFactory.getLogger(PolicyExecutorImpl.class);
    private ResourceRelationshipService resourceRelationshipService;
    private ResourceAttributeService resourceAttributeService;

    @Inject
    public PolicyExecutorImpl(ResourceRelationshipService resourceRelationshipService, ResourceAttributeService resourceAttributeService) {
        this.resourceRelationshipService = resourceRelationshipService;
        this.resourceAttributeService = resourceAttributeService;
    }

    @Override
    public PolicyExecutionResultImpl executePolicy(PolicyExecutable policyExecutable) {
        // The cast throws ClassCastException for any other PolicyExecutable implementation,
        // because the parse tree is only reachable through PolicyExecutableImpl.
        PolicyExecutableImpl policyExecutableImpl = (PolicyExecutableImpl) policyExecutable;
        ParseTree parseTree = policyExecutableImpl.parseTree();
        // The relationship graph is fetched again on every execution, and the visitor gets its own
        // copy of the reference, so no traversal state carries over between policies.
        PolicyExecutorVisitor policyExecutorVisitor = new PolicyExecutorVisitor(resourceRelationshipService.getResourceRelationshipGraph(),
                resourceAttributeService);
        // visit returns the aggregated Boolean of the whole tree; it is auto-unboxed here, and
        // every getter read below returns state that this single walk populated.
        boolean triggerAlert = policyExecutorVisitor.visit(parseTree);
        return new PolicyExecutionResultImpl(triggerAlert,
                                             policyExecutorVisitor.rootResource(),
                                             policyExecutorVisitor.policySatisfyingResources(), policyExecutorVisitor
                                                     .resourceTypeToConditionMap(), policyExecutorVisitor
                                                     .resourceHierarchy(),
                                             policyExecutorVisitor.resourceToAttributeValues(),
                                             policyExecutorVisitor.terminalResourceType());
    }

    /**
     * Each visit method returns whether its subtree holds for the resource being evaluated. The
     * visit methods share mutable fields, so they depend on the parser's child order: a scope's
     * resource and tags are visited before its condition.
     */
    private static class PolicyExecutorVisitor extends AlertPolicyParserBaseVisitor<Boolean> {
        private ObjectMapper objectMapper = new ObjectMapper();
        /**
         * ANTLR literal and display names keep their surrounding single quotes; stripping them
         * lets these constants be compared directly with token text and aggregation text.
         */
        private static final String ALL = removeQuotes(AlertPolicyParser.VOCABULARY.getDisplayName(AlertPolicyParser.ALL));
        private static final String ANY = removeQuotes(AlertPolicyParser.VOCABULARY.getDisplayName(AlertPolicyParser.ANY));
        private static final String AND = removeQuotes(AlertPolicyParser.VOCABULARY.getLiteralName(AlertPolicyParser.AND));
        private static final String OR = removeQuotes(AlertPolicyParser.VOCABULARY.getLiteralName(AlertPolicyParser.OR));
        private static final String CLUSTER = "CLUSTER";
        private ResourceType rootResourceType;
        /**
         * Stays ANY unless the root resource's tag block names a specific resource, in which case
         * visitTags replaces it with that name.
         */
        private String rootResourceName = ANY;

        /**
         * Holds the type from the enclosing scope; nested resolution uses it to look up the parent
         * nodes whose neighbours are the current resources.
         */
        private ResourceType previouslyVisitedResourceType;
        private ResourceType currentResourceType;

        /**
         * Reset to ANY at the start of each scope and cleared to null after the scope is
         * evaluated; any other value leaves the per-resource result from the first iteration
         * unchanged.
         */
        private String aggregationFunction;
        private String serializedCurrentResolvedResources;
        /**
         * Reset for each scope after its resources are resolved, so resolveResource still sees the
         * previous scope's satisfying set when it decides whether to stop early.
         */
        private Set<Resource> policySatisfyingResources;
        /**
         * Null until the first scope resolves its resources; resolveResource uses this null to
         * choose resolution from the graph root rather than from parent resources.
         */
        private List<Map<ResourceTag, String>> previouslySeenResources;
        private ResourceRelationshipGraph resourceRelationshipGraph;
        private ResourceAttributeService resourceAttributeService;

        /**
         * Only the first condition text seen for each type is kept, because putIfAbsent does not
         * overwrite.
         */
        private Map<ResourceType, String> resourceTypeToConditionMap = new HashMap<>();
        /**
         * Maps each parent resource to its resolved children; a later put for the same parent
         * replaces the earlier children.
         */
        private Map<Resource, Set<Resource>> resourceHierarchy = new HashMap<>();
        private Map<Resource, Map<String, ResourceAttributeValue>> resourceToAttributeValues = new HashMap<>();
        /**
         * Collects attribute values for the single resolved resource being evaluated; it is merged
         * into resourceToAttributeValues only when that resource satisfies the condition.
         */
        private Map<Resource, Map<String, ResourceAttributeValue>> currentResourceToAttributeValues;
        /**
         * Tag name to regex pattern for the current scope, with the policy's quotes removed;
         * created fresh by each scope visit.
         */
        private Map<String, String> resourceTags = null;
        /**
         * Tag name to concrete value for the resource being evaluated; generateTags copies it into
         * the attribute lookup.
         */
        private Map<String, String> currentResolvedResources;
        /**
         * Set when the current tag block contains a name tag, so visitTags knows whether to keep
         * the default name pattern.
         */
        private boolean hasNameTag = false;

        PolicyExecutorVisitor(ResourceRelationshipGraph resourceRelationshipGraph,
                              ResourceAttributeService resourceAttributeService) {
            this.resourceRelationshipGraph = resourceRelationshipGraph;
            this.resourceAttributeService = resourceAttributeService;
        }

        @Override
        public Boolean visitAggregationFunction(AlertPolicyParser.AggregationFunctionContext ctx) {
            // The first child's text is the function keyword, which the ALL and ANY checks in
            // visitExpressionWithScope compare against.
            aggregationFunction = ctx.getChild(0).getText();
            // Only replaces the root name when it is null; with the initial ANY value this branch
            // does not change the root name.
            if (rootResourceName == null) {
                rootResourceName = aggregationFunction;
            }
            return visitChildren(ctx);
        }

        @Override
        public Boolean visitResource(AlertPolicyParser.ResourceContext ctx) {
            // Shifts the type seen by the enclosing scope into previouslyVisitedResourceType
            // before recording the new one, so nested resolution knows both the parent type and
            // the child type.
            previouslyVisitedResourceType = currentResourceType;
            currentResourceType = ResourceType.valueOf(ctx.getText());
            // The first resource type visited becomes the root of the reported result; later
            // scopes leave it alone.
            if (rootResourceType == null) {
                rootResourceType = currentResourceType;
            }
            return visitChildren(ctx);
        }

        @Override
        public Boolean visitTag(AlertPolicyParser.TagContext ctx) {
            // Tag children are expected as name, separator, value, so children 0 and 2 are the tag
            // name and its quoted value.
            String tagName = ctx.getChild(0)
                                     .getText();
            String tagValue = ctx.getChild(2)
                                      .getText();
            if (tagName.equals("name")) {
                hasNameTag = true;
            }
            // Double quotes are stripped, so a policy value written as "orders.*" is stored as the
            // regex orders.* and later matched against whole node values.
            resourceTags.put(tagName, tagValue.replaceAll("\"", ""));
            return visitChildren(ctx);
        }

        @Override
        public Boolean visitTags(AlertPolicyParser.TagsContext ctx) {
            // Cleared before the children run so visitTag can report whether this block names the
            // resource.
            hasNameTag = false;
            boolean result = visitChildren(ctx);
            // A tag block without a name tag drops the default ".*", so resolution then resolves
            // only the tags that were written. A scope with no tag block never reaches here and
            // keeps ".*" for every name.
            if (!hasNameTag) {
                resourceTags.remove("name");
            } else {
                // Only the root scope's name is reported in rootResource; names given in nested
                // scopes do not replace it.
                if (rootResourceType == currentResourceType){
                    rootResourceName = resourceTags.get("name");
                }
            }
            return result;
        }

        @Override
        public Boolean visitExpressionWithScope(AlertPolicyParser.ExpressionWithScopeContext ctx) {
            // Stays false when resolution yields no resources, so an empty match never triggers
            // the alert.
            boolean result = false;
            resourceTags = new HashMap<>();
            // Defaults the name to match everything; visitTags removes it when the policy gives
            // tags but no name.
            resourceTags.put("name", ".*");
            aggregationFunction = ANY;
            //visiting resource context to set the `currentResourceType`
            visit(ctx.getChild(0));
            // Must run before policySatisfyingResources is reset on the next lines, because
            // resolveResource checks the previous scope's satisfying set.
            List<Map<ResourceTag, String>> resources = resolveResource();
            previouslySeenResources = Lists.newArrayList();
            policySatisfyingResources = new HashSet<>();
            for (int i = 0; i < resources.size(); i++) {
                // Converts tag objects to their names, e.g. {cluster tag -> a, topic tag -> t1}
                // becomes {cluster=a, topic=t1}, which is the form generateTags passes to the
                // attribute service.
                currentResolvedResources = resources.get(i)
                                                   .entrySet()
                                                   .stream()
                                                   .collect(Collectors.toMap(tag -> tag.getKey().name(), Map.Entry::getValue));
                // This serialized name identifies the resource in policySatisfyingResources, in
                // the attribute map and in the hierarchy keys built during resolution.
                serializedCurrentResolvedResources = serializeResourceMap(resources.get(i));
                resourceTypeToConditionMap.putIfAbsent(currentResourceType, ctx.getChild(1).getText());
                // Fresh per resource so that a failing resource's attribute values are never
                // merged into the reported values.
                currentResourceToAttributeValues = new HashMap<>();
                // Child 1 is the condition; it is evaluated once for each resolved resource, with
                // the current tag and value fields set above.
                boolean resolvedResourceExecutionResult = visit(ctx.getChild(1));
                LOG.debug("Result of executing for resource : " + resources.get(i) + " is " + resolvedResourceExecutionResult);
                if (resolvedResourceExecutionResult) {
                    policySatisfyingResources.add(new Resource(currentResourceType, serializedCurrentResolvedResources));
                    resourceToAttributeValues.putAll(currentResourceToAttributeValues);
                }
                // The first result seeds the aggregate, so ALL starts from the first outcome
                // rather than from true.
                if (i == 0) {
                    result = resolvedResourceExecutionResult;
                }
                // ALL stops at the first failing resource and returns false; e.g. results true,
                // false, true stop after the second, and later resources are neither evaluated nor
                // added to the satisfying set.
                if (ALL.equals(aggregationFunction)) {
                    //check with each seen resource.
                    result &= resolvedResourceExecutionResult;
                    if (!result) {
                        return false;
                    }
                } else if (ANY.equals(aggregationFunction)) {
                    result |= resolvedResourceExecutionResult;
                }
                // Only satisfying resources become parents for the next nested scope, so a nested
                // condition is checked only under resources that passed here.
                if (resolvedResourceExecutionResult) {
                    previouslySeenResources.add(resources.get(i));
                }
            }
            // for nested policies
            aggregationFunction = null;
            // The early return on an ALL failure skips the reset of aggregationFunction above.
            return result;
        }

        @Override
        public Boolean visitExpression(AlertPolicyParser.ExpressionContext ctx) {
            // Without a middle operator the expression has a single operand, and the default
            // aggregation (AND of children) supplies its result.
            if (ctx.middle != null) {
                // Both operands are visited before being combined, so every subexpression records
                // its attribute value even when the left side alone would decide the outcome.
                Boolean leftExpression = visitChildren(ctx.left);
                String logicalOperator = ctx.middle.getText();
                Boolean rightExpression = visitChildren(ctx.right);
                if (logicalOperator.equals(AND)) {
                    return leftExpression && rightExpression;
                } else if (logicalOperator.equals(OR)) {
                    return leftExpression || rightExpression;
                } else {
                    // Operators other than the two literal tokens are rejected instead of being
                    // treated as false.
                    throw new PolicyExecutionException("Invalid logical operator : " + logicalOperator);
                }
            } else {
                return visitChildren(ctx);
            }
        }

        @Override
        public Boolean visitSubexpression(AlertPolicyParser.SubexpressionContext ctx) {
            // The subexpression is read as attribute, operator, value, and is evaluated against
            // the resource currently selected by visitExpressionWithScope.
            try {
                String attributeName = ctx.left.getText();
                String relationalOperator = ctx.middle.getText();
                String attributeValue = ctx.right.getText();
                // The template decides whether the comparison is done by the attribute service or
                // locally by a type handler.
                ResourceAttributeTemplate resourceAttributeTemplate = resourceAttributeService.resourceAttributeTemplate(
                        currentResourceType, attributeName);
                ResourceAttributeTags tags = generateTags(resourceAttributeTemplate,
                        relationalOperator, attributeValue);
                ResourceAttribute resourceAttribute = resourceAttributeService
                        .resourceAttribute(currentResourceType, attributeName, tags);

                boolean result;
                // When the template declares operator and value tags, the service receives them
                // and the attribute value itself is the boolean outcome; otherwise the raw value
                // is compared here.
                if (requiresOperatorAndRHS(resourceAttributeTemplate)) {
                    result = (boolean) resourceAttribute.resourceAttributeValue().value();
                } else {
                    // The handler is picked from the template's declared value type, so the
                    // literal on the right is interpreted as that type.
                    TypeHandler typeHandler = TypeHandlers.getTypeHandler(resourceAttribute
                            .resourceAttributeTemplate().valueType());
                    result = typeHandler.handleRelationalOperation(resourceAttribute.resourceAttributeValue().value(),
                            relationalOperator, attributeValue);
                }

                // Built from the same serialized name as the satisfying-resource entry, so the
                // recorded values line up with it.
                Resource resource = new Resource(currentResourceType, serializedCurrentResolvedResources);
                // A failed comparison clears the value's message before it is stored.
                if (!result) {
                    resourceAttribute.resourceAttributeValue().resetMessage();
                }
                // Values are keyed by template name, so a second condition on the same attribute
                // for the same resource replaces the first.
                currentResourceToAttributeValues.computeIfAbsent(resource,
                        missingResource -> new HashMap<>())
                        .put(resourceAttribute.resourceAttributeTemplate().name(),
                             resourceAttribute.resourceAttributeValue());
                LOG.debug("Subexpression : " + attributeName + relationalOperator + attributeValue + " of value : " + resourceAttribute
                        .resourceAttributeValue().value() + " results to " + result);
                return result;
            } catch (ResourceNotFoundException e) {
                // A missing resource aborts the whole execution instead of counting as a false
                // condition.
                throw new PolicyExecutionException(e);
            }
        }

        private ResourceAttributeTags generateTags(ResourceAttributeTemplate resourceAttributeTemplate,
                                                   String relationalOperator,
                                                   String attributeValue) {
            // Copies the resolved tag values so that adding operator and value never changes
            // currentResolvedResources.
            Map<String, String> tags = new HashMap<>(currentResolvedResources);
            if (requiresOperatorAndRHS(resourceAttributeTemplate)) {
                tags.put("operator", relationalOperator);
                tags.put("value", attributeValue);
            }
            return new ResourceAttributeTags(tags);
        }

        /**
         * Returns one tag map per concrete resource matching the current scope's pattern, and
         * records hierarchy entries as a side effect. The branch depends on whether this is the
         * first scope and on the shape of the parent resources.
         */
        private List<Map<ResourceTag, String>> resolveResource() {
            //We can have multiple resources per key value pair like topic=*
            List<Map<ResourceTag, String>> tagToResolvedResourceMaps = new ArrayList<>();
            // A nested scope with no satisfying parents resolves nothing, which makes
            // visitExpressionWithScope return false without evaluating the condition.
            if (previouslySeenResources != null && policySatisfyingResources.isEmpty()) {
                //since none of the previously seen resources satisfy the policy up until now,
                // it's best to not evaluate further since ALL resources need to satisfy policy for ALL aggregation and
                // at least on should for ANY aggregation function to return true
                return Collections.emptyList();
            }
            // The cluster type resolves to a single synthetic resource whose name tag holds
            // CLUSTER, without consulting the graph.
            if (currentResourceType == ResourceType.CLUSTER) {
                Map<ResourceTag, String> resolvedTagMap = new HashMap<>();
                ResourceTag clusterTag = new ResourceTag(currentResourceType, "name", AttributeRegistry.ROOT_TAG);
                resolvedTagMap.put(clusterTag, CLUSTER);
                tagToResolvedResourceMaps.add(resolvedTagMap);
                // Recorded as a leaf with no children, so the cluster appears in the hierarchy
                // even when nothing nests under it.
                populateResourceHierarchy(new Resource(ResourceType.CLUSTER, CLUSTER), null, Collections.emptyList());
            } else if (previouslySeenResources == null) {
                // The first scope starts from the graph root and walks the resource type's tags in
                // the order the attribute service returns them.
                ResourceRelationshipNode rootNode = resourceRelationshipGraph.rootNode();
                // Each tag is a hop: the first resolved tag hangs off the root, and each later one
                // off the value of the tag before it.
                List<ResourceTag> allResourceTags = resourceAttributeService.resourceTags(currentResourceType);
                ResourceTag previousTag = null;
                for (ResourceTag tag : allResourceTags) {
                    // While nothing has resolved yet, each tag is tried as a hop from the root; a
                    // tag with no pattern in resourceTags resolves to nothing and the next tag is
                    // tried.
                    if (tagToResolvedResourceMaps.isEmpty()) {
                        Object filterTag = null;
                        // These tags restrict the root's neighbours to nodes tagged with the given
                        // marker, so only nodes carrying that tag are taken.
                        if (tag.name().equals("targetCluster")) {
                            filterTag = "targetCluster";
                        } else if (tag.name().equals("cluster")) {
                            filterTag = ResourceType.CLUSTER_REPLICATION;
                        }
                        //connects to root -> allResourceTags.get(0) e.g. cluster -> VA
                        List<String> resolvedResources = resources(tag, rootNode, filterTag);
                        // Each root-level match starts its own combination, e.g. cluster pattern
                        // .* matching a and b gives [{cluster=a}, {cluster=b}].
                        tagToResolvedResourceMaps = resolvedResources.stream().map(resource -> {
                            Map<ResourceTag, String> map = new HashMap<>();
                            map.put(tag, resource);
                            return map;
                        }).collect(Collectors.toList());
                    } else if (resourceTags.containsKey(tag.name())) {
                        // Every partial combination is extended by the neighbours of its previous
                        // tag's value, so [{cluster=a}, {cluster=b}] with topics t1 under a and
                        // t2, t3 under b become three maps.
                        List<Map<ResourceTag, String>> tempResolvedResources = new ArrayList<>();
                        for (Map<ResourceTag, String> map : tagToResolvedResourceMaps) {
                            // The previous tag's value locates the start node for the next hop in
                            // the transition map.
                            String previousResource = map.get(previousTag);
                            //creating an intermediate node to the next possible hops
                            ResourceRelationshipNode startNode = new ResourceRelationshipNode(previousTag.resourceType(), previousResource);
                            //not actually filter tag, just trying to tag the root node at the beginning.
                            Object filterTag = null;
                            // Cluster replication graph nodes carry extra tags, so the start node
                            // and filter are set to match the edge being followed.
                            if (currentResourceType == ResourceType.CLUSTER_REPLICATION) {
                                if (tag.name().equals("topic")
                                        && previousTag.resourceType() == ResourceType.CLUSTER && previousTag.name().equals("cluster")) {
                                    startNode.tag(currentResourceType);
                                } else if (tag.resourceType().equals(ResourceType.CLUSTER) && tag.name().equals("sourceCluster")) {
                                    // The source cluster hop is filtered by the target cluster id
                                    // already resolved in this combination, so only sources
                                    // replicating to that target are kept.
                                    startNode.tag("targetCluster");
                                    //Need to filtering the resources when retrieving the resources based on cluster id of the resource.
                                    String targetClusterId = map.get(ClusterReplicationAttributeRegistry.getTargetClusterTag());
                                    filterTag = new TargetClusterId(targetClusterId);
                                } else if (tag.resourceType().equals(ResourceType.TOPIC) && previousTag.resourceType().equals(ResourceType.CLUSTER) && previousTag.name().equals("sourceCluster")) {
                                    // Topics under a source cluster are reached from a start node
                                    // tagged with the combination's target cluster id.
                                    String targetClusterId = map.get(ClusterReplicationAttributeRegistry.getTargetClusterTag());
                                    startNode.tag(new TargetClusterId(targetClusterId));
                                }
                            }
                            // A combination whose next hop matches nothing produces no maps, so it
                            // drops out of the result entirely.
                            List<String> resolvedResources = resources(tag, startNode, filterTag);
                            for (String resolvedResource : resolvedResources) {
                                Map<ResourceTag, String> newResolvedResource = new HashMap<>(map);
                                newResolvedResource.put(tag, resolvedResource);
                                tempResolvedResources.add(newResolvedResource);
                            }
                        }
                        // Replaced as a whole, so only combinations that resolved every tag
                        // written so far survive.
                        tagToResolvedResourceMaps = tempResolvedResources;
                    }
                    // Advances even for tags skipped because they have no pattern; the next hop
                    // then starts from that tag.
                    previousTag = tag;
                }
                // Each fully resolved resource is recorded as a hierarchy leaf under its
                // serialized name.
                if (isNotEmpty(tagToResolvedResourceMaps)) {
                    for (Map<ResourceTag, String> resourceMap : tagToResolvedResourceMaps) {
                        String serializedResourceName = serializeResourceMap(resourceMap);
                        populateResourceHierarchy(new Resource(currentResourceType, serializedResourceName), null, Collections.emptyList());
                    }
                }
            } else if (hasNameTag(previouslySeenResources.iterator().next())) {
                // Parents that carry a name tag are looked up as graph nodes of the parent type by
                // that name.
                ResourceTag nameTag = new ResourceTag(previouslyVisitedResourceType, "name", AttributeRegistry.ROOT_TAG);
                for (Map<ResourceTag, String> previouslySeenResourceMap : previouslySeenResources) {
                    String previouslySeenResource = previouslySeenResourceMap.get(nameTag);
                    ResourceRelationshipNode resourceRelationshipNode = new ResourceRelationshipNode(previouslyVisitedResourceType, previouslySeenResource);
                    // Parents missing from the transition map, or with no neighbours of the
                    // current type, yield a null collection, which filterResource turns into an
                    // empty list.
                    Collection<ResourceRelationshipNode> resourceRelationshipNodes = resourceRelationshipGraph.transitionMap()
                            .getOrDefault(resourceRelationshipNode, Collections.emptyMap()).get(currentResourceType);
                    // Nested scopes resolve only the name pattern; other tags written for this
                    // resource are not used here.
                    List<String> filteredResources = filterResource(resourceTags.get("name"), resourceRelationshipNodes, null);
                    //hack for resolving the broker id since we don't learn about all them at the beginning.
                    if (currentResourceType == ResourceType.BROKER &&
                            !isNotEmpty(filteredResources) && isValidBrokerId(resourceTags.get("name"))) {
                        // With no matching broker node, a name that validates as an integer is
                        // taken as the broker id itself.
                        filteredResources = Lists.newArrayList(resourceTags.get("name"));
                    }
                    // Parents with no matching children get no hierarchy entry in this branch.
                    if (isNotEmpty(filteredResources)) {
                        populateResourceHierarchy(new Resource(previouslyVisitedResourceType, previouslySeenResource),
                                currentResourceType, filteredResources);
                    }
                    // Collecting into a set removes duplicate children under one parent; the same
                    // child reached from two parents is still added twice.
                    tagToResolvedResourceMaps.addAll(filteredResources.stream().map(resource -> {
                        // Each child map is keyed by the first tag the attribute service lists for
                        // the current type.
                        ResourceTag tag = resourceAttributeService.resourceTags(currentResourceType).iterator().next();
                        Map<ResourceTag, String> map = new HashMap<>();
                        map.put(tag, resource);
                        return map;
                    }).collect(Collectors.toSet()));
                }
            } else {
                //reached here since the previously seen resource max be in the form {type,*}.
                Pattern pattern = Pattern.compile(resourceTags.get("name"));
                // Parents without a name tag are composite maps, so children are taken from the
                // parent's own entries whose tag belongs to the current type and whose value
                // matches the name pattern.
                for (Map<ResourceTag, String> previouslySeenResourceMap : previouslySeenResources) {
                    Map<ResourceTag, String> map = new HashMap<>();
                    List<String> filteredResources = new ArrayList<>();
                    for (Map.Entry<ResourceTag, String> entry : previouslySeenResourceMap.entrySet()) {
                        if (entry.getKey().resourceType() == currentResourceType) {
                            if (pattern.matcher(entry.getValue()).matches()) {
                                // All matches use the same name key, so if several entries match,
                                // the map keeps the last one put while filteredResources lists
                                // every match.
                                map.put(new ResourceTag(currentResourceType, "name", AttributeRegistry.ROOT_TAG), entry.getValue());
                                filteredResources.add(entry.getValue());
                            }
                        }
                    }
                    String previouslySeenResource = serializeResourceMap(previouslySeenResourceMap);
                    // Unlike the named-parent branch, every parent gets a hierarchy entry here,
                    // with an empty child set when nothing matched.
                    populateResourceHierarchy(new Resource(previouslyVisitedResourceType, previouslySeenResource), currentResourceType, filteredResources);
                    // A map is added for every parent, including an empty map when nothing
                    // matched.
                    tagToResolvedResourceMaps.add(map);
                }
            }
            if (isNotEmpty(tagToResolvedResourceMaps)) {
                LOG.debug("Resolved resource : " + currentResourceType + "=" + resourceTags + " to " + Arrays.toString(tagToResolvedResourceMaps
                        .toArray()));
            }
            return tagToResolvedResourceMaps;
        }

        /**
         * Only the tag's name is checked, so a name tag of any resource type counts.
         */
        private boolean hasNameTag(Map<ResourceTag, String> previouslySeenResourceMap) {
            for (Map.Entry<ResourceTag, String> entry : previouslySeenResourceMap.entrySet()) {
                if (entry.getKey().name().equals("name")) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Returns the first name tag found in iteration order, or null when there is none.
         */
        private ResourceTag extractNameTag(Map<ResourceTag, String> previouslySeenResourceMap) {
            for (Map.Entry<ResourceTag, String> entry : previouslySeenResourceMap.entrySet()) {
                if (entry.getKey().name().equals("name")) {
                    return entry.getKey();
                }
            }
            return null;
        }

        /**
         * Named resources serialize to their name. Others become JSON of tag name to value with
         * sorted keys, e.g. {"cluster":"a","topic":"t"}, so the same combination always gives the
         * same string.
         */
        private String serializeResourceMap(Map<ResourceTag, String> resourceMap) {
            try {
                if (hasNameTag(resourceMap)) {
                    return resourceMap.get(extractNameTag(resourceMap));
                } else {
                    SortedMap<String, String> sortedResolvedResource = new TreeMap<>();
                    resourceMap.forEach((key, value) -> sortedResolvedResource.put(key.name(), value));
                    return objectMapper.writeValueAsString(sortedResolvedResource);
                }
            } catch (IOException e) {
                // Serialization failures end the execution as a policy execution error.
                throw new PolicyExecutionException(e);
            }
        }

        /**
         * Returns the values of nodes whose whole value matches the regex and, when a filter tag
         * is given, whose node tag equals it. A missing pattern or no nodes gives an empty list.
         */
        private List<String> filterResource(String stringPattern, Collection<ResourceRelationshipNode> resourceNodes, Object filterTag) {
            if (resourceNodes == null || resourceNodes.isEmpty() || stringPattern == null || stringPattern.isEmpty()) return Collections.emptyList();
            return resourceNodes.stream().filter(resourceRelationshipNode -> {
                // The pattern is compiled again for every node inside the filter, and an invalid
                // regex throws PatternSyntaxException.
                Pattern pattern = Pattern.compile(stringPattern);
                boolean matchesTag = filterTag == null || filterTag.equals(resourceRelationshipNode.tag());
                // matches() needs the whole value to match, so "ord" does not select "orders"
                // while "ord.*" does.
                return pattern.matcher(resourceRelationshipNode.value()).matches() && matchesTag;
            }).map(ResourceRelationshipNode::value).collect(Collectors.toList());
        }

        /**
         * Resolves one tag hop: the pattern for the tag's name is matched against the neighbours
         * of the given node that have the tag's resource type.
         */
        private List<String> resources(ResourceTag tag, ResourceRelationshipNode resourceRelationshipNode, Object filterTag) {
            // A tag with no pattern yields null here, which filterResource treats as no match.
            String unresolvedResourceName = resourceTags.get(tag.name());
            List<String> resolvedResources = filterResource(unresolvedResourceName,
                    resourceRelationshipGraph.transitionMap().get(resourceRelationshipNode).get(tag.resourceType()), filterTag);
            //hack for resolving the broker id since we don't learn about all them at the beginning.
            if (currentResourceType == ResourceType.BROKER && !isNotEmpty(resolvedResources) && isValidBrokerId(unresolvedResourceName)) {
                // Broker ids that validate as integers are accepted as written when the graph has
                // no matching broker node.
                resolvedResources = Lists.newArrayList(unresolvedResourceName);
            }
            return resolvedResources;
        }

        /**
         * With this default a subtree with no children, such as a token, counts as satisfied, so
         * it never changes the AND below.
         */
        @Override
        protected Boolean defaultResult() {
            return true;
        }

        /**
         * Children are combined with AND, so a node whose visit is not overridden holds only when
         * every child holds.
         */
        @Override
        protected Boolean aggregateResult(Boolean aggregate, Boolean nextResult) {
            return aggregate && nextResult;
        }

        /**
         * Validity is whatever the integer type handler accepts, e.g. "3" passes and "b3" does
         * not.
         */
        private boolean isValidBrokerId(String brokerId) {
            TypeHandler typeHandler = TypeHandlers.getTypeHandler(Type.INTEGER);
            return typeHandler.validate(brokerId);
        }

        /**
         * A null or empty child list records the parent with an empty child set.
         */
        private void populateResourceHierarchy(Resource parentResource, ResourceType childResourceType, List<String> childResourceValues) {
            Set<Resource> childResources = new HashSet<>();
            if (childResourceValues != null && !childResourceValues.isEmpty()) {
                for (String resourceValue : childResourceValues) {
                    childResources.add(new Resource(childResourceType, resourceValue));
                }
            }
            resourceHierarchy.put(parentResource, childResources);
        }


        /**
         * Built from the first resource type visited and the name from its tag block, or ANY when
         * none was given.
         */
        Resource rootResource() {
            return new Resource(rootResourceType, rootResourceName);
        }

        /**
         * Holds only the set built by the last scope, since each scope replaces it.
         */
        Set<Resource> policySatisfyingResources() {
            return policySatisfyingResources;
        }

        Map<ResourceType, String> resourceTypeToConditionMap() {
            return resourceTypeToConditionMap;
        }

        Map<Resource, Set<Resource>> resourceHierarchy() {
            return resourceHierarchy;
        }

        Map<Resource, Map<String, ResourceAttributeValue>> resourceToAttributeValues() {
            return resourceToAttributeValues;
        }

        /**
         * The type of the last resource visited, which is the innermost scope of the policy.
         */
        ResourceType terminalResourceType() {
            return currentResourceType;
        }

        private boolean isNotEmpty(Collection<?> collection) {
            return collection != null && !collection.isEmpty();
        }

        private static String removeQuotes(String str) {
            return str.replaceAll("'", "");
        }

        /**
         * Both tags must be declared; a template with only one of them is compared locally.
         */
        private boolean requiresOperatorAndRHS(ResourceAttributeTemplate resourceAttributeTemplate) {
            return resourceAttributeTemplate.tags().contains("operator") &&
                    resourceAttributeTemplate.tags().contains("value");
        }
    }
}
