/*
 * Validates an alert policy string in two stages. First it parses the string with the
 * ANTLR-generated lexer and parser, which stop at the first syntax error. Then it walks the parse
 * tree with a listener that checks the meaning of each resource clause against the relationship,
 * attribute-template and topic-config services. While walking, the listener builds per-resource
 * condition hints and resource hints in source order. Finally it returns the parse tree, wrapped
 * as an executable, together with the collected policy hint; any Exception raised along the way is
 * rethrown as PolicyValidationException.
 */
package com.welridor.smm.kafka.alerts.policy.impl.v1.validation;

import com.welridor.smm.kafka.ResourceType;
import com.welridor.smm.kafka.alerts.attribute.ResourceAttributeTemplate;
import com.welridor.smm.kafka.alerts.attribute.ResourceTag;
import com.welridor.smm.kafka.alerts.attribute.registry.AttributeRegistry;
import com.welridor.smm.kafka.alerts.attribute.registry.impl.ClusterReplicationAttributeRegistry;
import com.welridor.smm.kafka.alerts.dto.AlertPolicy;
import com.welridor.smm.kafka.alerts.dto.autocomplete.impl.v1.ResourceAttribute;
import com.welridor.smm.kafka.alerts.dto.autocomplete.impl.v1.hint.ConditionHint;
import com.welridor.smm.kafka.alerts.dto.autocomplete.impl.v1.hint.LogicalOperatorHint;
import com.welridor.smm.kafka.alerts.dto.autocomplete.impl.v1.hint.PolicyHintImpl;
import com.welridor.smm.kafka.alerts.dto.autocomplete.impl.v1.hint.RelationalOperatorHint;
import com.welridor.smm.kafka.alerts.dto.autocomplete.impl.v1.hint.ResourceHint;
import com.welridor.smm.kafka.alerts.dto.autocomplete.impl.v1.hint.ResourceTagHint;
import com.welridor.smm.kafka.alerts.exception.InvalidPolicyTagException;
import com.welridor.smm.kafka.alerts.exception.PolicyValidationException;
import com.welridor.smm.kafka.alerts.exception.ResourceNotFoundException;
import com.welridor.smm.kafka.alerts.policy.PolicyValidationResult;
import com.welridor.smm.kafka.alerts.policy.PolicyValidator;
import com.welridor.smm.kafka.alerts.policy.impl.v1.AlertPolicyLexer;
import com.welridor.smm.kafka.alerts.policy.impl.v1.AlertPolicyParser;
import com.welridor.smm.kafka.alerts.policy.impl.v1.AlertPolicyParserBaseListener;
import com.welridor.smm.kafka.alerts.policy.impl.v1.execution.PolicyExecutableImpl;
import com.welridor.smm.kafka.alerts.service.ResourceAttributeService;
import com.welridor.smm.kafka.alerts.service.ResourceRelationshipService;
import com.welridor.smm.kafka.alerts.util.type.TypeHandler;
import com.welridor.smm.kafka.alerts.util.type.TypeHandlers;
import com.welridor.smm.kafka.services.management.ResourceConfigsService;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.antlr.v4.runtime.BaseErrorListener;
import org.antlr.v4.runtime.CharStream;
import org.antlr.v4.runtime.CharStreams;
import org.antlr.v4.runtime.CommonTokenStream;
import org.antlr.v4.runtime.RecognitionException;
import org.antlr.v4.runtime.Recognizer;
import org.antlr.v4.runtime.misc.ParseCancellationException;
import org.antlr.v4.runtime.tree.ParseTree;
import org.antlr.v4.runtime.tree.ParseTreeWalker;

/**
 * The injected services are the only fields, and each validate call builds its own checker, so no
 * parse state is kept between calls.
 */
@Singleton
public class PolicyValidatorImpl implements PolicyValidator {
    private ResourceRelationshipService resourceRelationshipService;
    private ResourceAttributeService resourceAttributeService;
    private ResourceConfigsService resourceConfigsService;

    @Inject
    public PolicyValidatorImpl(ResourceRelationshipService resourceRelationshipService, ResourceAttributeService resourceAttributeService, ResourceConfigsService resourceConfigsService) {
        this.resourceRelationshipService = resourceRelationshipService;
        this.resourceAttributeService = resourceAttributeService;
        this.resourceConfigsService = resourceConfigsService;
    }

    @Override
    public PolicyValidationResult validate(AlertPolicy alertPolicy) throws PolicyValidationException {
        try {
            CharStream input = CharStreams.fromString(alertPolicy.policy());
            AlertPolicyLexer lexer = new AlertPolicyLexer(input);
            CommonTokenStream tokens = new CommonTokenStream(lexer);
            AlertPolicyParser parser = new AlertPolicyParser(tokens);
            // The listener throws at the first syntax error, so a malformed policy never reaches
            // the semantic walk; the exception is caught and wrapped below.
            parser.addErrorListener(new PolicyValidationErrorListener());
            // policy() is the start rule, so the whole string must match it.
            ParseTree parseTree = parser.policy();
            ParseTreeWalker walker = new ParseTreeWalker();
            // A fresh checker is needed per call because it accumulates mutable per-resource and
            // per-policy state.
            PolicySemanticsChecker semanticsChecker = new PolicySemanticsChecker(resourceRelationshipService, resourceAttributeService, resourceConfigsService);
            // The checker needs each resource clause to be exited before its tags and conditions,
            // because exitResource replaces the maps those callbacks fill.
            walker.walk(semanticsChecker, parseTree);
            // The hint is read only after the walk finishes, so it includes every resource clause.
            return new PolicyValidationResultImpl(new PolicyExecutableImpl(parseTree), semanticsChecker.policyHint());
        } catch (Exception e) {
            // Syntax errors, unknown resource types, failed semantic checks and config lookups all
            // surface here as one checked exception.
            throw new PolicyValidationException(e);
        }
    }

    /**
     * A tree listener that enforces rules on resource order, tags and attribute values. It records
     * hints as scopes close, and throws at the first rule it finds broken.
     */
    private static class PolicySemanticsChecker extends AlertPolicyParserBaseListener {
        private static final String NAME = "name";
        /**
         * This is the default aggregation; it also becomes the name value of a scope written with
         * no tags.
         */
        private static final String ANY = "ANY";

        private ResourceRelationshipService resourceRelationshipService;
        private ResourceAttributeService resourceAttributeService;
        private ResourceConfigsService resourceConfigsService;

        /**
         * This stays null until policyHint() is called.
         */
        private PolicyHintImpl policyHint = null;
        private LinkedList<ResourceHint> resourceHints = new LinkedList<>();
        /**
         * A new list replaces this each time a resource clause is exited, so each resource hint
         * keeps its own conditions.
         */
        private LinkedList<ConditionHint> conditionHints = null;
        private ResourceType currentResourceType;
        /**
         * This tracks the previous resource type so the next resource can be checked against the
         * relationship graph.
         */
        private ResourceType previousResourceType = null;

        private Map<String, String> currentTags;
        /**
         * This is the template tag named "name" from the most recently checked attribute. Closing
         * a scope uses it to record that scope's name value.
         */
        private ResourceTag nameTag;
        private Map<ResourceTagHint, String> resourceTagHintToResourceMap;
        /**
         * This is reset to ANY on every exitResource, so an aggregation applies only to the scope
         * it was written in.
         */
        private String aggregationFunction = ANY;

        /**
         * Each resource type may appear at most once per policy.
         */
        private Set<ResourceType> seenEntities = new HashSet<>();

        PolicySemanticsChecker(ResourceRelationshipService resourceRelationshipService, ResourceAttributeService resourceAttributeService, ResourceConfigsService resourceConfigsService) {
            this.resourceRelationshipService = resourceRelationshipService;
            this.resourceAttributeService = resourceAttributeService;
            this.resourceConfigsService = resourceConfigsService;
        }

        @Override
        public void exitAggregationFunction(AlertPolicyParser.AggregationFunctionContext ctx) {
            // Only the first child's text is kept, e.g. the function keyword.
            this.aggregationFunction = ctx.getChild(0).getText();
        }

        @Override
        public void exitResource(AlertPolicyParser.ResourceContext ctx) {
            String resourceString = ctx.getChild(0).getText();
            // valueOf throws IllegalArgumentException for an unknown type name; validate wraps it.
            currentResourceType = ResourceType.valueOf(resourceString);

            if(seenEntities.contains(currentResourceType)) {
                throw new RuntimeException("Can't combine " + currentResourceType + " with itself");
            }

            if(previousResourceType != null) {
                // The graph's adjacency set is copied before the lookup. For example, with
                // previous type X, the current type must be among X's neighbours, or the pair is
                // rejected.
                Set<ResourceType> transitions = new HashSet<>(resourceRelationshipService.getResourceTypeRelationshipGraph().get(previousResourceType));
                if(!transitions.contains(currentResourceType)) {
                    throw new RuntimeException("Can't combine " + previousResourceType + " with " + currentResourceType );
                }
            }

            // These are the per-resource resets; anything stored for the previous scope stays in
            // hints already built.
            previousResourceType = currentResourceType;
            conditionHints = new LinkedList<>();
            aggregationFunction = ANY;
            seenEntities.add(currentResourceType);
            currentTags = new HashMap<>();
            resourceTagHintToResourceMap = new HashMap<>();
        }

        @Override
        public void exitTag(AlertPolicyParser.TagContext ctx) {
            // Child 0 holds the key and child 2 the value. A repeated key keeps the last value.
            String tagKey = ctx.getChild(0).getText();
            String tagValue = ctx.getChild(2).getText();
            currentTags.put(tagKey, tagValue);
        }

        @Override
        public void exitSubexpression(AlertPolicyParser.SubexpressionContext ctx) {
            // left, middle and right are the parser's labelled sub-parts, read as raw text.
            String attributeName = ctx.left.getText();
            String relationalOperator = ctx.middle.getText();
            String attributeValue = ctx.right.getText();

            // A broker-down condition needs a specific broker name tag.
            if(attributeName.equals("IS_BROKER_DOWN") && (currentTags.isEmpty() || !currentTags.containsKey(NAME))) {
                throw new RuntimeException("Policy with 'IS_BROKER_DOWN' attribute must be used against a target resource name");
            }

            if(attributeName.equals("TOPIC_PARTITION_CONSUMPTION_PERCENTAGE")) {
              // The name tag's value is used as the topic for the config lookup; a null or empty
              // config skips the check.
              String retentionBytesAsString = resourceConfigsService.topicConfig(currentTags.get(NAME), "retention.bytes");
              if (retentionBytesAsString != null && !retentionBytesAsString.isEmpty()) {
                long retentionBytes = Long.parseLong(retentionBytesAsString);
                // Kafka uses -1 for unlimited retention; a percentage of consumed capacity is
                // rejected when retention is unlimited (-1) or Long.MAX_VALUE. A non-numeric value
                // makes parseLong throw, which validate wraps.
                if (retentionBytes == -1 || retentionBytes == Long.MAX_VALUE) {
                  throw new RuntimeException("Policy with 'TOPIC_PARTITION_CONSUMPTION_PERCENTAGE' attribute can't be applied"
                                             + "with topic : " + currentTags.get(NAME)
                                             + " as it has 'retention.bytes' as "
                                             + retentionBytes);
                }
              }
            }

            ResourceAttributeTemplate resourceAttributeTemplate;
            try {
                // The template decides both the value type and the tags this attribute accepts for
                // the current resource type.
                resourceAttributeTemplate = this.resourceAttributeService.resourceAttributeTemplate(currentResourceType, attributeName);
            } catch (ResourceNotFoundException e) {
                throw new RuntimeException("Invalid resource attribute : " + attributeName + " for entity : " + currentResourceType);
            }
            // The literal is validated only as text against the template's value type, e.g. a
            // numeric attribute rejects a non-numeric literal.
            TypeHandler typeHandler = TypeHandlers.getTypeHandler(resourceAttributeTemplate.valueType());
            if(!typeHandler.validate(attributeValue)) {
                throw new RuntimeException("Invalid " + resourceAttributeTemplate.valueType() + " value : " + attributeValue + " for attribute : " + attributeName);
            }
            if (currentResourceType.equals(ResourceType.CLUSTER_REPLICATION)) {
                boolean validV1Replication = checkIfValidV1Replication();
                boolean validV2Replication = checkIfValidV2Replication();

                // This is an exclusive-or check: exactly one of the two tag schemes may match.
                // Tags {sourceCluster, targetCluster} fail V1, which needs "cluster", so they pass
                // only if both names are V2 tag names.
                if (validV1Replication && validV2Replication || !validV1Replication && !validV2Replication) {
                    throw new InvalidPolicyTagException(String.format("Either only V1 replicationTags (%s) must be present, or V2 " +
                                    "replicationTags (%s) must be present in alert!" +
                                    "In case of V1 alert (%s) must be present, in case of V2 alerts (%s), and (%s) must be present!",
                            ClusterReplicationAttributeRegistry.getV1ReplicationTagNames(),
                            ClusterReplicationAttributeRegistry.getV2ReplicationTagNames(),
                            "cluster", "targetCluster",
                            "sourceCluster"));
                }
            }

            // Every tag in the template is checked against the tags written in the current scope.
            for (ResourceTag resourceTag : resourceAttributeTemplate.resourceTags()) {
                if(resourceTag.isRequired() && !currentTags.containsKey(resourceTag.name())) {
                    throw new RuntimeException("Resource attribute : '" + resourceAttributeTemplate.name() + "' requires tag : '" + resourceTag.name() + "'");
                }
                // A tag whose non-root parent is required is accepted only when that parent tag is
                // also present.
                if(!AttributeRegistry.ROOT_TAG.equals(resourceTag.parent()) && resourceTag.parent().isRequired() &&
                        !currentTags.containsKey(resourceTag.parent().name())) {
                    throw new InvalidPolicyTagException("For resource attribute : '" + resourceAttributeTemplate.name() + "' tag : '"+ resourceTag.name() +
                            "' should be used along with tag : '" + resourceTag.parent().name() + "'");
                }

                if(resourceTag.name().equals(NAME)) {
                    nameTag = resourceTag;
                }
                // Only tags the user actually wrote are recorded, each mapped to its written
                // value.
                if(currentTags.containsKey(resourceTag.name())) {
                    resourceTagHintToResourceMap.put(ResourceTagHint.from(resourceTag), currentTags.get(resourceTag.name()));
                }
            }
            ResourceAttribute resourceAttributeDTO = new ResourceAttribute(resourceAttributeTemplate.name(), resourceAttributeTemplate.description(), resourceAttributeTemplate.valueType());
            // Conditions are appended in exit order; exitExpression later inserts the operators
            // between them.
            conditionHints.addLast(new RelationalOperatorHint(resourceAttributeDTO, relationalOperator, attributeValue));
        }

        /**
         * All written tags must be V2 names, and both cluster tags must be present.
         */
        private boolean checkIfValidV2Replication() {
            return (ClusterReplicationAttributeRegistry.getV2ReplicationTagNames().containsAll(currentTags.keySet()) &&
                    currentTags.size() <= ClusterReplicationAttributeRegistry.getV2ReplicationTagNames().size() &&
                    currentTags.containsKey("targetCluster") &&
                    currentTags.containsKey("sourceCluster"));
        }

        /**
         * All written tags must be V1 names, and "cluster" must be present.
         */
        private boolean checkIfValidV1Replication() {
            return (ClusterReplicationAttributeRegistry.getV1ReplicationTagNames().containsAll(currentTags.keySet()) &&
                    currentTags.size() <= ClusterReplicationAttributeRegistry.getV1ReplicationTagNames().size() &&
                    currentTags.containsKey("cluster"));
        }

        @Override
        public void exitExpression(AlertPolicyParser.ExpressionContext ctx) {
            // A bare condition has no operator. For [A, B] with AND the list becomes [A, AND, B];
            // a further OR with C then gives [A, AND, B, OR, C].
            if(ctx.middle != null) {
                String logicalOperator = ctx.middle.getText();
                // the logical operator goes between the two conditions it joins
                conditionHints.add(conditionHints.size()-1, new LogicalOperatorHint(logicalOperator));
            }
        }

        @Override
        public void exitExpressionWithScope(AlertPolicyParser.ExpressionWithScopeContext ctx) {
            // An untagged scope is given the aggregation function as its name, e.g. name=ANY.
            if(currentTags.isEmpty()) {
                currentTags.put(NAME, aggregationFunction);
            }
            // The name value is recorded even when no condition mapped it, using the last name tag
            // seen.
            if(nameTag != null) {
                resourceTagHintToResourceMap.put(ResourceTagHint.from(nameTag), currentTags.get(NAME));
            }
            // The hint holds the current map and list; exitResource swaps in new objects, so this
            // hint is not changed by later scopes.
            resourceHints.addLast(new ResourceHint(currentResourceType, resourceTagHintToResourceMap, conditionHints));
        }

        /**
         * This builds a new hint from every resource hint collected so far, so it should be called
         * after the walk.
         */
        PolicyHintImpl policyHint() {
            policyHint = new PolicyHintImpl(resourceHints);
            return policyHint;
        }
    }

    public static class PolicyValidationErrorListener extends BaseErrorListener {
        @Override
        public void syntaxError(Recognizer<?, ?> recognizer, Object offendingSymbol, int line, int charPositionInLine, String msg, RecognitionException e) throws ParseCancellationException {
            throw new ParseCancellationException("Line " + line + ":" + charPositionInLine + " " + msg);
        }
    }
}
