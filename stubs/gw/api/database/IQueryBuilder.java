// Stand-in of the host platform (its real code is not available): a query under construction.
package gw.api.database;

public interface IQueryBuilder<T> extends ISelectQueryBuilder<T> {
}
