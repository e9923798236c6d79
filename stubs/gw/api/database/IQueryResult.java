// Stand-in of the host platform (its real code is not available): the rows of a query, computed on each iteration.
package gw.api.database;

public interface IQueryResult<T, R> extends Iterable<R> {
  boolean isEmpty();

  /** The only row, null when there is none; more than one is an error. */
  R getAtMostOneRow();
}
