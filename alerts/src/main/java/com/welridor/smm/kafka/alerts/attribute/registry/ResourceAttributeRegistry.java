/*
 * Singleton that merges a set of per-type AttributeRegistry instances into three lookup maps when
 * it is constructed. The maps hold templates per resource type, the value function per template
 * across all types, and the tag list per resource type. Callers first find templates by type, then
 * look up each template's function to evaluate it.
 */
package com.welridor.smm.kafka.alerts.attribute.registry;

import com.welridor.smm.kafka.ResourceType;
import com.welridor.smm.kafka.alerts.attribute.ResourceAttributeTags;
import com.welridor.smm.kafka.alerts.attribute.ResourceAttributeTemplate;
import com.welridor.smm.kafka.alerts.attribute.ResourceAttributeValue;
import com.welridor.smm.kafka.alerts.attribute.ResourceTag;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import javax.inject.Singleton;

@Singleton
public class ResourceAttributeRegistry {
  private final Map<ResourceType, Set<ResourceAttributeTemplate>> typeToAttributeTemplateMap = new HashMap<>();

  private final Map<ResourceAttributeTemplate, Function<ResourceAttributeTags, ResourceAttributeValue>> attrTemplateToFunctionMap = new HashMap<>();

  private final Map<ResourceType, List<ResourceTag>> resourceToTagsMap = new HashMap<>();

  public ResourceAttributeRegistry(Set<AttributeRegistry> attributeRegistries) {
    for (AttributeRegistry attributeRegistry : attributeRegistries) {
      // If two registries report the same resource type, the one iterated later overwrites the
      // earlier one's templates and tags, while the functions from both remain. The stored set is
      // the registry's live view.
      typeToAttributeTemplateMap.put(attributeRegistry.resourceType(), attributeRegistry.resourceAttributeTemplates());
      attrTemplateToFunctionMap.putAll(attributeRegistry.attributeTemplateToFunction());
      resourceToTagsMap.put(attributeRegistry.resourceType(), attributeRegistry.resourceTags());
    }
  }

  public Map<ResourceType, Set<ResourceAttributeTemplate>> typeToAttributeTemplateMap() {
    // Returns the internal map itself, not a copy or read-only view.
    return typeToAttributeTemplateMap;
  }

  public Map<ResourceAttributeTemplate, Function<ResourceAttributeTags, ResourceAttributeValue>> attrTemplateToFunctionMap() {
    return attrTemplateToFunctionMap;
  }

  public List<ResourceTag> resourceTags(ResourceType resourceType) {
    // Returns null for a resource type no registry supplied.
    return resourceToTagsMap.get(resourceType);
  }

}
