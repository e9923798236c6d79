/*
 * Pairs one version's data with links to its parent nodes.
 */
package com.elnovio.bizrules.management.versiongraph;

import java.util.ArrayList;
import java.util.List;

/**
 * A version in a {@link RuleVersionGraph}.
 */
public final class RuleVersionNode<T> {

    private final T _data;
    /**
     * Package-visible and mutable so RuleVersionGraphBuilder can link nodes after creating them.
     */
    final List<RuleVersionNode<T>> _parents = new ArrayList<>();

    RuleVersionNode(T data) {
        _data = data;
    }

    public T getData() {
        return _data;
    }
}
