/*
 * Unchecked, so it passes through callers without a throws clause. The message carries the global
 * version id of the importing version that holds the lock.
 */
package com.elnovio.bizrules.management;

import entity.RuleVersion;

/**
 * Thrown on an attempt to change a rule head while an import of the rule is in progress.
 */
public class RuleLockedForUpdateException extends RuntimeException {

    public RuleLockedForUpdateException(RuleVersion importingVersion) {
        super("The rule is locked for update by the import of version " + importingVersion.getGlobalVersionID());
    }
}
