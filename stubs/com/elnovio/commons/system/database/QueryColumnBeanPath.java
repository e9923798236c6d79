// Stand-in of the host platform (its real code is not available): a column: a property path read from one table of a query (null table: the root).
package com.elnovio.commons.system.database;

import com.elnovio.pl.system.database.TableObject;

import gw.entity.IEntityPropertyInfo;

import java.util.List;

public final class QueryColumnBeanPath {
  private final List<? extends IEntityPropertyInfo> _path;
  private final TableObject _table;

  public QueryColumnBeanPath(IEntityPropertyInfo property, TableObject table) {
    this(List.of(property), table);
  }

  public QueryColumnBeanPath(List<? extends IEntityPropertyInfo> path, TableObject table) {
    _path = path;
    _table = table;
  }

  public List<? extends IEntityPropertyInfo> getPath() {
    return _path;
  }

  public TableObject getTable() {
    return _table;
  }
}
