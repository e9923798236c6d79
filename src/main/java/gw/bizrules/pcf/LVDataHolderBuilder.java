/*
 * Fluent builder for LVDataHolder: unset values stay null and false, and each build call gives a
 * new holder with the values set so far.
 */
package gw.bizrules.pcf;

import gw.api.database.IQueryBeanResult;

public class LVDataHolderBuilder {

  private IQueryBeanResult<?> _queryResult;
  private boolean _visibleIfEmpty;

  public LVDataHolderBuilder withQueryResult(IQueryBeanResult<?> queryResult) {
    _queryResult = queryResult;
    return this;
  }

  public LVDataHolderBuilder withVisibleIfEmpty(boolean visibleIfEmpty) {
    _visibleIfEmpty = visibleIfEmpty;
    return this;
  }

  public LVDataHolder build() {
    return new LVDataHolder(_queryResult, _visibleIfEmpty);
  }
}
