/*
 * Ties import completion to a bundle's commit. getOrCreate returns the callback already registered
 * on the bundle, or registers a new one. addGlobalRuleId collects rule ids in insertion order
 * without duplicates. beforeCommit then brings every still-importing tag of those rules into the
 * committing bundle and clears its flag, and afterCommit calls the controller's ruleImported hook.
 */
package com.elnovio.bizrules.management.exim;

import entity.DeployedRuleTag;

import gw.pl.persistence.core.Bundle;
import gw.pl.persistence.core.TransactionCallback;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * One per bundle: when the bundle commits, the importing deployment tags of the rules whose import was
 * completed in it become local tags, and the controller is told that rules were imported.
 */
class ImportCompletionTransactionCallback implements TransactionCallback {
  private final BizRulesExportImportControllerInternal _controller;
  private final Set<String> _globalRuleIds = new LinkedHashSet<>();

  private ImportCompletionTransactionCallback(BizRulesExportImportControllerInternal controller) {
    _controller = controller;
  }

  static ImportCompletionTransactionCallback getOrCreate(Bundle bundle, BizRulesExportImportControllerInternal controller) {
    // The callbacks are searched by type, which keeps one instance per bundle. Ids added from
    // several places in one transaction therefore share a single query at commit.
    for (TransactionCallback callback : bundle.getTransactionCallbacks()) {
      if (callback instanceof ImportCompletionTransactionCallback) {
        return (ImportCompletionTransactionCallback) callback;
      }
    }
    final ImportCompletionTransactionCallback callback = new ImportCompletionTransactionCallback(controller);
    bundle.addTransactionCallback(callback);
    return callback;
  }

  void addGlobalRuleId(String globalRuleId) {
    _globalRuleIds.add(globalRuleId);
  }

  @Override
  public void beforeCommit(Bundle bundle) {
    // The query runs in beforeCommit, so the flag changes commit together with the rest of the
    // bundle.
    for (DeployedRuleTag tag : _controller.getVersionController().createDeployedRuleTagQuery(_globalRuleIds, true).select()) {
      // bundle.add makes the queried tag writable in the committing bundle before its flag is
      // cleared.
      bundle.add(tag).setImporting(false);
    }
  }

  @Override
  public void afterCommit(Bundle bundle) {
    // Called once per commit, however many rule ids were added.
    _controller.ruleImported();
  }
}
