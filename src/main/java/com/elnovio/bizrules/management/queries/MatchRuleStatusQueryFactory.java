/*
 * Selects head versions whose status is in a fixed set, or the rules owning such versions. When
 * approved is in the set, versions already deployed can be dropped. The status set and flag are
 * fixed at construction and also decide equality, hashing and the display name.
 */
package com.elnovio.bizrules.management.queries;

import com.google.common.collect.ImmutableSet;

import entity.Rule;
import entity.RuleVersion;

import gw.api.database.ISelectQueryBuilder;
import gw.api.database.InOperation;
import gw.api.database.Queries;
import gw.api.database.Query;
import gw.bizrules.management.FilterCriteria;
import gw.pl.persistence.type.EntityTypeReference;

import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import typekey.RuleStatus;

public class MatchRuleStatusQueryFactory<R extends Rule> extends AbstractQueryFactory<R> {

  private final boolean _excludeDeployed;
  private final Set<RuleStatus> _matchStatusSet;

  /**
   * Defaults excludeDeployed to true.
   */
  public MatchRuleStatusQueryFactory(EntityTypeReference<R> ruleTypeRef, RuleStatus... matchStatus) {
    this(ruleTypeRef, true, matchStatus);
  }

  public MatchRuleStatusQueryFactory(EntityTypeReference<R> ruleTypeRef, boolean excludeDeployed,
                                     RuleStatus... matchStatus) {
    super(ruleTypeRef);
    _excludeDeployed = excludeDeployed;
    // Duplicates collapse and first-seen order is kept, so passing the same status twice equals
    // passing it once.
    _matchStatusSet = ImmutableSet.copyOf(matchStatus);
  }

  @Override
  public Query<RuleVersion> createVersionQuery(FilterCriteria<R> ruleCriteria) {
    final Query<RuleVersion> versionQuery = createRuleVersionQuery();
    applyVersionStatusRestriction(versionQuery);
    joinToRuleAndAddFilterRestrictions(versionQuery, ruleCriteria);
    return versionQuery;
  }

  @Override
  public Query<R> createRuleQuery(FilterCriteria<R> ruleCriteria) {
    final Query<R> ruleQuery = createRuleQuery();
    addRuleFilterRestrictions(ruleQuery, ruleCriteria);

    applyVersionStatusRestriction(ruleQuery.join(getRuleLinkInfo()));

    return ruleQuery;
  }

  private void applyVersionStatusRestriction(ISelectQueryBuilder<RuleVersion> versionQuery) {

    // Restricts to versions that a head row links to as head, which is one version per rule.
    versionQuery.subselect(RuleVersion.ID_PROP.get(), InOperation.CompareIn,
        Queries.createQuery(getRuleHeadType()), getHeadVersionLinkInfo());

    // Only approved versions can be deployed, so the deployed test is skipped when approved is
    // absent or excludeDeployed is false.
    if (_excludeDeployed && _matchStatusSet.contains(RuleStatus.TC_APPROVED)) {
      addDeployedFilter(versionQuery, false);
    }

    versionQuery.compareIn(RuleVersion.STATUS_PROP.get(), _matchStatusSet);
  }

  @Override
  public boolean equals(Object o) {
    if (!super.equals(o)) {
      return false;
    }
    final MatchRuleStatusQueryFactory<?> that = (MatchRuleStatusQueryFactory<?>) o;
    return _excludeDeployed == that._excludeDeployed &&
        _matchStatusSet.equals(that._matchStatusSet);
  }

  @Override
  public int hashCode() {
    return Objects.hash(super.hashCode(), _excludeDeployed, _matchStatusSet);
  }

  @Override
  public String getDisplayName() {
    // Statuses appear in the order first passed, joined by commas with no spaces.
    List<String> displayNames = _matchStatusSet.stream().map(el -> el.getDisplayName()).collect(Collectors.toList());
    return String.join(",", displayNames);
  }

}
