/*
 * Callback for RuleVersionGraph.traverse, called once per reached node; its result decides whether
 * that node's parents are queued.
 */
package com.elnovio.bizrules.management.versiongraph;

/**
 * Visitor of {@link RuleVersionGraph#traverse}.
 */
public abstract class RuleVersionGraphTraverser<T> {

    public enum NodeVisitResult { CONTINUE, SKIP_ANCESTORS }

    protected abstract NodeVisitResult visit(RuleVersionNode<T> node);
}
