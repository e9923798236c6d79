/*
 * Declares what RulesFile and ImportCompletionTransactionCallback use from the export/import
 * controller. That covers the version controller, rule metadata for export and import, creation of
 * import task entries, the hooks run after rules are exported or imported, and a duplicate tag
 * check.
 */
package com.elnovio.bizrules.management.exim;

import com.elnovio.bizrules.management.BizRulesVersionControllerInternal;

import entity.RuleExportTask;
import entity.RuleImportTask;
import entity.RuleImportTaskEntry;
import entity.RuleVersion;

import gw.api.database.Query;
import gw.bizrules.management.BizRulesExportImportController;
import gw.pl.persistence.core.Bundle;
import gw.pl.persistence.core.Key;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

/**
 * Internal export/import operations, used by the export and import processes.
 */
public interface BizRulesExportImportControllerInternal extends BizRulesExportImportController {

  BizRulesVersionControllerInternal getVersionController();

  /**
   * RulesFile passes headVersionId as null when the rule has no local head version.
   * baseVersionKeys holds the best common ancestors of the local head and the imported version,
   * and is empty without a head. newDeployedRuleTags is true when the file holds a tag id missing
   * from the local metadata.
   */
  RuleImportTaskEntry createRuleImportTaskEntry(Bundle bundle, RuleImportTask task, String ruleId,
    @Nullable String headVersionId, Key importedRuleVersionKey, Set<Key> baseVersionKeys, boolean newDeployedRuleTags);

  // Global rule id -> global version id of each exported version.
  Map<String, String> fetchRuleMetadataForExport(RuleExportTask task);

  Query<RuleVersion> createExportingVersionsQuery(RuleExportTask task);

  /**
   * RulesFile collects the result into a map keyed by rule id; two entries with the same id would
   * make that collect throw.
   */
  Collection<LocalRuleMetadata> fetchRuleMetadata(Set<String> ruleIds);

  // Hooks called after a rule was exported / imported.
  void ruleExported();

  void ruleImported();

  void checkThatNoDuplicatedDeployedRuleTags(String ruleName, String ruleId);
}
