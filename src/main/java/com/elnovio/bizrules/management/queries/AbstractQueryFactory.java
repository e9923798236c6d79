/*
 * Base for factories that turn optional rule and version filter criteria into queries over rule
 * versions or rules. Subclasses supply createVersionQuery and createRuleQuery, and use the helpers
 * here for joins, rule filters and deployment checks. The entity types and link properties come
 * from the version controller, which is looked up on every call. The rule subtype is the only
 * per-instance state.
 */
package com.elnovio.bizrules.management.queries;

import com.elnovio.bizrules.management.BizRulesVersionControllerInternal;
import com.elnovio.bizrules.system.dependency.BizRulesDependencies;

import entity.DeployedRuleTag;
import entity.Rule;
import entity.RuleVersion;

import gw.api.database.ISelectQueryBuilder;
import gw.api.database.ISimpleQueryBuilder;
import gw.api.database.InOperation;
import gw.api.database.Queries;
import gw.api.database.Query;
import gw.api.database.Relop;
import gw.api.database.Restriction;
import gw.api.database.Table;
import gw.bizrules.management.BizRulesVersionController;
import gw.bizrules.management.FilterCriteria;
import gw.bizrules.management.RuleQueryFactory;
import gw.entity.IEntityType;
import gw.entity.ILinkPropertyInfo;
import gw.pl.persistence.type.EntityTypeReference;

public abstract class AbstractQueryFactory<R extends Rule> implements RuleQueryFactory<R> {

  private final IEntityType _ruleType;

  protected AbstractQueryFactory(EntityTypeReference<R> ruleTypeRef) {
    _ruleType = ruleTypeRef.get();
  }

  /**
   * Template method: the subclass builds the base version query, then any version criteria are
   * applied to it. A null ruleVersionCriteria leaves the query as built.
   */
  @Override
  public final Query<RuleVersion> createQuery(BizRulesVersionController controller,
      FilterCriteria<R> ruleCriteria,
      FilterCriteria<RuleVersion> ruleVersionCriteria) {
    final Query<RuleVersion> versionQuery = createVersionQuery(ruleCriteria);
    if( ruleVersionCriteria != null) {
      ruleVersionCriteria.apply(versionQuery);
    }
    return versionQuery;
  }

  /**
   * A null ruleCriteria adds no restriction, so every rule of the table matches.
   */
  protected final void addRuleFilterRestrictions(ISelectQueryBuilder<R> ruleTable,
      final FilterCriteria<R> ruleCriteria) {
    if (ruleCriteria != null) {
      ruleCriteria.apply(ruleTable);
    }
  }

  protected void applyDeploymentRestriction(ISelectQueryBuilder<RuleVersion> versionQuery,
      Restriction<RuleVersion> restriction) {
    // The join to the head link is made whether or not deployment is enabled.
    final ILinkPropertyInfo headVersionLinkInfo = getHeadVersionLinkInfo();
    final Table<RuleVersion> headJoinTable = versionQuery.join(headVersionLinkInfo);
    if (isDeploymentEnabled()) {
      final ILinkPropertyInfo deployedVersionLinkInfo = getDeployedVersionLinkInfo();
      // With deployment enabled, two comparisons on the head row are added to the given
      // restriction: head and deployed differ, and deployed is null. The restriction passed in
      // decides how they combine.
      restriction.compare(
          headJoinTable.getColumnRef(headVersionLinkInfo), Relop.NotEquals,
          headJoinTable.getColumnRef(deployedVersionLinkInfo));
      restriction.compare(headJoinTable.getColumnRef(deployedVersionLinkInfo), Relop.Equals, null);
    } else {
      // Without deployment, the restriction instead excludes versions that have a non-importing
      // deployment tag.
      addDeployedFilter(restriction, false);
    }
  }

  protected ISimpleQueryBuilder<RuleVersion> addDeployedFilter(ISimpleQueryBuilder<RuleVersion> versionQuery,
                                                               boolean include) {
    return addDeployedFilter(versionQuery, null, include);
  }

  /**
   * Builds a correlated subselect of tags that are not importing, optionally narrowed to one
   * deployment ID. A version matches when a tag references its ID with the same global rule ID;
   * include=false inverts the test. The same builder is returned for chaining.
   */
  protected ISimpleQueryBuilder<RuleVersion> addDeployedFilter(ISimpleQueryBuilder<RuleVersion> versionQuery,
                                                               String matchDeploymentId, boolean include) {
    final InOperation includeExcludeOp = include ? InOperation.CompareIn : InOperation.CompareNotIn;
    final Query<DeployedRuleTag> tagQuery = Queries.createQuery(DeployedRuleTag.TYPE.get());
    tagQuery.compare(DeployedRuleTag.IMPORTING_PROP.get(), Relop.Equals, false);

    if (matchDeploymentId != null ) {
      tagQuery.compare(DeployedRuleTag.DEPLOYMENTID_PROP.get(), Relop.Equals, matchDeploymentId);
    }

    versionQuery.subselect(RuleVersion.ID_PROP.get(), includeExcludeOp, tagQuery,
                      DeployedRuleTag.RULEVERSION_PROP.get())
            .compare(DeployedRuleTag.GLOBALRULEID_PROP.get(), Relop.Equals,
                    versionQuery.getColumnRef(RuleVersion.GLOBALRULEID_PROP.get()));

    return versionQuery;
  }

  protected final void joinToRuleAndAddFilterRestrictions(Query<RuleVersion> versionQuery,
      FilterCriteria<R> ruleCriteria) {
    // The joined rule table is cast to this factory's rule subtype, so criteria can use subtype
    // columns.
    final Table ruleTable = versionQuery.join(getRuleLinkInfo()).cast(getRuleType());
    addRuleFilterRestrictions(ruleTable, ruleCriteria);
  }

  protected final boolean isDeploymentEnabled() {
    return getVersionController().isDeploymentEnabled();
  }

  /**
   * Static and looked up on each call, so the controller is never cached in the factory.
   */
  protected static BizRulesVersionControllerInternal getVersionController() {
    return BizRulesDependencies.getBizRulesVersionController();
  }

  protected final Query<R> createRuleQuery() {
    return Queries.createQuery(getRuleType());
  }

  protected final Query<RuleVersion> createRuleVersionQuery() {
    return Queries.createQuery(getRuleVersionType());
  }

  protected final IEntityType getRuleType() {
    return _ruleType;
  }

  protected final IEntityType getRuleHeadType() {
    return getVersionController().getRuleHeadType();
  }

  protected final IEntityType getRuleVersionType() {
    return getVersionController().getRuleVersionType();
  }

  protected final ILinkPropertyInfo getRuleLinkInfo() {
    return getVersionController().getRuleLinkInfo();
  }

  protected final ILinkPropertyInfo getHeadVersionLinkInfo() {
    return getVersionController().getHeadVersionLinkInfo();
  }

  protected final ILinkPropertyInfo getDeployedVersionLinkInfo() {
    return getVersionController().getDeployedVersionLinkInfo();
  }

  @Override
  public boolean equals(Object o) {
    // Equality depends only on the concrete class; _ruleType is not compared, so factories of one
    // class for different rule types are equal.
    return this == o || (o != null && getClass() == o.getClass());
  }

  @Override
  public int hashCode() {
    return getClass().hashCode();
  }

}
