// Stand-in of the host platform (its real code is not available): one table of a query: its joins and restrictions, evaluated over the committed rows.
package gw.api.database;

import com.elnovio.commons.system.database.QueryColumnBeanPath;
import com.elnovio.pl.system.database.InMemoryDatabase;
import com.elnovio.pl.system.database.InMemoryDatabase.Row;
import com.elnovio.pl.system.database.TableInternal;
import com.elnovio.pl.system.database.TableObject;

import gw.entity.IEntityPropertyInfo;
import gw.entity.IEntityType;
import gw.entity.ILinkPropertyInfo;
import gw.pl.persistence.core.Bean;
import gw.pl.persistence.core.Key;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

/**
 * Every query is worked out in memory, by trying each combination of joined rows against the
 * restrictions over the rows InMemoryDatabase holds, whereas the platform's query API turns the
 * same calls into SQL run by the database.
 */
@SuppressWarnings({"rawtypes", "unchecked"})
public class Table<T> implements IQueryBuilder<T>, IQuery<T>, TableInternal, TableObject {
  IEntityType _type;
  private final Table<?> _parent;
  private final IEntityPropertyInfo _link;
  private final boolean _forward;
  private final boolean _outer;
  /** The query whose beans select() returns. */
  Query<?> _query;
  /** For the root of a subquery over a query: that query's rows. */
  private final IQuery<?> _source;
  private final List<Table<?>> _joins = new ArrayList<>();
  private final List<Predicate<Map<Table<?>, Row>>> _restrictions = new ArrayList<>();

  Table(IEntityType type, Query<?> query, IQuery<?> source) {
    this(type, null, null, false, false, query, source);
  }

  private Table(IEntityType type, Table<?> parent, IEntityPropertyInfo link, boolean forward, boolean outer, Query<?> query, IQuery<?> source) {
    _type = type;
    _parent = parent;
    _link = link;
    _forward = forward;
    _outer = outer;
    _query = query;
    _source = source;
  }

  /** A link of this table's type is followed forward; a link of another type backwards (its rows pointing here). */
  @Override
  public <U> Table<U> join(IEntityPropertyInfo link) {
    return join(link, false);
  }

  /** Like join, keeping rows that have no match. */
  public <U> Table<U> outerJoin(IEntityPropertyInfo link) {
    return join(link, true);
  }

  private <U> Table<U> join(IEntityPropertyInfo link, boolean outer) {
    boolean forward = link.getOwnersType().isAssignableFrom(_type);
    IEntityType type = forward ? ((ILinkPropertyInfo) link).getTargetType() : link.getOwnersType();
    Table<U> joined = new Table<>(type, this, link, forward, outer, _query, null);
    _joins.add(joined);
    return joined;
  }

  /** Narrows the table to a subtype. */
  public Table<T> cast(IEntityType subtype) {
    _type = subtype;
    return this;
  }

  @Override
  public Table<T> compare(IEntityPropertyInfo property, Relop op, Object value) {
    return compare(getColumnRef(property), op, value);
  }

  @Override
  public Table<T> compare(ColumnRef column, Relop op, Object value) {
    _restrictions.add(b -> {
      Object left = norm(column.valueIn(b));
      if (value == null) {
        return (op == Relop.Equals) == (left == null);
      }
      return test(left, op, norm(value instanceof ColumnRef ? ((ColumnRef) value).valueIn(b) : value));
    });
    return this;
  }

  @Override
  public Table<T> compareIn(IEntityPropertyInfo property, Collection<?> values) {
    return in(property, values, true);
  }

  @Override
  public Table<T> compareNotIn(IEntityPropertyInfo property, Collection<?> values) {
    return in(property, values, false);
  }

  private Table<T> in(IEntityPropertyInfo property, Collection<?> values, boolean in) {
    Set<Object> normalized = values.stream().map(Table::norm).collect(Collectors.toSet());
    ColumnRef column = getColumnRef(property);
    _restrictions.add(b -> {
      Object value = norm(column.valueIn(b));
      return value != null && normalized.contains(value) == in;
    });
    return this;
  }

  @Override
  public Table subselect(IEntityPropertyInfo column, InOperation op, IEntityPropertyInfo property) {
    return subselect(column, op, new Table<>(property.getOwnersType(), _query, null), property);
  }

  @Override
  public Table subselect(IEntityPropertyInfo column, InOperation op, IQuery<?> query, IEntityPropertyInfo property) {
    IEntityType type = query instanceof Table ? ((Table<?>) query)._query._type : ((Query.Union<?>) query).type();
    return subselect(column, op, new Table<>(type, _query, query), property);
  }

  private Table subselect(IEntityPropertyInfo column, InOperation op, Table<?> sub, IEntityPropertyInfo property) {
    ColumnRef columnRef = getColumnRef(column);
    ColumnRef subColumn = sub.getColumnRef(property);
    _restrictions.add(b -> {
      Object value = norm(columnRef.valueIn(b));
      Set<Object> values = sub.bindings(b).stream().map(sb -> norm(subColumn.valueIn(sb)))
          .filter(Objects::nonNull).collect(Collectors.toSet());
      return value != null && values.contains(value) == (op == InOperation.CompareIn);
    });
    return sub;
  }

  @Override
  public ColumnRef getColumnRef(IEntityPropertyInfo property) {
    return new ColumnRef(this, property);
  }

  @Override
  public IQueryBeanResult<T> select() {
    return (IQueryBeanResult<T>) _query.select();
  }

  @Override
  public IQuery<T> union(IQuery<T> other) {
    return new Query.Union<>(this, other);
  }

  @Override
  public TableObject getInternalTableObject() {
    return this;
  }

  /** Every combination of rows of this subquery's (or query's) tables that meets all restrictions. */
  List<Map<Table<?>, Row>> bindings(Map<Table<?>, Row> outer) {
    List<Table<?>> tables = new ArrayList<>();
    collect(tables);
    List<Map<Table<?>, Row>> result = new ArrayList<>();
    expand(tables, 0, new HashMap<>(outer), result);
    return result;
  }

  private void collect(List<Table<?>> tables) {
    tables.add(this);
    _joins.forEach(j -> j.collect(tables));
  }

  private static void expand(List<Table<?>> tables, int index, Map<Table<?>, Row> binding, List<Map<Table<?>, Row>> result) {
    if (index == tables.size()) {
      if (tables.stream().allMatch(t -> t._restrictions.stream().allMatch(r -> r.test(binding)))) {
        result.add(new HashMap<>(binding));
      }
      return;
    }
    Table<?> table = tables.get(index);
    for (Row row : table.candidates(binding)) {
      binding.put(table, row);
      expand(tables, index + 1, binding, result);
    }
    binding.remove(table);
  }

  private List<Row> candidates(Map<Table<?>, Row> binding) {
    List<Row> rows;
    if (_parent == null) {
      rows = (_source != null ? rows(_source) : InMemoryDatabase.rows(_type)).stream()
          .filter(r -> _type.isAssignableFrom(r.type())).toList();
    } else {
      Row parent = binding.get(_parent);
      if (parent == null) {
        rows = List.of();
      } else if (_forward) {
        Key key = (Key) parent.fields().get(_link.getName());
        Row target = key != null ? InMemoryDatabase.get(key.getValue()) : null;
        rows = target != null && _type.isAssignableFrom(target.type()) ? List.of(target) : List.of();
      } else {
        Key parentKey = (Key) parent.fields().get("ID");
        rows = InMemoryDatabase.rows(_type).stream().filter(r -> parentKey.equals(r.fields().get(_link.getName()))).toList();
      }
    }
    return rows.isEmpty() && _outer ? Collections.singletonList(null) : rows;
  }

  /** The distinct root rows of a query, in id order. */
  static List<Row> rows(IQuery<?> query) {
    if (query instanceof Query.Union<?> union) {
      return union.rows();
    }
    Query<?> root = ((Table<?>) query)._query;
    return root.rootBindings().stream().map(b -> b.get(root)).toList();
  }

  static Object columnValue(IQuerySelectColumn column, Map<Table<?>, Row> binding, Table<?> root) {
    QueryColumnBeanPath path = column.getQueryColumnBeanPath();
    return pathValue(binding.get(path.getTable() != null ? (Table<?>) path.getTable() : root), path.getPath());
  }

  static Object pathValue(Row row, List<? extends IEntityPropertyInfo> properties) {
    for (int i = 0; row != null && i < properties.size() - 1; i++) {
      Key key = (Key) row.fields().get(properties.get(i).getName());
      row = key != null ? InMemoryDatabase.get(key.getValue()) : null;
    }
    return row == null ? null : row.fields().get(properties.get(properties.size() - 1).getName());
  }

  /** Beans and keys compare by id, whole numbers by value. */
  static Object norm(Object value) {
    if (value instanceof Bean) {
      return ((Bean) value).getID().getValue();
    }
    if (value instanceof Key) {
      return ((Key) value).getValue();
    }
    if (value instanceof Integer || value instanceof Short) {
      return ((Number) value).longValue();
    }
    return value;
  }

  static boolean test(Object left, Relop op, Object right) {
    if (left == null || right == null) {
      return false;
    }
    int c = left instanceof Comparable && left.getClass() == right.getClass()
        ? ((Comparable) left).compareTo(right) : (left.equals(right) ? 0 : 1);
    return switch (op) {
      case Equals -> c == 0;
      case NotEquals -> c != 0;
      case GreaterThan -> c > 0;
    };
  }
}
