/*
 * Exclusions are known as soon as the request exists, before either start method runs, so a page
 * can list skipped drafts first.
 */
package gw.bizrules.management;

import entity.RuleExportTask;

import java.util.List;

/**
 * A prepared export of rules. Draft versions cannot be exported: their rules are left out and reported
 * as exclusions.
 */
public interface RuleExportRequest {

  List<ExcludedDraftInfo> getExclusions();

  /** Runs the export in a batch process; the task is returned at once. */
  RuleExportTask startExport();

  /** Runs the export now and returns its completed task. */
  RuleExportTask startSynchronousExport();

  /** A rule left out of the export because its version is a draft. */
  final class ExcludedDraftInfo {
    /**
     * The excluded rule's global rule id, which is what the tests compare it with.
     */
    private final String _ruleId;
    private final String _ruleName;

    public ExcludedDraftInfo(String ruleId, String ruleName) {
      _ruleId = ruleId;
      _ruleName = ruleName;
    }

    public String getRuleId() {
      return _ruleId;
    }

    public String getRuleName() {
      return _ruleName;
    }
  }
}
