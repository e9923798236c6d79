// Stand-in of the host platform (its real code is not available): entity RuleVersionParentEdge, as generated from the module's data model.
package entity;

import gw.pl.persistence.core.Bundle;
import gw.pl.persistence.type.EntityPropertyInfo;
import gw.pl.persistence.type.EntityType;
import gw.pl.persistence.type.EntityTypeReference;

public class RuleVersionParentEdge extends KeyableBean {
  public static final EntityTypeReference<RuleVersionParentEdge> TYPE = new EntityTypeReference<>(new EntityType<>(RuleVersionParentEdge.class, KeyableBean.TYPE.get(), RuleVersionParentEdge::new, null));
  public static final EntityPropertyInfo OWNER_PROP = TYPE.get().link("Owner", RuleVersion.class);
  public static final EntityPropertyInfo PARENT_PROP = TYPE.get().link("Parent", RuleVersion.class);
  public static final EntityPropertyInfo AUDITTRAIL_PROP = TYPE.get().prop("AuditTrail");

  public RuleVersionParentEdge(Bundle bundle) {
    super(TYPE.get(), bundle);
  }

  /**
   * Unlike the generated entity, which has a getter for each property, this stub has no getOwner
   * or getAuditTrail.
   */
  public void setOwner(RuleVersion value) { setFieldValue("Owner", value); }
  public RuleVersion getParent() { return getLink("Parent"); }
  public void setParent(RuleVersion value) { setFieldValue("Parent", value); }
  public void setAuditTrail(Boolean value) { setFieldValue("AuditTrail", value); }
}
