/*
 * Reads the rule head cache size and expiry from system properties. Long.getLong falls back to
 * 10000 entries and 60 minutes when a property is absent or not a valid long.
 */
package com.elnovio.bizrules.management;

/**
 * Internal tuning settings, read from Java system properties.
 */
public final class BizRuleManagementInternalSettings {

    public static long getRuleHeadCacheSize() {
        return Long.getLong("bizrules.ruleHeadCacheSize", 10000L);
    }

    public static long getRuleHeadCacheExpirationInMinutes() {
        return Long.getLong("bizrules.ruleHeadCacheExpirationInMinutes", 60L);
    }
}
