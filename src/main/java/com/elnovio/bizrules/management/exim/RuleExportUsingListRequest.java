/*
 * Export request over an explicit list of versions. The constructor rejects an empty list, takes a
 * copy and derives exclusions from its draft versions. insertEntries then adds one task entry per
 * version whose rule is not excluded, all in one new bundle, and returns how many it added.
 */
package com.elnovio.bizrules.management.exim;

import com.elnovio.pl.web.controller.UserDisplayableException;

import entity.Rule;
import entity.RuleExportTask;
import entity.RuleExportTaskEntry;
import entity.RuleVersion;

import gw.api.locale.DisplayKey;
import gw.pl.persistence.type.EntityTypeReference;
import gw.transaction.Transaction;

import java.util.List;
import java.util.Set;

import typekey.RuleStatus;

/**
 * Export request for the versions of a list. Draft versions in the list are reported as exclusions.
 */
class RuleExportUsingListRequest<R extends Rule> extends AbstractRuleExportRequest<R> {
  private final List<RuleVersion> _versions;
  private final List<ExcludedDraftInfo> _exclusions;

  public RuleExportUsingListRequest(BizRulesExportImportControllerImpl controller,
    EntityTypeReference<R> ruleSubtypeTypeReference, List<RuleVersion> versions) {
    super(controller, ruleSubtypeTypeReference);
    // An empty list is refused before any task exists, with a message the user sees.
    if (versions.isEmpty()) {
      throw new UserDisplayableException(DisplayKey.get("BizRules.Export.NoRuleIsReadyToExport"));
    }
    // List.copyOf snapshots the list, so later changes to the caller's list do not change the
    // export; it also rejects null elements.
    _versions = List.copyOf(versions);
    _exclusions = buildExclusions(_versions.stream().filter(v -> v.getStatus() == RuleStatus.TC_DRAFT).toList());
  }

  @Override
  public List<ExcludedDraftInfo> getExclusions() {
    return _exclusions;
  }

  @Override
  protected int insertEntries(RuleExportTask task, Set<String> excludedRuleIds) {
    // Example: versions A1 (approved) and A2 (draft) of rule A plus B1 of rule B. Rule A is
    // excluded because of A2, so only B1 gets an entry and 1 is returned.
    final List<RuleVersion> exported = _versions.stream().filter(v -> !excludedRuleIds.contains(v.getGlobalRuleID())).toList();
    Transaction.runWithNewBundle(bundle -> {
      for (RuleVersion version : exported) {
        final RuleExportTaskEntry entry = new RuleExportTaskEntry(bundle);
        entry.setTask(task);
        entry.setRuleVersion(version);
      }
    });
    return exported.size();
  }
}
