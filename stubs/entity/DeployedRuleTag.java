// Stand-in of the host platform (its real code is not available): entity DeployedRuleTag, as generated from the module's data model.
package entity;

import gw.pl.persistence.core.Bundle;
import gw.pl.persistence.type.EntityPropertyInfo;
import gw.pl.persistence.type.EntityType;
import gw.pl.persistence.type.EntityTypeReference;

import java.util.Date;

public class DeployedRuleTag extends KeyableBean {
  public static final EntityTypeReference<DeployedRuleTag> TYPE = new EntityTypeReference<>(new EntityType<>(DeployedRuleTag.class, KeyableBean.TYPE.get(), DeployedRuleTag::new, null));
  public static final EntityPropertyInfo GLOBALRULEID_PROP = TYPE.get().prop("GlobalRuleID");
  public static final EntityPropertyInfo RULEVERSION_PROP = TYPE.get().link("RuleVersion", RuleVersion.class);
  public static final EntityPropertyInfo DEPLOYMENTID_PROP = TYPE.get().prop("DeploymentId");
  public static final EntityPropertyInfo VERSIONNUMBER_PROP = TYPE.get().prop("VersionNumber");
  public static final EntityPropertyInfo DEPLOYEDBYUSERNAME_PROP = TYPE.get().prop("DeployedByUserName");
  public static final EntityPropertyInfo DEPLOYED_PROP = TYPE.get().prop("Deployed");
  public static final EntityPropertyInfo IMPORTING_PROP = TYPE.get().prop("Importing");
  public static final EntityPropertyInfo IMPORTRECORD_PROP = TYPE.get().link("ImportRecord", RuleImportTask.class);

  public DeployedRuleTag(Bundle bundle) {
    super(TYPE.get(), bundle);
  }

  public String getGlobalRuleID() { return (String) getFieldValue("GlobalRuleID"); }
  public void setGlobalRuleID(String value) { setFieldValue("GlobalRuleID", value); }
  public RuleVersion getRuleVersion() { return getLink("RuleVersion"); }
  public void setRuleVersion(RuleVersion value) { setFieldValue("RuleVersion", value); }
  public String getDeploymentId() { return (String) getFieldValue("DeploymentId"); }
  public void setDeploymentId(String value) { setFieldValue("DeploymentId", value); }
  public Integer getVersionNumber() { return (Integer) getFieldValue("VersionNumber"); }
  public void setVersionNumber(Integer value) { setFieldValue("VersionNumber", value); }
  public String getDeployedByUserName() { return (String) getFieldValue("DeployedByUserName"); }
  public void setDeployedByUserName(String value) { setFieldValue("DeployedByUserName", value); }
  public void setDeployed(Date value) { setFieldValue("Deployed", value); }
  public boolean isImporting() { return Boolean.TRUE.equals(getFieldValue("Importing")); }
  public void setImporting(Boolean value) { setFieldValue("Importing", value); }
  public RuleImportTask getImportRecord() { return getLink("ImportRecord"); }
  public void setImportRecord(RuleImportTask value) { setFieldValue("ImportRecord", value); }
}
