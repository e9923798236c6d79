// Stand-in of the host platform (its real code is not available): restrictions on a table.
package gw.api.database;

import gw.entity.IEntityPropertyInfo;

import java.util.Collection;

@SuppressWarnings("rawtypes")
public interface ISimpleQueryBuilder<T> {
  ISimpleQueryBuilder<T> compare(IEntityPropertyInfo property, Relop op, Object value);

  ISimpleQueryBuilder<T> compare(ColumnRef column, Relop op, Object value);

  ISimpleQueryBuilder<T> compareIn(IEntityPropertyInfo property, Collection<?> values);

  ISimpleQueryBuilder<T> compareNotIn(IEntityPropertyInfo property, Collection<?> values);

  /** Column IN / NOT IN the values of the property over its owner's rows; returns that subquery's table. */
  Table subselect(IEntityPropertyInfo column, InOperation op, IEntityPropertyInfo property);

  /** Column IN / NOT IN the values of the property over the query's rows; returns that subquery's table. */
  Table subselect(IEntityPropertyInfo column, InOperation op, IQuery<?> query, IEntityPropertyInfo property);

  ColumnRef getColumnRef(IEntityPropertyInfo property);
}
