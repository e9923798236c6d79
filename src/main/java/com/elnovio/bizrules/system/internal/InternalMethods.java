/*
 * Casts public entity and table types to their internal views, so callers can reach members the
 * public types lack. Each is a plain cast: an object of another class throws ClassCastException,
 * and null passes through as null.
 */
package com.elnovio.bizrules.system.internal;

import com.elnovio._generated.entity.RuleHeadInternal;
import com.elnovio._generated.entity.RuleInternal;
import com.elnovio._generated.entity.RuleVersionInternal;
import com.elnovio.pl.system.database.TableInternal;

import entity.Rule;
import entity.RuleHead;
import entity.RuleVersion;

import gw.api.database.Table;

/**
 * Casts to the generated internal views, which hold the members the public entity API does not offer.
 */
public final class InternalMethods {

    private InternalMethods() {
    }

    public static RuleInternal asRuleInternal(Rule rule) {
        return (RuleInternal) rule;
    }

    public static RuleVersionInternal asRuleVersionInternal(RuleVersion version) {
        return (RuleVersionInternal) version;
    }

    public static RuleHeadInternal asRuleHeadInternal(RuleHead head) {
        return (RuleHeadInternal) head;
    }

    public static TableInternal asTableInternal(Table<?> table) {
        return (TableInternal) table;
    }
}
