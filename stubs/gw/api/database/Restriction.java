// Stand-in of the host platform (its real code is not available): a group of restrictions.
package gw.api.database;

public interface Restriction<T> extends ISimpleQueryBuilder<T> {
}
