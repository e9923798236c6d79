// Stand-in of the host platform (its real code is not available): INSERT INTO target SELECT ... FROM source, run straight against the database.
package com.elnovio.pl.system.database.query;

import com.elnovio.pl.system.database.InMemoryDatabase;
import com.elnovio.pl.system.database.InMemoryDatabase.Row;

import gw.api.database.ColumnRef;
import gw.api.database.IQueryBuilder;
import gw.api.database.Queries;
import gw.api.database.Query;
import gw.api.database.Table;
import gw.entity.IEntityPropertyInfo;
import gw.entity.IEntityType;
import gw.pl.persistence.core.Bean;
import gw.pl.persistence.type.EntityType;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class InsertSelectBuilder {
  private final EntityType<?> _target;
  private final Query<?> _source;
  private final Map<String, Object> _columns = new LinkedHashMap<>();

  public InsertSelectBuilder(IEntityType target, IEntityType source) {
    _target = (EntityType<?>) target;
    _source = Queries.createQuery(source);
  }

  public IQueryBuilder<?> getSourceQuery() {
    return _source;
  }

  /** The target column gets a constant, or a column of the source row (a ColumnRef). */
  public InsertSelectBuilder mapColumn(IEntityPropertyInfo column, Object value) {
    _columns.put(column.getName(), value instanceof Bean ? ((Bean) value).getID() : value);
    return this;
  }

  /** Inserts one committed target row per source row; returns the count. */
  public int execute() {
    List<Map<Table<?>, Row>> sourceRows = _source.rootBindings();
    for (Map<Table<?>, Row> binding : sourceRows) {
      Map<String, Object> values = new HashMap<>();
      _columns.forEach((name, value) -> values.put(name, value instanceof ColumnRef ? ((ColumnRef) value).valueIn(binding) : value));
      InMemoryDatabase.insert(_target, values);
    }
    return sourceRows.size();
  }
}
