/*
 * Wraps a caller-supplied query of rule versions as an export request. The constructor runs the
 * query once, so that an empty result is rejected before any task exists. It then runs a second
 * query for the draft versions among those rows, and that result feeds the exclusions kept for the
 * request's life. When entries are inserted later, the same query is reused as a subselect inside
 * a single insert-select statement, so version rows are never loaded into memory for that step.
 */
package com.elnovio.bizrules.management.exim;

import com.google.common.collect.ImmutableList;
import com.elnovio.pl.system.database.query.InsertSelectBuilder;
import com.elnovio.pl.web.controller.UserDisplayableException;

import entity.Rule;
import entity.RuleExportTask;
import entity.RuleExportTaskEntry;
import entity.RuleVersion;

import gw.api.database.IQueryBeanResult;
import gw.api.database.IQueryBuilder;
import gw.api.database.InOperation;
import gw.api.database.Queries;
import gw.api.database.Query;
import gw.api.database.Relop;
import gw.api.locale.DisplayKey;
import gw.bizrules.management.RuleExportRequest;
import gw.pl.persistence.type.EntityTypeReference;

import java.util.List;
import java.util.Set;

import typekey.RuleStatus;

class RuleExportUsingQueryRequest<R extends Rule> extends AbstractRuleExportRequest<R> {
  private final Query<RuleVersion> _query;
  private final List<RuleExportRequest.ExcludedDraftInfo> _exclusions;

  public RuleExportUsingQueryRequest(
    BizRulesExportImportControllerImpl controller, Query<RuleVersion> query,
    EntityTypeReference<R> ruleSubtypeTypeReference) {
    super(controller, ruleSubtypeTypeReference);

    // The query is executed here only to test for emptiness; an empty result becomes a user-facing
    // error rather than an empty export.
    if (query.select().isEmpty()) {
      throw new UserDisplayableException(DisplayKey.get("BizRules.Export.NoRuleIsReadyToExport"));
    }
    _query = query;
    // _query must be assigned first, because queryDraftVersions reads it.
    _exclusions = buildExclusions(queryDraftVersions());
  }

  private List<RuleVersion> queryDraftVersions() {
    // Keeps only versions whose status is draft and whose ID appears in the ID column of _query.
    IQueryBeanResult<RuleVersion> draftVersions = Queries.createQuery(_controller.getVersionController().getRuleVersionType())
                   .compare(RuleVersion.STATUS_PROP.get(), Relop.Equals, RuleStatus.TC_DRAFT)
                   .subselect(RuleVersion.ID_PROP.get(), InOperation.CompareIn, _query, RuleVersion.ID_PROP.get())
                   .select();
    // Copies the results into an immutable list, so the drafts are read once at construction time.
    return ImmutableList.copyOf(draftVersions);
  }

  @Override
  public List<ExcludedDraftInfo> getExclusions() {
    return _exclusions;
  }

  @Override
  protected int insertEntries(RuleExportTask task, Set<String> excludedRuleIds) {
    final InsertSelectBuilder insertSelectBuilder = new InsertSelectBuilder(RuleExportTaskEntry.TYPE.get(), RuleVersion.TYPE.get());
    final IQueryBuilder sourceQuery = insertSelectBuilder.getSourceQuery();
      // Source rows are the versions selected by _query, minus those whose global rule ID is in
      // excludedRuleIds.
      sourceQuery.subselect(RuleVersion.ID_PROP.get(), InOperation.CompareIn, _query, RuleVersion.ID_PROP.get())
        .compareNotIn(RuleVersion.GLOBALRULEID_PROP.get(), excludedRuleIds);
      // Each source row yields one entry that points at this task's ID and at the row's version
      // ID; the int from execute is returned unchanged.
      return insertSelectBuilder
          .mapColumn(RuleExportTaskEntry.TASK_PROP.get(), task.getID())
          .mapColumn(RuleExportTaskEntry.RULEVERSION_PROP.get(), sourceQuery.getColumnRef(RuleVersion.ID_PROP.get()))
          .execute();
    }
}
