package gw.plugin.lookup;

import gw.lang.reflect.IType;

/**
 * A lookup column with its value: an input of a lookup or its result.
 */
public class LookupColumn {

  private final String _id;
  private final String _name;
  private final IType _type;
  private final Object _value;

  public LookupColumn(String id, String name, IType type, Object value) {
    _id = id;
    _name = name;
    _type = type;
    _value = value;
  }

  public String getId() {
    return _id;
  }

  public String getName() {
    return _name;
  }

  public IType getType() {
    return _type;
  }

  public Object getValue() {
    return _value;
  }
}
