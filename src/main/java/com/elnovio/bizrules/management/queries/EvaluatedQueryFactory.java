/*
 * Selects the rules, or their versions, that are evaluated. That means the deployed version when
 * deployment is enabled and the head version otherwise. Rules marked unavailable to run are
 * optionally dropped. Both queries start from the same base rule query, which carries the
 * availability flag and the rule criteria.
 */
package com.elnovio.bizrules.management.queries;

import entity.Rule;
import entity.RuleVersion;

import gw.api.database.ISelectQueryBuilder;
import gw.api.database.InOperation;
import gw.api.database.Query;
import gw.api.database.Relop;
import gw.api.locale.DisplayKey;
import gw.bizrules.management.FilterCriteria;
import gw.bizrules.management.RuleQueryFactory;
import gw.pl.persistence.type.EntityTypeReference;

import java.util.Objects;

public class EvaluatedQueryFactory<R extends Rule> extends AbstractQueryFactory<R> {

  private final boolean _excludeUnavailable;

  /**
   * Default variant: rules with AVAILABLETORUN false are left out.
   */
  public static <R extends Rule> RuleQueryFactory<R> create(EntityTypeReference<R> ruleTypeRef) {
    return new EvaluatedQueryFactory<>(ruleTypeRef, true);
  }

  /**
   * Keeps rules regardless of AVAILABLETORUN.
   */
  public static <R extends Rule> RuleQueryFactory<R> createIncludingUnavailableRules(EntityTypeReference<R> ruleTypeRef) {
    return new EvaluatedQueryFactory<>(ruleTypeRef, false);
  }

  private EvaluatedQueryFactory(EntityTypeReference<R> ruleTypeRef, boolean excludeUnavailable) {
    super(ruleTypeRef);
    _excludeUnavailable = excludeUnavailable;
  }

  @Override
  public Query<RuleVersion> createVersionQuery(FilterCriteria<R> ruleCriteria) {

    Query<R> ruleQuery = getBaseRuleQuery(ruleCriteria);

    final Query<RuleVersion> versionQuery = createRuleVersionQuery();
    // Picks the deployed link when deployment is enabled, otherwise the head link; only versions
    // that link points to are kept.
    versionQuery.subselect(RuleVersion.ID_PROP.get(), InOperation.CompareIn, isDeploymentEnabled() ? getDeployedVersionLinkInfo() : getHeadVersionLinkInfo());
    // Rather than a join, the version's rule link must be in the ID column of the filtered rule
    // query.
    versionQuery.subselect(getRuleLinkInfo(), InOperation.CompareIn, ruleQuery, Rule.ID_PROP.get());

    return versionQuery;
  }

  @Override
  public Query<R> createRuleQuery(FilterCriteria<R> ruleCriteria) {
    Query<R> ruleQuery = getBaseRuleQuery(ruleCriteria);

    ISelectQueryBuilder versionQuery = ruleQuery.join(getRuleLinkInfo());
    versionQuery.subselect(RuleVersion.ID_PROP.get(), InOperation.CompareIn, isDeploymentEnabled() ? getDeployedVersionLinkInfo() : getHeadVersionLinkInfo());
    return ruleQuery;
  }

  private Query<R> getBaseRuleQuery(FilterCriteria<R> ruleCriteria) {
    final Query<R> ruleQuery = createRuleQuery();

    // Added before the caller's criteria, so the criteria narrow an already availability-filtered
    // set.
    if (_excludeUnavailable) {
      ruleQuery.compare(Rule.AVAILABLETORUN_PROP.get(), Relop.Equals, true);
    }

    addRuleFilterRestrictions(ruleQuery, ruleCriteria);
    return ruleQuery;
  }

  @Override
  public boolean equals(Object o) {
    if (!super.equals(o)) {
      return false;
    }
    // The cast cannot fail, because super.equals already required the same class.
    final EvaluatedQueryFactory<?> that = (EvaluatedQueryFactory<?>) o;
    return _excludeUnavailable == that._excludeUnavailable;
  }

  @Override
  public int hashCode() {
    // Combines the class-based hash with the flag, so the two variants hash apart as they compare
    // apart.
    return Objects.hash(super.hashCode(), _excludeUnavailable);
  }

  @Override
  public String getDisplayName() {
    return DisplayKey.get("BizRules.RulesPage.Query.Enabled");
  }

}
