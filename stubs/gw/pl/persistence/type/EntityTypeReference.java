// Stand-in of the host platform (its real code is not available): the static handle of an entity type.
package gw.pl.persistence.type;

import gw.pl.persistence.core.Bean;

public class EntityTypeReference<T extends Bean> {
  private final EntityType<T> _type;

  public EntityTypeReference(EntityType<T> type) {
    _type = type;
  }

  public EntityType<T> get() {
    return _type;
  }
}
