/*
 * Wraps a parse tree as a version 1 PolicyExecutable; the tree is kept as given and handed back by
 * parseTree.
 */
package com.welridor.smm.kafka.alerts.policy.impl.v1.execution;

import com.welridor.smm.kafka.alerts.policy.PolicyExecutable;

import java.util.Objects;

import org.antlr.v4.runtime.tree.ParseTree;

public class PolicyExecutableImpl implements PolicyExecutable {
    private ParseTree parseTree;

    @Override
    public Integer getVersion() {
        // Fixed at 1 for every instance, whatever tree it holds.
        return 1;
    }

    public PolicyExecutableImpl(ParseTree parseTree) {
        this.parseTree = parseTree;
    }

    public ParseTree parseTree() {
        return parseTree;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof PolicyExecutableImpl)) return false;
        PolicyExecutableImpl that = (PolicyExecutableImpl) o;
        // Equality and hash rest solely on the parse tree's own equals and hashCode.
        return Objects.equals(parseTree, that.parseTree);
    }

    @Override
    public int hashCode() {

        return Objects.hash(parseTree);
    }

    @Override
    public String toString() {
        return "PolicyExecutableImpl{" +
            "parseTree=" + parseTree +
            '}';
    }
}
