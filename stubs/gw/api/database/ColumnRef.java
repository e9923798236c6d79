// Stand-in of the host platform (its real code is not available): a column of one table of a query, usable in another table's restriction (also in a subquery).
package gw.api.database;

import com.elnovio.pl.system.database.InMemoryDatabase.Row;

import gw.entity.IEntityPropertyInfo;

import java.util.Map;

public final class ColumnRef {
  private final Table<?> _table;
  private final IEntityPropertyInfo _property;

  ColumnRef(Table<?> table, IEntityPropertyInfo property) {
    _table = table;
    _property = property;
  }

  /** The column's value in a row combination of the query. */
  public Object valueIn(Map<Table<?>, Row> binding) {
    Row row = binding.get(_table);
    return row == null ? null : row.fields().get(_property.getName());
  }
}
