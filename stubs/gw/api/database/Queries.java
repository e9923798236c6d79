// Stand-in of the host platform (its real code is not available): creates queries.
package gw.api.database;

import gw.entity.IEntityType;
import gw.pl.persistence.core.Bean;
import gw.pl.persistence.type.EntityType;
import gw.pl.persistence.type.EntityTypeReference;

public class Queries {
  @SuppressWarnings("rawtypes")
  public static Query createQuery(IEntityType type) {
    return new Query<>(type);
  }

  public static <T extends Bean> Query<T> createQuery(EntityType<? extends T> type) {
    return new Query<>(type);
  }

  public static <T extends Bean> Query<T> createQuery(EntityTypeReference<? extends T> type) {
    return new Query<>(type.get());
  }
}
