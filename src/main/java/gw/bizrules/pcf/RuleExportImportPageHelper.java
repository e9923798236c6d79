/*
 * Backs the rule export and import pages by delegating to the export-import controller. It covers
 * bulk import or discard of entries, conflict resolution, per-status action text and the labels
 * and actions of version links. Most changes run in a new bundle and re-add each passed entry to
 * it before the controller acts on it. getNewDraftVersionFrom instead acts on the entry as given.
 * Queries start from controller-built entry queries. Remaining entries are those whose status lies
 * outside the final-status filter.
 */
package gw.bizrules.pcf;

import com.google.common.collect.ImmutableList;
import com.elnovio.bizrules.management.BizRulesVersionControllerInternal;
import com.elnovio.bizrules.management.exim.BizRulesExportImportControllerInternal;

import entity.Rule;
import entity.RuleExportTask;
import entity.RuleExportTaskEntry;
import entity.RuleImportTask;
import entity.RuleImportTaskEntry;
import entity.RuleVersion;

import gw.api.database.IQueryBeanResult;
import gw.api.database.InOperation;
import gw.api.database.Queries;
import gw.api.database.QuerySelectColumns;
import gw.api.database.Relop;
import gw.api.locale.DisplayKey;
import gw.api.util.LocationUtil;
import gw.api.util.StringUtil;
import gw.bizrules.management.BizRulesExportImportController;
import gw.transaction.Transaction;

import java.util.Set;
import java.util.stream.Collectors;

import typekey.RuleImportSide;
import typekey.RuleImportStatus;

public class RuleExportImportPageHelper {
  /**
   * getExportedRules casts this to BizRulesExportImportControllerInternal, so that method needs an
   * instance that implements it.
   */
  private final BizRulesExportImportController _exportImportController;

  public RuleExportImportPageHelper(BizRulesExportImportController exportImportController) {
    _exportImportController = exportImportController;
  }

  /**
   * All entries are completed in one bundle, so they commit together. Rebinding entry to the
   * result of bundle.add makes the controller change the bundle's copy.
   */
  public void importRules(Iterable<RuleImportTaskEntry> entries) {
    Transaction.runWithNewBundle(bundle -> {
      for (RuleImportTaskEntry entry : entries) {
        entry = bundle.add(entry);
        _exportImportController.completeImport(entry);
      }
    });
  }

  public void importAllRemainingRules(RuleImportTask importTask) {
    // Only entries whose status is not final are imported.
    importRules(queryRemainingEntries(importTask));
  }

  public void discardRules(Iterable<RuleImportTaskEntry> entries) {
    Transaction.runWithNewBundle(bundle -> {
      for (var entry : entries) {
        entry = bundle.add(entry);
        // Same pattern as importRules: one bundle for all entries, with the bundle's copy passed
        // to the controller.
        _exportImportController.discardImport(entry);
      }
    } );
  }

  /**
   * Only entries whose status is not final are discarded.
   */
  public void discardAllRemainingRules(RuleImportTask importTask) {
    discardRules(queryRemainingEntries(importTask));
  }

  public void resolveConflict(RuleImportTaskEntry entry, RuleImportSide chosenConflictSide) {
    Transaction.runWithNewBundle(bundle -> {
      RuleImportTaskEntry entryInBundle = bundle.add(entry);
      // Passes false as the third argument, where getNewDraftVersionFrom passes true.
      _exportImportController.resolveImportConflict(entryInBundle, chosenConflictSide, false);
    });
  }

  public boolean isAllConflictsResolved(RuleImportTask importTask) {
    // True when no entry outside the final statuses still lacks a new head version. One such entry
    // makes it false, and a task with no entries gives true.
    return _exportImportController.createImportTaskEntriesQuery(importTask)
        .compareNotIn(RuleImportTaskEntry.STATUS_PROP.get(), RuleImportStatus.TF_FINALSTATUS.getTypeKeys())
        .compare(RuleImportTaskEntry.NEWHEADVERSION_PROP.get(), Relop.Equals, null)
        .select()
        .isEmpty();
  }

  public void onImportDetailsPopupRefresh(RuleImportTask importTask) {
    Set<String> newDeploymentIds = _exportImportController.getImportingDeploymentIds(importTask);
    // The warning appears only when the import brings deployment IDs; each ID is enquoted and they
    // are joined with a comma and a space.
    if (!newDeploymentIds.isEmpty()) {
      LocationUtil.addRequestScopedWarningMessage(DisplayKey.get("BizRules.RuleImportDetailsPopup.Alert.NewDeploymentTags",
          newDeploymentIds.stream().map(StringUtil::enquote).collect(Collectors.joining(", "))));
    }
  }

  public String getAvailableActionText(RuleImportTaskEntry entry) {
    // CONFLICT and RESOLVEDCONFLICT share one label, and any unlisted status gives an empty
    // string. The status must be non-null because equals is called on it.
    if (entry.getStatus().equals(RuleImportStatus.TC_NEW)) {
      return DisplayKey.get("BizRules.Import.UiAction.AddNew");
    } else if (entry.getStatus().equals(RuleImportStatus.TC_NOCONFLICT)) {
      return DisplayKey.get("BizRules.Import.UiAction.ReplaceWithNew");
    } else if (entry.getStatus().equals(RuleImportStatus.TC_DEPLOYED)) {
      return DisplayKey.get("BizRules.Import.UiAction.DeployExisting");
    } else if (entry.getStatus().equals(RuleImportStatus.TC_EDITEDRESOLVEDCONFLICT)) {
      return DisplayKey.get("BizRules.Import.UiAction.EditedVersion");
    } else if (entry.getStatus().equals(RuleImportStatus.TC_CONFLICT) || entry.getStatus().equals(RuleImportStatus.TC_RESOLVEDCONFLICT )) {
        return DisplayKey.get("BizRules.Import.UiAction.ConflictApply");
    } else if (entry.getStatus().equals(RuleImportStatus.TC_NOACTION)) {
      return DisplayKey.get("BizRules.Import.UiAction.NoAction");
    }
    return "";
  }

  private Iterable<RuleImportTaskEntry> queryRemainingEntries(RuleImportTask importTask) {
    return _exportImportController.createImportTaskEntriesQuery(importTask)
        .compareNotIn(RuleImportTaskEntry.STATUS_PROP.get(), RuleImportStatus.TF_FINALSTATUS.getTypeKeys())
        .select();
  }

  public RuleVersion getNewDraftVersionFrom(RuleImportTaskEntry entry, RuleImportSide chosenConflictSide) {
    // Entries already in an edited status are rejected. Otherwise the conflict is resolved with
    // true, and the entry's new head version is returned. No new bundle is created, so the change
    // lands in the entry's current bundle.
    if (!entry.getStatus().equals(RuleImportStatus.TC_EDITEDRESOLVEDCONFLICT) && !entry.getStatus().equals(RuleImportStatus.TC_IMPORTEDEDITEDCONFLICT)) {
      _exportImportController.resolveImportConflict(entry, chosenConflictSide, true);
      return entry.getNewHeadVersion();
    } else {
      throw new IllegalStateException("Already has new draft");
    }
  }

  public LVDataHolder getExportedRules(RuleExportTask task) {
    BizRulesVersionControllerInternal versionController = ((BizRulesExportImportControllerInternal)_exportImportController).getVersionController();
    // Selects the versions whose ID appears in the RULEVERSION column of the task's export
    // entries.
    IQueryBeanResult<RuleVersion> queryResult = Queries.createQuery(versionController.getRuleVersionType())
        .subselect(
            RuleVersion.ID_PROP.get(),
            InOperation.CompareIn,
            _exportImportController.createExportTaskEntriesQuery(task),
            RuleExportTaskEntry.RULEVERSION_PROP.get())
        .select();
    // Orders by the name of each version's rule, reached through the rule link.
    queryResult.orderBy(QuerySelectColumns.path(ImmutableList.of(versionController.getRuleLinkInfo(), Rule.NAME_PROP.get())));
    // The list view stays visible even when the task exported nothing.
    return new LVDataHolderBuilder().withQueryResult(queryResult)
        .withVisibleIfEmpty(true)
        .build();
  }

  public void actionExistingVersionLink(BizRulesPageNavigationSupport navigationSupport, RuleImportTaskEntry entry) {
    // The existing version is always opened with pending set to false, while the other two links
    // pass the caller's flag.
    navigationSupport.pushRuleVersionDetailsPopup(entry.getExistingVersion(), false);
  }

  public void actionImportingVersionLink(BizRulesPageNavigationSupport navigationSupport, RuleImportTaskEntry entry, boolean pending) {
    navigationSupport.pushRuleVersionDetailsPopup(entry.getImportedVersion(), pending);
  }

  public void actionEditedVersionLink(BizRulesPageNavigationSupport navigationSupport, RuleImportTaskEntry entry, boolean pending) {
    navigationSupport.pushRuleVersionDetailsPopup(entry.getNewHeadVersion(), pending);
  }

  public String getLabelForExistingVersionLink(BizRulesPageNavigationSupport navigationSupport, RuleImportTaskEntry entry) {
    return navigationSupport.getVersionController().getLabelForExistingVersion(entry.getExistingVersion(), false);
  }

  public String getLabelForImportingVersionLink(BizRulesPageNavigationSupport navigationSupport, RuleImportTaskEntry entry) {
    return navigationSupport.getVersionController().getLabelForImportEntry(entry);
  }

  public String getLabelForEditedVersionLink(BizRulesPageNavigationSupport navigationSupport, RuleImportTaskEntry entry) {
    // Gives an edited-version label only for EDITEDRESOLVEDCONFLICT entries. The label style
    // follows the chosen side; any other case returns an empty string.
    if (isEntryEditedWithChosenSide(entry, RuleImportSide.TC_IMPORTING)) {
      return DisplayKey.get("BizRules.RuleImportDetailsPopup.LV.Edited",
          navigationSupport.getVersionController().getLabelForImportingVersion(entry.getNewHeadVersion()));
    } else if (isEntryEditedWithChosenSide(entry, RuleImportSide.TC_EXISTING)) {
      return DisplayKey.get("BizRules.RuleImportDetailsPopup.LV.Edited",
          navigationSupport.getVersionController().getLabelForExistingVersion(entry.getNewHeadVersion(), false));
    } else {
      return "";
    }
  }

  private boolean isEntryEditedWithChosenSide(RuleImportTaskEntry entry, RuleImportSide side) {
    // The null check on the chosen side comes first, so an entry with no chosen side returns false
    // instead of throwing.
    return entry.getStatus().equals(RuleImportStatus.TC_EDITEDRESOLVEDCONFLICT) && entry.getChosenSide() != null &&  entry.getChosenSide().equals(side);
  }
}
