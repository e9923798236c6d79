/*
 * Adds a value to a column definition, so one type carries both the inputs passed to
 * Lookupable.execute and its result.
 */
package gw.plugin.lookup;

import gw.lang.reflect.IType;

/**
 * A lookup column with its value: an input of a lookup or its result.
 */
public class LookupColumn extends LookupMetaColumn {
  private final Object _value;

  public LookupColumn(String id, String name, IType type, Object value) {
    super(id, name, type);
    _value = value;
  }

  public Object getValue() {
    return _value;
  }
}
