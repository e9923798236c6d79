// Stand-in of the host platform (its real code is not available): entity RuleVersionDependent, as generated from the module's data model.
package entity;

import gw.pl.persistence.core.Bundle;
import gw.pl.persistence.type.EntityPropertyInfo;
import gw.pl.persistence.type.EntityType;
import gw.pl.persistence.type.EntityTypeReference;

public abstract class RuleVersionDependent extends KeyableBean {
  public static final EntityTypeReference<RuleVersionDependent> TYPE = new EntityTypeReference<>(new EntityType<>(RuleVersionDependent.class, KeyableBean.TYPE.get(), null, null));

  protected RuleVersionDependent(EntityType<?> type, Bundle bundle) {
    super(type, bundle);
  }
}
