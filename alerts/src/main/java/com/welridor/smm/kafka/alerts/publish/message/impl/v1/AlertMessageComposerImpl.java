/*
 * Turns a triggered policy result into an indented plain-text alert body and wraps it in a
 * notification context with the policy's id, name and notifier ids. compose walks the root-typed
 * resources of the result's hierarchy and calls buildPayload, which recurses through their
 * children. A branch is kept only if its recursion reaches a resource of the terminal type with no
 * children, so roots whose chains stop early are left out of the text.
 */
package com.welridor.smm.kafka.alerts.publish.message.impl.v1;

import com.welridor.smm.kafka.ResourceType;
import com.welridor.smm.kafka.alerts.attribute.ResourceAttributeValue;
import com.welridor.smm.kafka.alerts.dto.AlertPolicy;
import com.welridor.smm.kafka.alerts.policy.PolicyExecutionResult;
import com.welridor.smm.kafka.alerts.policy.impl.v1.execution.PolicyExecutionResultImpl;
import com.welridor.smm.kafka.alerts.publish.message.AlertMessageComposer;
import com.welridor.smm.kafka.notification.api.AlertNotificationContext;
import com.welridor.smm.kafka.notification.api.Resource;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class AlertMessageComposerImpl implements AlertMessageComposer {

  public AlertMessageComposerImpl() {}

  @Override public AlertNotificationContext compose(AlertPolicy alertPolicy,
      PolicyExecutionResult policyExecutionResult) {

    // The cast ties this composer to PolicyExecutionResultImpl; any other result type fails here
    // with a ClassCastException.
    PolicyExecutionResultImpl result = (PolicyExecutionResultImpl) policyExecutionResult;
    // Every indent is a repeat of this three-space unit, e.g. root attributes use 3 repeats (9
    // spaces) and their messages use 5 (15 spaces).
    String prefix = "   ";
    StringBuilder payloadBuilder = new StringBuilder();
    payloadBuilder.append("Alert policy : \"").append(alertPolicy.policy())
        .append("\" has been evaluated to true\n\n");
    ResourceType rootResourceType = result.rootResource().type();
    payloadBuilder.append("Condition : \"").append(result.resourceTypeToCondition().get(rootResourceType)).append("\"")
        .append(" has been evaluated to true for following ").append(rootResourceType).append("S \n");

    // Only keys of the root type start a block; child resources are reached through buildPayload.
    for (Resource resource : result.resourceHierarchy().keySet()) {
      StringBuilder resourcePayloadBuilder = new StringBuilder();
      if (resource.type() == rootResourceType) {
        if (result.resourceToAttributeValues().get(resource) != null) {
          resourcePayloadBuilder.append(prefix).append("- ")
              .append(rootResourceType);
          if (rootResourceType != ResourceType.CLUSTER) {
            resourcePayloadBuilder.append(" = \"").append(resource.name()).append("\" ");
          }
          resourcePayloadBuilder.append(" had following attribute values\n");
          for (Map.Entry<String, ResourceAttributeValue> attributeKeyValue : result.resourceToAttributeValues().get(resource).entrySet()) {
            resourcePayloadBuilder.append(StringUtils.repeat(prefix, 3)).append(" * ")
                .append(attributeKeyValue.getKey()).append(" = ")
                .append(attributeKeyValue.getValue().value()).append("\n");
            addAttributeMessage(resourcePayloadBuilder, attributeKeyValue.getValue().message(), prefix, 5);
          }

          // The root block built so far is discarded when buildPayload returns null; an empty
          // string keeps it.
          String str = buildPayload(prefix, resource, result);
          if (str != null) {
            resourcePayloadBuilder.append(str);
            payloadBuilder.append(resourcePayloadBuilder.toString());
          }
        }
      }
    }

    // The extra map is always empty here, and the timestamp is the wall-clock time of composing.
    return new AlertNotificationContext(payloadBuilder.toString(), new HashMap<>(),
        alertPolicy.id(), alertPolicy.name(), alertPolicy.notifierIds(), result.rootResource(),
        result.resolvedResources(), System.currentTimeMillis());
  }

  /**
   * Returns null when the subtree must be dropped: the resource has no children but is not of the
   * terminal type, any child lacks attribute values, or no child's own subtree came back non-null.
   * A childless terminal resource yields an empty string, ending the recursion while keeping the
   * branch.
   */
  private String buildPayload(String prefix, Resource rootResource, PolicyExecutionResultImpl result) {

    StringBuilder payloadBuilder = new StringBuilder();
    boolean returnNull = true;

    Set<Resource> resources = result.resourceHierarchy().get(rootResource);
    if (resources == null || resources.isEmpty()) {
      if (rootResource.type().equals(result.terminalResourceType())) {
        return "";
      } else {
        return null;
      }
    }
    // The heading takes the type of the first child only.
    ResourceType resourceType = resources.iterator().next().type();
    payloadBuilder.append(prefix)
        .append("Condition : \"").append(result.resourceTypeToCondition().get(resourceType)).append("\"")
        .append(" has been evaluated to true for following ").append(resourceType).append("S \n");
    for (Resource resource: resources) {

      if (result.resourceToAttributeValues().get(resource) != null) {

        payloadBuilder.append(StringUtils.repeat(prefix, 2))
            .append("- ").append(resourceType).append(" = \"");
        payloadBuilder
            .append(resource.name()).append("\" ")
            .append(" had following attribute values\n");

        for (Map.Entry<String, ResourceAttributeValue> attributeKeyValue : result.resourceToAttributeValues().get(resource).entrySet()) {
          payloadBuilder.append(StringUtils.repeat(prefix, 4)).append(" * ")
              .append(attributeKeyValue.getKey()).append(" = ")
              .append(attributeKeyValue.getValue().value()).append("\n");
          addAttributeMessage(payloadBuilder, attributeKeyValue.getValue().message(), prefix, 6);
        }

        // The prefix doubles each level, so first-level children start at 2 x 3 = 6 spaces and the
        // next level at 2 x 6 = 12. A child whose subtree is null still keeps its own lines.
        String str = buildPayload(prefix + prefix, resource, result);
        if (str != null) {
          returnNull = false;
          payloadBuilder.append(str);
        }
      } else {
        return null;
      }

    }

    if (returnNull) {
      return null;
    }
    return payloadBuilder.toString();
  }

  /**
   * Skips null or empty messages; otherwise every line of the message, including those after
   * embedded newlines, gets the same margin.
   */
  private void addAttributeMessage(StringBuilder stringBuilder, String message,
      String prefix, int prefixRepeatCount) {
    if (message != null && !message.isEmpty()) {
      String margin = StringUtils.repeat(prefix, prefixRepeatCount);
      stringBuilder.append(margin);
      stringBuilder.append(message.replaceAll("\n", "\n" + margin));
      stringBuilder.append("\n");
    }
  }
}
