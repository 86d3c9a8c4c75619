/*
 * Value object for one step of the simplified graph: the parser rule index it came from and the
 * token display names it accepts. Equality and hash use both fields, so the values collection must
 * not change while the node is a map key or set member.
 */
package com.welridor.smm.kafka.alerts.policy.impl.v1.autocomplete;

import java.util.Collection;
import java.util.Objects;

public class SimplifiedATNNode {
    private Integer ruleId;
    private Collection<String> values;


    /**
     * Leaves values null; the builder uses this form only for the root node.
     */
    public SimplifiedATNNode(Integer ruleId) {
        this.ruleId = ruleId;
    }

    public SimplifiedATNNode(Integer ruleId, Collection<String> values) {
        this.ruleId = ruleId;
        this.values = values;
    }

    public Integer ruleId() {
        return ruleId;
    }

    public Collection<String> values() {
        return values;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof SimplifiedATNNode)) return false;
        SimplifiedATNNode that = (SimplifiedATNNode) o;
        return Objects.equals(ruleId, that.ruleId) &&
            Objects.equals(values, that.values);
    }

    @Override
    public int hashCode() {

        return Objects.hash(ruleId, values);
    }

    @Override
    public String toString() {
        return "SimplifiedATNNode{" +
            "ruleId='" + ruleId + '\'' +
            ", values=" + values +
            '}';
    }
}
