// Stand-in of the host platform (its real code is not available): the beans a query selects.
package gw.api.database;

public interface IQueryBeanResult<T> extends IQueryResult<T, T> {
  IQueryBeanResult<T> orderBy(IQuerySelectColumn column);
}
