/*
 * Answers questions about resource attributes by looking them up in a ResourceAttributeRegistry:
 * the attribute templates and tags defined for a ResourceType, and the current value of a named
 * attribute. A value is found by locating the template by name, taking the function the registry
 * maps to that template, and applying it to the given tags.
 */
package com.welridor.smm.kafka.alerts.service;

import com.welridor.smm.kafka.ResourceType;
import com.welridor.smm.kafka.alerts.attribute.ResourceAttribute;
import com.welridor.smm.kafka.alerts.attribute.ResourceAttributeTags;
import com.welridor.smm.kafka.alerts.attribute.ResourceAttributeTemplate;
import com.welridor.smm.kafka.alerts.attribute.ResourceAttributeValue;
import com.welridor.smm.kafka.alerts.attribute.ResourceTag;
import com.welridor.smm.kafka.alerts.attribute.registry.ResourceAttributeRegistry;
import com.welridor.smm.kafka.alerts.exception.ResourceNotFoundException;

import java.util.List;
import java.util.Set;
import java.util.function.Function;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class ResourceAttributeService {
    private ResourceAttributeRegistry resourceAttributeRegistry;

    @Inject
    public ResourceAttributeService(ResourceAttributeRegistry resourceAttributeRegistry) {
        this.resourceAttributeRegistry = resourceAttributeRegistry;
    }

    /**
     * Returns the registry's set as it is, which is null for a type with no entry.
     */
    public Set<ResourceAttributeTemplate> resourceAttributeTemplates(ResourceType resourceType) {
        return resourceAttributeRegistry.typeToAttributeTemplateMap().get(resourceType);
    }

    /**
     * An unknown name raises ResourceNotFoundException from the template lookup. The value
     * function is applied afresh on each call, so the result reflects the tags passed in.
     */
    public ResourceAttribute resourceAttribute(ResourceType resourceType, String attributeName, ResourceAttributeTags tags)
            throws ResourceNotFoundException {
        ResourceAttributeTemplate attributeTemplate = resourceAttributeTemplate(resourceType, attributeName);
        Function<ResourceAttributeTags, ResourceAttributeValue> function = resourceAttributeRegistry.attrTemplateToFunctionMap()
                .get(attributeTemplate);
        ResourceAttributeValue resourceAttributeValue = function.apply(tags);
        return new ResourceAttribute(attributeTemplate, resourceAttributeValue);
    }

    public ResourceAttributeTemplate resourceAttributeTemplate(ResourceType resourceType, String attributeName)
            throws ResourceNotFoundException {
        // Scans the templates in order and returns the first whose name exactly equals
        // attributeName; the match is case-sensitive.
        Set<ResourceAttributeTemplate> attrTemplates = resourceAttributeRegistry.typeToAttributeTemplateMap().get(resourceType);
        for (ResourceAttributeTemplate attrTemplate : attrTemplates) {
            if (attrTemplate.name().equals(attributeName)) {
                return attrTemplate;
            }
        }

        // Reached only when no template of this type has the given name.
        throw new ResourceNotFoundException("Resource of type : " + resourceType.name() + " with name : " + attributeName + " not found");
    }

    public List<ResourceTag> resourceTags(ResourceType resourceType) {
        // Hands the request straight to the registry.
        return resourceAttributeRegistry.resourceTags(resourceType);
    }
}
