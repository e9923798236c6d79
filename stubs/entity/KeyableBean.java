// Stand-in of the host platform (its real code is not available): the root of the entities: ID and PublicID columns.
package entity;

import gw.pl.persistence.core.Bean;
import gw.pl.persistence.core.Bundle;
import gw.pl.persistence.type.EntityPropertyInfo;
import gw.pl.persistence.type.EntityType;
import gw.pl.persistence.type.EntityTypeReference;

public abstract class KeyableBean extends Bean {
  public static final EntityTypeReference<KeyableBean> TYPE = new EntityTypeReference<>(new EntityType<>(KeyableBean.class, null, null, null));
  public static final EntityPropertyInfo ID_PROP = TYPE.get().prop("ID");
  public static final EntityPropertyInfo PUBLICID_PROP = TYPE.get().prop("PublicID");

  protected KeyableBean(EntityType<?> type, Bundle bundle) {
    super(type, bundle);
  }
}
