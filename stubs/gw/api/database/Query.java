// Stand-in of the host platform (its real code is not available): a query: its root table, selection of beans or columns, DISTINCT and HAVING.
package gw.api.database;

import com.elnovio.pl.system.bundle.ReadOnlyBundle;
import com.elnovio.pl.system.database.InMemoryDatabase.Row;

import gw.entity.IEntityPropertyInfo;
import gw.entity.IEntityType;
import gw.pl.persistence.core.Key;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

@SuppressWarnings("unchecked")
public class Query<T> extends Table<T> {
  private boolean _distinct;
  private DBFunction _havingFunction;
  private Relop _havingOp;
  private Object _havingValue;

  Query(IEntityType type) {
    super(type, null, null);
    _query = this;
  }

  @Override
  public Query<T> compare(IEntityPropertyInfo property, Relop op, Object value) {
    super.compare(property, op, value);
    return this;
  }

  @Override
  public Query<T> compare(ColumnRef column, Relop op, Object value) {
    super.compare(column, op, value);
    return this;
  }

  @Override
  public Query<T> compareIn(IEntityPropertyInfo property, Collection<?> values) {
    super.compareIn(property, values);
    return this;
  }

  @Override
  public Query<T> compareNotIn(IEntityPropertyInfo property, Collection<?> values) {
    super.compareNotIn(property, values);
    return this;
  }

  public Query<T> withDistinct(boolean distinct) {
    _distinct = distinct;
    return this;
  }

  /** Groups the selected rows by the selected columns. */
  public Having having() {
    return new Having();
  }

  public class Having {
    public Query<T> compare(DBFunction function, Relop op, Object value) {
      _havingFunction = function;
      _havingOp = op;
      _havingValue = value;
      return Query.this;
    }
  }

  /** The root beans, each once, in id order (read-only). */
  @Override
  public IQueryBeanResult<T> select() {
    // Beans come back in id order even without orderBy, while the platform's query, like SQL
    // without ORDER BY, promises no order, so callers should not count on it.
    return new BeanResult<>(() -> rows(this));
  }

  /** One row per combination of joined rows (or per group, or distinct). */
  public IQueryRowResult<T> select(IQuerySelectColumn... columns) {
    return new RowResult<>(() -> {
      Map<List<Object>, Long> groups = new LinkedHashMap<>();
      List<QueryRow> rows = new ArrayList<>();
      for (Map<Table<?>, Row> binding : bindings(Map.of())) {
        List<Object> values = new ArrayList<>();
        for (IQuerySelectColumn column : columns) {
          values.add(columnValue(column, binding, this));
        }
        rows.add(new QueryRow(values));
        boolean counted = _havingFunction != null && getColumnRef(_havingFunction._countedProperty).valueIn(binding) != null;
        groups.merge(values, counted ? 1L : 0L, Long::sum);
      }
      if (_havingFunction != null) {
        return groups.entrySet().stream().filter(e -> test(e.getValue(), _havingOp, norm(_havingValue)))
            .map(e -> new QueryRow(e.getKey())).toList();
      }
      return _distinct ? groups.keySet().stream().map(QueryRow::new).toList() : rows;
    });
  }

  /** One combination of joined rows per distinct root row (the rows an insert-select reads). */
  public List<Map<Table<?>, Row>> rootBindings() {
    Map<Long, Map<Table<?>, Row>> bindings = new LinkedHashMap<>();
    bindings(Map.of()).forEach(b -> bindings.putIfAbsent(b.get(this).id(), b));
    return new ArrayList<>(bindings.values());
  }

  static class Result<T, R> implements IQueryResult<T, R> {
    final Supplier<List<R>> _rows;

    Result(Supplier<List<R>> rows) {
      _rows = rows;
    }

    List<R> rows() {
      return _rows.get();
    }

    @Override
    public Iterator<R> iterator() {
      return rows().iterator();
    }

    @Override
    public boolean isEmpty() {
      return rows().isEmpty();
    }

    @Override
    public R getAtMostOneRow() {
      List<R> rows = rows();
      if (rows.size() > 1) {
        throw new IllegalStateException("More than one row: " + rows.size());
      }
      return rows.isEmpty() ? null : rows.get(0);
    }
  }

  static class RowResult<T> extends Result<T, QueryRow> implements IQueryRowResult<T> {
    RowResult(Supplier<List<QueryRow>> rows) {
      super(rows);
    }
  }

  static class BeanResult<T> extends Result<T, T> implements IQueryBeanResult<T> {
    private final Supplier<List<Row>> _source;
    private final List<IQuerySelectColumn> _orderBy = new ArrayList<>();

    BeanResult(Supplier<List<Row>> rows) {
      super(null);
      _source = rows;
    }

    /** The beans, ordered, read afresh from the committed rows. */
    @Override
    List<T> rows() {
      List<Row> rows = new ArrayList<>(_source.get());
      for (int i = _orderBy.size() - 1; i >= 0; i--) {
        List<? extends IEntityPropertyInfo> path = _orderBy.get(i).getQueryColumnBeanPath().getPath();
        rows.sort(Comparator.comparing(r -> (Comparable<Object>) pathValue(r, path), Comparator.nullsFirst(Comparator.naturalOrder())));
      }
      return rows.stream().map(r -> (T) ReadOnlyBundle.getSharedInstance().loadBean(new Key(r.type(), r.id()))).toList();
    }

    @Override
    public IQueryBeanResult<T> orderBy(IQuerySelectColumn column) {
      _orderBy.add(column);
      return this;
    }
  }

  /** The root beans of both queries, each once. */
  static class Union<T> implements IQuery<T> {
    private final IQuery<T> _first;
    private final IQuery<T> _second;

    Union(IQuery<T> first, IQuery<T> second) {
      _first = first;
      _second = second;
    }

    IEntityType type() {
      return _first instanceof Table ? ((Table<?>) _first)._query._type : ((Union<?>) _first).type();
    }

    List<Row> rows() {
      Map<Long, Row> rows = new LinkedHashMap<>();
      Table.rows(_first).forEach(r -> rows.putIfAbsent(r.id(), r));
      Table.rows(_second).forEach(r -> rows.putIfAbsent(r.id(), r));
      return new ArrayList<>(rows.values());
    }

    @Override
    public IQueryBeanResult<T> select() {
      return new BeanResult<>(this::rows);
    }

    @Override
    public IQuery<T> union(IQuery<T> other) {
      return new Union<>(this, other);
    }
  }
}
