/*
 * Selects rules, or their head versions, that have been deployed at least once. The test depends
 * on whether deployment is enabled, and one private helper serves both the version and the rule
 * query so they stay consistent.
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

public class DeployedAtLeastOnceQueryFactory<R extends Rule> extends AbstractQueryFactory<R> {

  public DeployedAtLeastOnceQueryFactory(EntityTypeReference<R> ruleTypeRef) {
    super(ruleTypeRef);
  }

  @Override
  public Query<RuleVersion> createVersionQuery(FilterCriteria<R> ruleCriteria) {
    final Query<RuleVersion> versionQuery = createRuleVersionQuery();
    applyDeployedAtLeastOnceToVersion(versionQuery);
    joinToRuleAndAddFilterRestrictions(versionQuery, ruleCriteria);
    return versionQuery;
  }

  @Override
  public Query<R> createRuleQuery(FilterCriteria<R> ruleCriteria) {
    final Query<R> ruleQuery = createRuleQuery();
    addRuleFilterRestrictions(ruleQuery, ruleCriteria);
    applyDeployedAtLeastOnceToVersion(ruleQuery.join(getRuleLinkInfo()));
    return ruleQuery;
  }

  /**
   * Raw ISelectQueryBuilder, so it accepts the version builder and the joined table from the rule
   * query alike.
   */
  private void applyDeployedAtLeastOnceToVersion(ISelectQueryBuilder versionQuery) {
    final Table<RuleVersion> headJoinTable = versionQuery.join(getHeadVersionLinkInfo());
    if (isDeploymentEnabled()) {
      // With deployment enabled, a non-null deployed-version link on the head row means the rule
      // was deployed.
      versionQuery.compare(
          headJoinTable.getColumnRef(getDeployedVersionLinkInfo()),
          Relop.NotEquals, null);
    } else {
      // Otherwise a non-importing tag for the same global rule ID counts, whichever version the
      // tag references.
      final Query<DeployedRuleTag> tagQuery = Queries.createQuery(DeployedRuleTag.TYPE.get());
      tagQuery.compare(DeployedRuleTag.IMPORTING_PROP.get(), Relop.Equals, false);
      versionQuery.subselect(RuleVersion.GLOBALRULEID_PROP.get(),
          InOperation.CompareIn, tagQuery, DeployedRuleTag.GLOBALRULEID_PROP.get());
    }
  }

  @Override
  public String getDisplayName() {
    return DisplayKey.get("BizRules.RulesPage.Query.DeployedAtLeastOnce");
  }

}
