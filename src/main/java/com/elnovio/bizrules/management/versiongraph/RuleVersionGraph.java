/*
 * Holds the version graph that RuleVersionGraphBuilder creates: a head node and a map from global
 * version id to every node reachable from the head through parent links. Nodes point only to their
 * parents, so traverse and findBestCommonAncestorsWith both walk upward, breadth-first, over the
 * package-visible _parents lists. Another graph is compared by version id, not by node identity.
 */
package com.elnovio.bizrules.management.versiongraph;

import java.util.ArrayDeque;
import java.util.Collections;
import java.util.Deque;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * A head version and all its ancestors, keyed by global version id.
 */
public final class RuleVersionGraph<T> {

    private final RuleVersionNode<T> _head;
    /**
     * As built by RuleVersionGraphBuilder this is a LinkedHashMap in breadth-first order from the
     * head, and findBestCommonAncestorsWith keeps that order in its result.
     */
    private final Map<String, RuleVersionNode<T>> _nodes;

    RuleVersionGraph(RuleVersionNode<T> head, Map<String, RuleVersionNode<T>> nodes) {
        _head = head;
        _nodes = nodes;
    }

    /**
     * Breadth-first from the head towards the ancestors, each node once. With SKIP_ANCESTORS the
     * parents of that node are not followed (they may still be reached through another path).
     */
    public void traverse(RuleVersionGraphTraverser<T> traverser) {
        // A node is marked seen when it is queued, not when it is visited, so a version reached
        // from two children is queued and visited once.
        Set<RuleVersionNode<T>> seen = new HashSet<>(Collections.singleton(_head));
        Deque<RuleVersionNode<T>> queue = new ArrayDeque<>(seen);
        while (!queue.isEmpty()) {
            RuleVersionNode<T> node = queue.poll();
            // Only CONTINUE queues parents. A SKIP_ANCESTORS node's parents are not marked seen,
            // which is why another path can still reach them.
            if (traverser.visit(node) == RuleVersionGraphTraverser.NodeVisitResult.CONTINUE) {
                for (RuleVersionNode<T> parent : node._parents) {
                    if (seen.add(parent)) {
                        queue.add(parent);
                    }
                }
            }
        }
    }

    public boolean hasVersionWithId(String id) {
        return _nodes.containsKey(id);
    }

    /**
     * Common ancestors of both heads (a head is its own ancestor) that are not ancestors of
     * another common ancestor; nodes of this graph, newest first.
     */
    public List<RuleVersionNode<T>> findBestCommonAncestorsWith(RuleVersionGraph<T> other) {
        // Matching is by id only, and the nodes kept are this graph's own objects.
        Set<RuleVersionNode<T>> common = _nodes.entrySet().stream()
                .filter(e -> other._nodes.containsKey(e.getKey()))
                .map(Map.Entry::getValue)
                .collect(Collectors.toCollection(LinkedHashSet::new));
        // The walk starts from the parents of every common node, so a common node enters
        // ancestorsOfCommon only if it is a strict ancestor of another one. Example: with common
        // C, B, A and parent chain C to B to A, B and A are queued and marked, and the result is
        // [C]; with no shared id the result is empty.
        Set<RuleVersionNode<T>> ancestorsOfCommon = new HashSet<>();
        Deque<RuleVersionNode<T>> queue = new ArrayDeque<>();
        common.forEach(node -> queue.addAll(node._parents));
        while (!queue.isEmpty()) {
            RuleVersionNode<T> node = queue.poll();
            if (ancestorsOfCommon.add(node)) {
                queue.addAll(node._parents);
            }
        }
        common.removeAll(ancestorsOfCommon);
        return List.copyOf(common);
    }
}
