// Stand-in of the host platform (its real code is not available): the rows of selected columns.
package gw.api.database;

public interface IQueryRowResult<T> extends IQueryResult<T, QueryRow> {
  @Override
  QueryRow getAtMostOneRow();
}
