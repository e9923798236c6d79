// Stand-in of the host platform (its real code is not available): base of the typekeys (typelist values).
package gw.entity;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public abstract class TypeKey {
  private static final Map<String, TypeKey> ALL = new ConcurrentHashMap<>();
  private final String _code;
  private final String _displayName;

  protected TypeKey(String code, String displayName) {
    _code = code;
    _displayName = displayName;
    ALL.put(getClass().getName() + ":" + code, this);
  }

  /** The typekey of the given typelist class with that code, or null. */
  public static TypeKey get(String typeListClassName, String code) {
    try {
      Class.forName(typeListClassName);
    } catch (ClassNotFoundException e) {
      return null;
    }
    return ALL.get(typeListClassName + ":" + code);
  }

  public String getCode() {
    return _code;
  }

  public String getDisplayName() {
    return _displayName;
  }

  @Override
  public String toString() {
    return _code;
  }
}
