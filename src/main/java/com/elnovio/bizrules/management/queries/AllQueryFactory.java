/*
 * Selects every current head version, with no deployment or status test, optionally narrowed by
 * rule criteria.
 */
package com.elnovio.bizrules.management.queries;

import entity.Rule;
import entity.RuleVersion;

import gw.api.database.InOperation;
import gw.api.database.Query;
import gw.api.locale.DisplayKey;
import gw.bizrules.management.FilterCriteria;
import gw.pl.persistence.type.EntityTypeReference;

public class AllQueryFactory<R extends Rule> extends AbstractQueryFactory<R> {

  public AllQueryFactory(EntityTypeReference<R> ruleTypeRef) {
    super(ruleTypeRef);
  }

  @Override
  public Query<RuleVersion> createVersionQuery(FilterCriteria<R> ruleCriteria) {

    final Query<RuleVersion> versionQuery = createRuleVersionQuery();
    // Keeps only version IDs that some head row links to as its head version, which leaves one
    // current version per rule.
    versionQuery.subselect(RuleVersion.ID_PROP.get(), InOperation.CompareIn, getHeadVersionLinkInfo());

    joinToRuleAndAddFilterRestrictions(versionQuery, ruleCriteria);
    return versionQuery;
  }

  @Override
  public Query<R> createRuleQuery(FilterCriteria<R> ruleCriteria) {
    final Query<R> ruleQuery = createRuleQuery();
    addRuleFilterRestrictions(ruleQuery, ruleCriteria);
    // The rule side applies the same head-version test through the join from rule to its version.
    ruleQuery.join(getRuleLinkInfo())
      .subselect(RuleVersion.ID_PROP.get(), InOperation.CompareIn, getHeadVersionLinkInfo());
    return ruleQuery;
  }

  @Override
  public String getDisplayName() {
    return DisplayKey.get("BizRules.RulesPage.Query.All");
  }

}
