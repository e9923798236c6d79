// Stand-in of the host platform (its real code is not available): a query that can be run or merged with another.
package gw.api.database;

public interface IQuery<T> {
  IQueryBeanResult<T> select();

  IQuery<T> union(IQuery<T> other);
}
