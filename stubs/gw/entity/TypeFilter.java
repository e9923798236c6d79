// Stand-in of the host platform (its real code is not available): a named subset of a typelist.
package gw.entity;

import java.util.List;

public class TypeFilter<K extends TypeKey> {
  private final List<K> _typeKeys;

  @SafeVarargs
  public TypeFilter(K... typeKeys) {
    _typeKeys = List.of(typeKeys);
  }

  public List<K> getTypeKeys() {
    return _typeKeys;
  }
}
