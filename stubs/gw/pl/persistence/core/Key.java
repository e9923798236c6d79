// Stand-in of the host platform (its real code is not available): the key of a row. Ids are unique across all types, so keys compare by id alone.
package gw.pl.persistence.core;

import gw.entity.IEntityType;

public final class Key {
  private final IEntityType _type;
  private final long _id;

  public Key(IEntityType type, long id) {
    _type = type;
    _id = id;
  }

  public long getValue() {
    return _id;
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof Key && ((Key) o)._id == _id;
  }

  @Override
  public int hashCode() {
    return Long.hashCode(_id);
  }

  @Override
  public String toString() {
    return _type.getName() + ":" + _id;
  }
}
