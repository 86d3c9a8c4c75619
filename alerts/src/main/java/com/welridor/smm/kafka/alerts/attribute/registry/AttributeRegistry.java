/*
 * Abstract base for a registry of attribute templates belonging to one resource type. A subclass
 * supplies resourceType and resourceTags, and calls createAttributeTemplate to register each
 * template together with a function that computes the attribute's value from its tags. Both
 * abstract methods are called inside createAttributeTemplate, so they must already return their
 * final values when a subclass registers templates. The package-private read methods expose
 * unmodifiable views, which ResourceAttributeRegistry merges across all resource types.
 */
package com.welridor.smm.kafka.alerts.attribute.registry;

import com.welridor.smm.kafka.ResourceType;
import com.welridor.smm.kafka.alerts.attribute.ResourceAttributeTags;
import com.welridor.smm.kafka.alerts.attribute.ResourceAttributeTemplate;
import com.welridor.smm.kafka.alerts.attribute.ResourceAttributeValue;
import com.welridor.smm.kafka.alerts.attribute.ResourceTag;
import com.welridor.smm.kafka.alerts.util.type.Type;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

/**
 * Registry which contains attributes associated with a type of resource.
 */
public abstract class AttributeRegistry {
  public static final String NAME = "name";
  public static final String OPERATOR = "operator";
  public static final String VALUE = "value";

  /**
   * An empty-named tag with no resource type and no parent.
   */
  public static final ResourceTag ROOT_TAG = new ResourceTag("");

  /**
   * Keyed by template equality. Registering a template equal to an existing one replaces its
   * function instead of adding an entry.
   */
  private final Map<ResourceAttributeTemplate, Function<ResourceAttributeTags, ResourceAttributeValue>> attributeTemplateToFunctionMap = new HashMap<>();

  public abstract ResourceType resourceType();

  /**
   * This overload takes the tag list from the subclass's resourceTags() and stores no allowed
   * values.
   */
  protected void createAttributeTemplate(String name, String description, Type type, Set<String> tags,
                                         Function<ResourceAttributeTags, ResourceAttributeValue> attributeFunction) {
    ResourceAttributeTemplate template = new ResourceAttributeTemplate(name, description, resourceType(),
      resourceTags(), tags, type);
    attributeTemplateToFunctionMap.put(template, attributeFunction);
  }

  protected void createAttributeTemplate(String name, String description, Type type, List<ResourceTag> resourceTags, Set<String> tags,
                                         Function<ResourceAttributeTags, ResourceAttributeValue> attributeFunction) {
    ResourceAttributeTemplate template = new ResourceAttributeTemplate(name, description, resourceType(),
      resourceTags, tags, type);
    attributeTemplateToFunctionMap.put(template, attributeFunction);
  }

  /**
   * The only overload that records an allowed-value set on the template.
   */
  protected void createAttributeTemplate(String name, String description, Type type,
                                         List<ResourceTag> resourceTags, Set<String> tags, Set<Object> values,
                                         Function<ResourceAttributeTags, ResourceAttributeValue> attributeFunction) {
    ResourceAttributeTemplate template = new ResourceAttributeTemplate(name, description, resourceType(),
      resourceTags, tags, type, values);
    attributeTemplateToFunctionMap.put(template, attributeFunction);
  }


  Set<ResourceAttributeTemplate> resourceAttributeTemplates() {
    // A read-only view over the live key set. Templates registered later still appear in it.
    return Collections.unmodifiableSet(attributeTemplateToFunctionMap.keySet());
  }

  Map<ResourceAttributeTemplate, Function<ResourceAttributeTags, ResourceAttributeValue>> attributeTemplateToFunction() {
    return Collections.unmodifiableMap(attributeTemplateToFunctionMap);
  }

  public abstract List<ResourceTag> resourceTags();

}
