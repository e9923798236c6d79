/*
 * Sets a fixed description on a process history row, so the run that re-validates all rules can be
 * told apart from other processes.
 */
package com.elnovio.bizrules.validator;

import entity.ProcessHistory;

import gw.pl.persistence.core.Key;
import gw.transaction.Transaction;

/**
 * Keeps track of the batch process that re-validates all rules.
 */
public final class ValidateAllOnUpgrade {

    static final String DESCRIPTION = "Validates all business rules";

    private ValidateAllOnUpgrade() {
    }

    /**
     * Marks the process history row as the run that validates all rules, in the caller's transaction.
     */
    public static void updatePID(Key processHistoryId) {
        // Loads the row through the current transaction, so the caller must have one; the change
        // becomes part of that transaction.
        ProcessHistory history = (ProcessHistory) Transaction.getCurrent().loadBean(processHistoryId);
        history.setDescription(DESCRIPTION);
    }
}
