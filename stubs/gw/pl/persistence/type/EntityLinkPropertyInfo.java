// Stand-in of the host platform (its real code is not available): a foreign-key column.
package gw.pl.persistence.type;

import gw.entity.IEntityType;
import gw.entity.ILinkPropertyInfo;

public class EntityLinkPropertyInfo extends EntityPropertyInfo implements ILinkPropertyInfo {
  private final Class<?> _target;

  EntityLinkPropertyInfo(IEntityType owner, String name, Class<?> target) {
    super(owner, name);
    _target = target;
  }

  @Override
  public EntityType<?> getTargetType() {
    return EntityType.of(_target);
  }
}
