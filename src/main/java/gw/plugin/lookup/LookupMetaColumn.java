/*
 * Immutable id, name and type of a lookup column; LookupColumn extends it with a value, and
 * LookupMetadata uses it for inputs and output.
 */
package gw.plugin.lookup;

import gw.lang.reflect.IType;

/**
 * Definition of a lookup table column.
 */
public class LookupMetaColumn {

  private final String _id;
  private final String _name;
  private final IType _type;

  public LookupMetaColumn(String id, String name, IType type) {
    _id = id;
    _name = name;
    _type = type;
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
}
