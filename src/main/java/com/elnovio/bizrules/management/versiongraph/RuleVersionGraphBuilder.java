/*
 * Collects version data and parent ids by global version id, then turns the versions reachable
 * from one head into linked RuleVersionNode objects. Calls go addNode for every version, then
 * withHead to get a copy bound to a head, then build on that copy. Calling build on the builder
 * from create throws, since its head id is still null.
 */
package com.elnovio.bizrules.management.versiongraph;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Collects versions by global version id; a later add of the same id replaces the earlier one.
 * withHead returns a copy, so one builder can build graphs for several heads.
 */
public final class RuleVersionGraphBuilder<T> {

    private final Map<String, T> _data = new HashMap<>();
    private final Map<String, List<String>> _parentIds = new HashMap<>();
    /**
     * Stays null until withHead sets it on a copy.
     */
    private String _headId;

    public static <T> RuleVersionGraphBuilder<T> create() {
        return new RuleVersionGraphBuilder<>();
    }

    public void addNode(String id, T data, List<String> parentIds) {
        _data.put(id, data);
        _parentIds.put(id, new ArrayList<>(parentIds)); // parentIds may be a lazy view
    }

    public RuleVersionGraphBuilder<T> withHead(String headId) {
        RuleVersionGraphBuilder<T> copy = new RuleVersionGraphBuilder<>();
        // The maps are copied but the parent id lists are shared; build only reads them.
        copy._data.putAll(_data);
        copy._parentIds.putAll(_parentIds);
        copy._headId = headId;
        return copy;
    }

    /**
     * Keeps the head and the versions it reaches through parents, in breadth-first order.
     */
    public RuleVersionGraph<T> build() {
        if (_headId == null || !_data.containsKey(_headId)) {
            throw new IllegalArgumentException("Unknown head version id: " + _headId);
        }
        // Insertion order is discovery order, head first, which RuleVersionGraph relies on.
        Map<String, RuleVersionNode<T>> nodes = new LinkedHashMap<>();
        RuleVersionNode<T> head = new RuleVersionNode<>(_data.get(_headId));
        nodes.put(_headId, head);
        Deque<String> queue = new ArrayDeque<>();
        queue.add(_headId);
        while (!queue.isEmpty()) {
            String id = queue.poll();
            RuleVersionNode<T> node = nodes.get(id);
            for (String parentId : _parentIds.get(id)) {
                // A null lookup means the id is met for the first time: its node is created and
                // queued, so its own parents get linked later. A parent already met is only
                // linked, so a version shared by two children becomes one node.
                RuleVersionNode<T> parent = nodes.get(parentId);
                if (parent == null) {
                    if (!_data.containsKey(parentId)) {
                        // A dangling parent id fails the whole build rather than returning a
                        // partial graph.
                        throw new IllegalStateException("Unknown parent version id " + parentId + " of " + id);
                    }
                    parent = new RuleVersionNode<>(_data.get(parentId));
                    nodes.put(parentId, parent);
                    queue.add(parentId);
                }
                node._parents.add(parent);
            }
        }
        return new RuleVersionGraph<>(head, nodes);
    }
}
