/*
 * createQuery takes the controller as well as both criteria, while the other two build a single
 * query from rule criteria alone. getDisplayName gives the filter's name for display.
 */
package gw.bizrules.management;

import entity.Rule;
import entity.RuleVersion;

import gw.api.database.Query;

/**
 * Builds the rule and rule version queries of one rule list filter; null criteria add no filter.
 */
public interface RuleQueryFactory<R extends Rule> {

  Query<RuleVersion> createQuery(BizRulesVersionController controller, FilterCriteria<R> ruleCriteria,
      FilterCriteria<RuleVersion> ruleVersionCriteria);

  Query<RuleVersion> createVersionQuery(FilterCriteria<R> ruleCriteria);

  Query<R> createRuleQuery(FilterCriteria<R> ruleCriteria);

  String getDisplayName();
}
