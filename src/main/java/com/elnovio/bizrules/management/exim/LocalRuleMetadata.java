/*
 * Holds, for each rule id named in an import file, the local head version and the local deployment
 * tags. RulesFile reads the head version id to choose base versions, and reads the tag ids to
 * decide whether the file brings new tags. Fields are final and set once; the tag id set is stored
 * as given, not copied.
 */
package com.elnovio.bizrules.management.exim;

import gw.pl.persistence.core.Key;

import java.util.Set;

/**
 * What this system knows of a rule that is being imported: its head version and its deployment tags.
 */
public class LocalRuleMetadata {
  private final String _ruleId;
  private final String _headVersionId;
  private final Set<String> _deployedRuleTagIds;
  private final Key _headVersionKey;
  private final Key _inProgressImportTaskEntry;

  public LocalRuleMetadata(String ruleId, String headVersionId, Set<String> deployedRuleTagIds, Key headVersionKey,
    Key inProgressImportTaskEntry) {
    _ruleId = ruleId;
    _headVersionId = headVersionId;
    _deployedRuleTagIds = deployedRuleTagIds;
    _headVersionKey = headVersionKey;
    _inProgressImportTaskEntry = inProgressImportTaskEntry;
  }

  public String getRuleId() {
    return _ruleId;
  }

  /** Null for a head that has no version yet. */
  public String getHeadVersionId() {
    return _headVersionId;
  }

  /** Public ids of the tags that are not being imported. */
  public Set<String> getDeployedRuleTagIds() {
    return _deployedRuleTagIds;
  }

  public Key getHeadVersionKey() {
    return _headVersionKey;
  }

  public Key getInProgressImportTaskEntry() {
    return _inProgressImportTaskEntry;
  }
}
