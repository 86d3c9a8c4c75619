/*
 * Carries the outcome of one policy evaluation: whether to raise an alert, plus the root resource,
 * resolved resources, per-type condition text, a resource hierarchy map, per-resource attribute
 * values and a terminal resource type. All seven values are set once in the constructor and
 * exposed by plain accessors; nothing here computes them. Equality, hashing and the string form
 * cover every field, so two results compare equal only when all seven match.
 */
package com.welridor.smm.kafka.alerts.policy.impl.v1.execution;

import com.welridor.smm.kafka.ResourceType;
import com.welridor.smm.kafka.alerts.attribute.ResourceAttributeValue;
import com.welridor.smm.kafka.alerts.policy.PolicyExecutionResult;
import com.welridor.smm.kafka.notification.api.Resource;

import java.util.Map;
import java.util.Objects;
import java.util.Set;

public class PolicyExecutionResultImpl implements PolicyExecutionResult {
    private boolean shouldTriggerAlert;
    private Resource rootResource;
    private Set<Resource> resolvedResources;
    /**
     * One condition string per resource type; a type with no entry has no condition recorded here.
     */
    private Map<ResourceType, String> resourceTypeToCondition;
    private Map<Resource, Set<Resource>> resourceHierarchy;
    /**
     * Two-level lookup: resource, then attribute name, to its value.
     */
    private Map<Resource, Map<String, ResourceAttributeValue>> resourceToAttributeValues;
    private ResourceType terminalResourceType;

    public PolicyExecutionResultImpl(boolean shouldTriggerAlert, Resource rootResource,
        Set<Resource> resolvedResources,
        Map<ResourceType, String> resourceTypeToCondition,
        Map<Resource, Set<Resource>> resourceHierarchy,
        Map<Resource, Map<String, ResourceAttributeValue>> resourceToAttributeValues,
        ResourceType terminalResourceType) {
        // Collections are stored by reference, not copied, so later changes by the caller show
        // through the accessors and alter equals and hashCode.
        this.shouldTriggerAlert = shouldTriggerAlert;
        this.rootResource = rootResource;
        this.resolvedResources = resolvedResources;
        this.resourceTypeToCondition = resourceTypeToCondition;
        this.resourceHierarchy = resourceHierarchy;
        this.resourceToAttributeValues = resourceToAttributeValues;
        this.terminalResourceType = terminalResourceType;
    }

    @Override
    public boolean shouldTriggerAlert() {
        // The only accessor marked as an interface override.
        return shouldTriggerAlert;
    }

    public Resource rootResource() {
        return rootResource;
    }

    public Set<Resource> resolvedResources() {
        return resolvedResources;
    }

    public Map<ResourceType, String> resourceTypeToCondition() {
        return resourceTypeToCondition;
    }

    public Map<Resource, Set<Resource>> resourceHierarchy() {
        return resourceHierarchy;
    }

    public Map<Resource, Map<String, ResourceAttributeValue>> resourceToAttributeValues() {
        return resourceToAttributeValues;
    }

    public ResourceType terminalResourceType() {
        return terminalResourceType;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof PolicyExecutionResultImpl)) return false;
        PolicyExecutionResultImpl that = (PolicyExecutionResultImpl) o;
        // Compares the flag by value and the five object fields with Objects.equals, so null
        // fields match only other nulls.
        return shouldTriggerAlert == that.shouldTriggerAlert &&
            Objects.equals(rootResource, that.rootResource) &&
            Objects.equals(resolvedResources, that.resolvedResources) &&
            Objects.equals(resourceTypeToCondition, that.resourceTypeToCondition) &&
            Objects.equals(resourceHierarchy, that.resourceHierarchy) &&
            Objects.equals(resourceToAttributeValues, that.resourceToAttributeValues) &&
            terminalResourceType == that.terminalResourceType;
    }

    @Override
    public int hashCode() {

        // Hashes the same seven fields that equals compares, keeping the two consistent for hash
        // sets and map keys.
        return Objects.hash(shouldTriggerAlert, rootResource, resolvedResources, resourceTypeToCondition, resourceHierarchy, resourceToAttributeValues, terminalResourceType);
    }

    @Override
    public String toString() {
        return "PolicyExecutionResultImpl{" +
            "shouldTriggerAlert=" + shouldTriggerAlert +
            ", rootResource=" + rootResource +
            ", resolvedResources=" + resolvedResources +
            ", resourceTypeToCondition=" + resourceTypeToCondition +
            ", resourceHierarchy=" + resourceHierarchy +
            ", resourceToAttributeValues=" + resourceToAttributeValues +
            ", terminalResourceType=" + terminalResourceType +
            '}';
    }
}
