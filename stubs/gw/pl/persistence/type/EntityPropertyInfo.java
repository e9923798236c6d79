// Stand-in of the host platform (its real code is not available): a column of an entity type, also its own static handle (get()).
package gw.pl.persistence.type;

import gw.entity.IEntityPropertyInfo;
import gw.entity.IEntityType;

public class EntityPropertyInfo implements IEntityPropertyInfo {
  private final IEntityType _owner;
  private final String _name;

  EntityPropertyInfo(IEntityType owner, String name) {
    _owner = owner;
    _name = name;
  }

  public IEntityPropertyInfo get() {
    return this;
  }

  @Override
  public String getName() {
    return _name;
  }

  @Override
  public IEntityType getOwnersType() {
    return _owner;
  }

  @Override
  public String toString() {
    return _owner.getName() + "." + _name;
  }
}
