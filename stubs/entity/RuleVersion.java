// Stand-in of the host platform (its real code is not available): entity RuleVersion, as generated from the module's data model.
package entity;

import com.elnovio._generated.entity.RuleVersionInternal;

import gw.pl.persistence.core.Bundle;
import gw.pl.persistence.type.EntityPropertyInfo;
import gw.pl.persistence.type.EntityType;
import gw.pl.persistence.type.EntityTypeReference;

import java.util.Date;
import java.util.List;

import typekey.RuleStatus;

public class RuleVersion extends KeyableBean implements RuleVersionInternal {
  public static final EntityTypeReference<RuleVersion> TYPE = new EntityTypeReference<>(new EntityType<>(RuleVersion.class, KeyableBean.TYPE.get(), RuleVersion::new, null));
  public static final EntityPropertyInfo STATUS_PROP = TYPE.get().prop("Status");
  public static final EntityPropertyInfo RULE_PROP = TYPE.get().link("Rule", Rule.class);
  public static final EntityPropertyInfo GLOBALRULEID_PROP = TYPE.get().prop("GlobalRuleID");
  public static final EntityPropertyInfo LOCKED_PROP = TYPE.get().prop("Locked");
  public static final EntityPropertyInfo CREATETIME_PROP = TYPE.get().prop("CreateTime");
  public static final EntityPropertyInfo CREATEUSERNAME_PROP = TYPE.get().prop("CreateUserName");
  public static final EntityPropertyInfo CREATESYSTEMID_PROP = TYPE.get().prop("CreateSystemId");

  public RuleVersion(Bundle bundle) {
    super(TYPE.get(), bundle);
  }

  public RuleStatus getStatus() { return (RuleStatus) getFieldValue("Status"); }
  public void setStatus(RuleStatus value) { setFieldValue("Status", value); }
  public Rule getRule() { return getLink("Rule"); }
  public void setRule(Rule value) { setFieldValue("Rule", value); }
  public String getGlobalRuleID() { return (String) getFieldValue("GlobalRuleID"); }
  public void setGlobalRuleID(String value) { setFieldValue("GlobalRuleID", value); }
  public boolean isLocked() { return Boolean.TRUE.equals(getFieldValue("Locked")); }
  public void setLocked(Boolean value) { setFieldValue("Locked", value); }
  public void setCreateTime(Date value) { setFieldValue("CreateTime", value); }
  public String getCreateUserName() { return (String) getFieldValue("CreateUserName"); }
  public void setCreateUserName(String value) { setFieldValue("CreateUserName", value); }
  public void setCreateSystemId(String value) { setFieldValue("CreateSystemId", value); }

  /** The global version id is the public id: a random UUID, unique across systems. */
  public String getGlobalVersionID() { return getPublicID(); }

  public List<RuleVersion> getParents() {
    return getArray(RuleVersionParentEdge.TYPE.get(), "Owner").stream().map(RuleVersionParentEdge::getParent).toList();
  }

  public void addParent(RuleVersion parent, boolean isAuditTrailParent) {
    RuleVersionParentEdge edge = new RuleVersionParentEdge(getBundle());
    edge.setOwner(this);
    edge.setParent(parent);
    edge.setAuditTrail(isAuditTrailParent);
  }

  public DeployedRuleTag[] getDeploymentTags() { return getArray(DeployedRuleTag.TYPE.get(), "RuleVersion").toArray(new DeployedRuleTag[0]); }

  /** A draft that no import has locked. */
  public boolean isEditable() { return getStatus() == RuleStatus.TC_DRAFT && !isLocked(); }
}
