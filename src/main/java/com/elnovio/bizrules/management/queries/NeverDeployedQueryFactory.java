/*
 * Mirrors the deployed-at-least-once factory with every test inverted. It selects rules, or their
 * head versions, that have never been deployed, and a shared helper applies the same check to the
 * version query and to the rule query's joined versions.
 */
package com.elnovio.bizrules.management.queries;

import entity.DeployedRuleTag;
import entity.Rule;
import entity.RuleVersion;

import gw.api.database.ISelectQueryBuilder;
import gw.api.database.InOperation;
import gw.api.database.Queries;
import gw.api.database.Query;
import gw.api.database.Relop;
import gw.api.database.Table;
import gw.api.locale.DisplayKey;
import gw.bizrules.management.FilterCriteria;
import gw.pl.persistence.type.EntityTypeReference;

public class NeverDeployedQueryFactory<R extends Rule> extends AbstractQueryFactory<R> {

  public NeverDeployedQueryFactory(EntityTypeReference<R> ruleTypeRef) {
    super(ruleTypeRef);
  }

  @Override
  public Query<RuleVersion> createVersionQuery(FilterCriteria<R> ruleCriteria) {
    // Same as createRuleVersionQuery in the base class.
    final Query<RuleVersion> versionQuery = Queries.createQuery(getRuleVersionType());
    applyNeverDeployedToVersion(versionQuery);
    joinToRuleAndAddFilterRestrictions(versionQuery, ruleCriteria);
    return versionQuery;
  }

  @Override
  public Query<R> createRuleQuery(FilterCriteria<R> ruleCriteria) {
    final Query<R> ruleQuery = createRuleQuery();
    addRuleFilterRestrictions(ruleQuery, ruleCriteria);
    applyNeverDeployedToVersion(ruleQuery.join(getRuleLinkInfo()));
    return ruleQuery;
  }

  private void applyNeverDeployedToVersion(ISelectQueryBuilder<RuleVersion> versionQuery) {
    final Table<RuleVersion> headJoinTable = versionQuery.join(getHeadVersionLinkInfo());
    if (isDeploymentEnabled()) {
      // With deployment enabled, the head row must have no deployed-version link.
      versionQuery.compare(
          headJoinTable.getColumnRef(getDeployedVersionLinkInfo()),
          Relop.Equals, null);
    } else {
      // Without deployment, no non-importing tag may exist for the version's global rule ID,
      // whichever version that tag references.
      final Query<DeployedRuleTag> tagQuery = Queries.createQuery(DeployedRuleTag.TYPE.get());
      tagQuery.compare(DeployedRuleTag.IMPORTING_PROP.get(), Relop.Equals, false);
      versionQuery.subselect(RuleVersion.GLOBALRULEID_PROP.get(),
          InOperation.CompareNotIn, tagQuery, DeployedRuleTag.GLOBALRULEID_PROP.get());
    }
  }

  @Override
  public String getDisplayName() {
    return DisplayKey.get("BizRules.RulesPage.Query.NeverDeployed");
  }

}
