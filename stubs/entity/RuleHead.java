// Stand-in of the host platform (its real code is not available): entity RuleHead, as generated from the module's data model.
package entity;

import com.elnovio._generated.entity.RuleHeadInternal;

import gw.pl.persistence.core.Bundle;
import gw.pl.persistence.type.EntityPropertyInfo;
import gw.pl.persistence.type.EntityType;
import gw.pl.persistence.type.EntityTypeReference;

public class RuleHead extends KeyableBean implements RuleHeadInternal {
  public static final EntityTypeReference<RuleHead> TYPE = new EntityTypeReference<>(new EntityType<>(RuleHead.class, KeyableBean.TYPE.get(), RuleHead::new, null));
  public static final EntityPropertyInfo GLOBALRULEID_PROP = TYPE.get().prop("GlobalRuleID");
  public static final EntityPropertyInfo HEADVERSION_PROP = TYPE.get().link("HeadVersion", RuleVersion.class);
  public static final EntityPropertyInfo DEPLOYEDVERSION_PROP = TYPE.get().link("DeployedVersion", RuleVersion.class);
  public static final EntityPropertyInfo INPROGRESSIMPORTTASKENTRY_PROP = TYPE.get().link("InProgressImportTaskEntry", RuleImportTaskEntry.class);

  public RuleHead(Bundle bundle) {
    super(TYPE.get(), bundle);
  }

  public String getGlobalRuleID() { return (String) getFieldValue("GlobalRuleID"); }
  public void setGlobalRuleID(String value) { setFieldValue("GlobalRuleID", value); }
  public RuleVersion getHeadVersion() { return getLink("HeadVersion"); }
  public void setHeadVersion(RuleVersion value) { setFieldValue("HeadVersion", value); }
  public RuleVersion getDeployedVersion() { return getLink("DeployedVersion"); }
  public void setDeployedVersion(RuleVersion value) { setFieldValue("DeployedVersion", value); }
  public RuleImportTaskEntry getInProgressImportTaskEntry() { return getLink("InProgressImportTaskEntry"); }
  public void setInProgressImportTaskEntry(RuleImportTaskEntry value) { setFieldValue("InProgressImportTaskEntry", value); }
}
