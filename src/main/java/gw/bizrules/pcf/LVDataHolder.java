/*
 * Immutable pair read by list views; the package-private constructor means instances come from
 * LVDataHolderBuilder.
 */
package gw.bizrules.pcf;

import gw.api.database.IQueryBeanResult;

/**
 * Data of a list view: the query result to show and whether the list is visible when empty.
 */
public class LVDataHolder {

  /**
   * A wildcard, so one holder type serves lists of any entity.
   */
  private final IQueryBeanResult<?> _queryResult;
  private final boolean _visibleIfEmpty;

  LVDataHolder(IQueryBeanResult<?> queryResult, boolean visibleIfEmpty) {
    _queryResult = queryResult;
    _visibleIfEmpty = visibleIfEmpty;
  }

  public IQueryBeanResult<?> getQueryResult() {
    return _queryResult;
  }

  public boolean isVisibleIfEmpty() {
    return _visibleIfEmpty;
  }
}
