/*
 * Callback that restricts a query builder in place; RuleQueryFactory treats a null one as no
 * filter.
 */
package gw.bizrules.management;

import gw.api.database.ISelectQueryBuilder;

/**
 * Adds restrictions to a query.
 */
@FunctionalInterface
public interface FilterCriteria<T> {

  void apply(ISelectQueryBuilder<T> query);
}
