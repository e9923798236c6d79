/*
 * Base class of export requests. Subclasses choose the exported versions, report exclusions and
 * insert task entries. start hands a RuleExportImportTaskStarter either to the batch process path
 * or to the synchronous path. The starter calls init, which sets a provisional file name, before
 * the task commits, and calls prepare, which inserts entries minus the excluded rule ids, after it
 * commits.
 */
package com.elnovio.bizrules.management.exim;

import entity.Rule;
import entity.RuleExportTask;
import entity.RuleVersion;

import gw.api.locale.DisplayKey;
import gw.bizrules.management.RuleExportRequest;
import gw.pl.persistence.core.Bundle;
import gw.pl.persistence.type.EntityTypeReference;

import java.util.List;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

/**
 * Runs an export: creates the task, inserts its entries without the excluded rules, then writes the file.
 */
abstract class AbstractRuleExportRequest<R extends Rule> implements RuleExportRequest {
  protected final BizRulesExportImportControllerImpl _controller;
  private final EntityTypeReference<R> _ruleSubtypeTypeReference;

  protected AbstractRuleExportRequest(BizRulesExportImportControllerImpl controller, EntityTypeReference<R> ruleSubtypeTypeReference) {
    _controller = controller;
    _ruleSubtypeTypeReference = ruleSubtypeTypeReference;
  }

  /**
   * Each version becomes an exclusion keyed by its global rule id and its rule's name. The
   * resulting list is unmodifiable.
   */
  protected List<ExcludedDraftInfo> buildExclusions(List<RuleVersion> draftVersions) {
    return draftVersions.stream()
      .map(v -> new ExcludedDraftInfo(v.getGlobalRuleID(), v.getRule().getName()))
      .collect(Collectors.toUnmodifiableList());
  }

  /** Inserts one task entry per exported version; returns their count. */
  protected abstract int insertEntries(RuleExportTask task, Set<String> excludedRuleIds);

  @Override
  public RuleExportTask startExport() {
    // The two entry points differ only in the starter method passed, so task setup and entry
    // insertion are the same for both.
    return start(RuleExportImportTaskStarter::startBatchProcess);
  }

  @Override
  public RuleExportTask startSynchronousExport() {
    return start(RuleExportImportTaskStarter::startSynchronousOperation);
  }

  private RuleExportTask start(Function<RuleExportImportTaskStarter<RuleExportTask>, RuleExportTask> taskCreator) {
    // Exclusions are read once, before the task exists, and captured by prepare. They work by rule
    // id, so a rule with one draft version drops all its versions from the export.
    final Set<String> excludedRuleIds = getExclusions().stream().map(ExcludedDraftInfo::getRuleId).collect(Collectors.toSet());
    return taskCreator.apply(new RuleExportImportTaskStarter<RuleExportTask>() {
      @Override
      protected void init(RuleExportTask task) {
        // This name is provisional: RulesFile.exportRules replaces it with one that includes the
        // task's public id.
        task.setTargetName("rules." + _controller.getRulesFileExtension());
      }

      @Override
      protected void prepare(RuleExportTask task) {
        insertEntries(task, excludedRuleIds);
      }

      @Override
      protected String getDisplayName(RuleExportTask task) {
        return DisplayKey.get("BizRules.Export");
      }

      @Override
      protected typekey.Rule getRuleSubtypeTypekey() {
        // The rule subtype's key is cast to the Rule typelist's key type that the task stores.
        return (typekey.Rule) _ruleSubtypeTypeReference.get().getSubtypeTypeKey();
      }

      @Override
      protected RuleExportTask newTaskInstance(Bundle bundle) {
        return new RuleExportTask(bundle);
      }
    });
  }
}
