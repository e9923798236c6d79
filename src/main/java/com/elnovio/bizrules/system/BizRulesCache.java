/*
 * Keeps cached entries in a concurrent map. invalidateCache empties it, and ConcurrentHashMap lets
 * that clear run while other threads read or write entries.
 */
package com.elnovio.bizrules.system;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The module's cache of loaded rule data. Rule management only ever drops it, when its own caches are
 * invalidated.
 */
public class BizRulesCache {

    private final Map<Object, Object> _entries = new ConcurrentHashMap<>();

    public void invalidateCache() {
        _entries.clear();
    }
}
