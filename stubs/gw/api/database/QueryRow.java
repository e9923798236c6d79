// Stand-in of the host platform (its real code is not available): one row of selected columns.
package gw.api.database;

import java.util.List;

public final class QueryRow {
  private final List<Object> _values;

  QueryRow(List<Object> values) {
    _values = values;
  }

  @SuppressWarnings("unchecked")
  public <V> V getColumn(int index) {
    return (V) _values.get(index);
  }
}
