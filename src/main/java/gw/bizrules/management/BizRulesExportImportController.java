/*
 * Declares rule export and import. Export goes from a createExport request method, through
 * RuleExportRequest, to an export task whose data sendExportedRulesToWebClient can download.
 * Import starts from a stream or a web file and yields an import task with one entry per rule.
 * Each entry is then completed, discarded or resolved. The query methods feed the task and entry
 * lists of the pages.
 */
package gw.bizrules.management;

import entity.Rule;
import entity.RuleExportImportTask;
import entity.RuleExportTask;
import entity.RuleExportTaskEntry;
import entity.RuleImportTask;
import entity.RuleImportTaskEntry;
import entity.RuleVersion;

import gw.api.database.Query;
import gw.api.web.WebFile;
import gw.pl.persistence.type.EntityTypeReference;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Set;

import typekey.RuleImportSide;

/**
 * Public API of rule export and import.
 */
public interface BizRulesExportImportController {

  Query<RuleExportTask> createExportTasksQuery();

  Query<RuleExportTaskEntry> createExportTaskEntriesQuery(RuleExportTask exportTask);

  Query<RuleImportTask> createImportTasksQuery();

  Query<RuleImportTaskEntry> createImportTaskEntriesQuery(RuleImportTask importTask);

  /**
   * In the tests this turns true once an import has entries, and false when every entry has been
   * imported or discarded.
   */
  boolean doesPendingImportExist();

  boolean doesPendingImportExist(EntityTypeReference<? extends Rule> ruleTypeReference);

  RuleExportRequest createExportAllRequest();

  RuleExportRequest createExportAllRequest(EntityTypeReference<? extends Rule> ruleTypeReference);

  RuleExportRequest createExportRequest(Query<RuleVersion> query);

  RuleExportRequest createExportRequest(EntityTypeReference<? extends Rule> ruleTypeReference, Query<RuleVersion> query);

  RuleExportRequest createExportRequest(List<RuleVersion> versions);

  RuleExportRequest createExportRequest(EntityTypeReference<? extends Rule> ruleTypeReference, List<RuleVersion> versions);

  RuleImportTask startSynchronousRulesImportFromStream(String fileName, InputStream inputStream) throws IOException;

  /**
   * Unlike the synchronous variant, this returns before the import has run; callers wait on the
   * task's process id.
   */
  RuleImportTask startRulesImportFromStream(String fileName, InputStream inputStream) throws IOException;

  /**
   * In the tests, a file name without the rules extension is refused with a message naming the
   * file, and a user lacking the import permission is refused.
   */
  RuleImportTask startRulesImportFromWebFile(WebFile webFile) throws IOException;

  String getRulesFileExtension();

  void requestExportImportTaskTermination(RuleExportImportTask task);

  /**
   * Writes the task's data to the current web response under the task's target name; the tests
   * show IllegalStateException when no response is set.
   */
  void sendExportedRulesToWebClient(RuleExportTask task) throws IOException;

  void completeImport(RuleImportTaskEntry importTaskEntry);

  void discardImport(RuleImportTaskEntry importTaskEntry);

  void resolveImportConflict(RuleImportTaskEntry importTaskEntry, RuleImportSide chosenConflictSide, boolean createDraft);

  Set<String> getImportingDeploymentIds(RuleImportTask task);
}
