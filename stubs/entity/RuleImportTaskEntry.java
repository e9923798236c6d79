// Stand-in of the host platform (its real code is not available): entity RuleImportTaskEntry, as generated from the module's data model.
package entity;

import gw.pl.persistence.core.Bundle;
import gw.pl.persistence.type.EntityPropertyInfo;
import gw.pl.persistence.type.EntityType;
import gw.pl.persistence.type.EntityTypeReference;

import java.util.List;

import typekey.RuleImportSide;
import typekey.RuleImportStatus;

public class RuleImportTaskEntry extends KeyableBean {
  public static final EntityTypeReference<RuleImportTaskEntry> TYPE = new EntityTypeReference<>(new EntityType<>(RuleImportTaskEntry.class, KeyableBean.TYPE.get(), RuleImportTaskEntry::new, null));
  public static final EntityPropertyInfo TASK_PROP = TYPE.get().link("Task", RuleImportTask.class);
  public static final EntityPropertyInfo RULENAME_PROP = TYPE.get().prop("RuleName");
  public static final EntityPropertyInfo EXISTINGVERSION_PROP = TYPE.get().link("ExistingVersion", RuleVersion.class);
  public static final EntityPropertyInfo IMPORTEDVERSION_PROP = TYPE.get().link("ImportedVersion", RuleVersion.class);
  public static final EntityPropertyInfo NEWHEADVERSION_PROP = TYPE.get().link("NewHeadVersion", RuleVersion.class);
  public static final EntityPropertyInfo STATUS_PROP = TYPE.get().prop("Status");
  public static final EntityPropertyInfo CHOSENSIDE_PROP = TYPE.get().prop("ChosenSide");

  public RuleImportTaskEntry(Bundle bundle) {
    super(TYPE.get(), bundle);
  }

  public RuleImportTask getTask() { return getLink("Task"); }
  public void setTask(RuleImportTask value) { setFieldValue("Task", value); }
  public String getRuleName() { return (String) getFieldValue("RuleName"); }
  public void setRuleName(String value) { setFieldValue("RuleName", value); }
  public RuleVersion getExistingVersion() { return getLink("ExistingVersion"); }
  public void setExistingVersion(RuleVersion value) { setFieldValue("ExistingVersion", value); }
  public RuleVersion getImportedVersion() { return getLink("ImportedVersion"); }
  public void setImportedVersion(RuleVersion value) { setFieldValue("ImportedVersion", value); }
  public RuleVersion getNewHeadVersion() { return getLink("NewHeadVersion"); }
  public void setNewHeadVersion(RuleVersion value) { setFieldValue("NewHeadVersion", value); }
  public RuleImportStatus getStatus() { return (RuleImportStatus) getFieldValue("Status"); }
  public void setStatus(RuleImportStatus value) { setFieldValue("Status", value); }
  public RuleImportSide getChosenSide() { return (RuleImportSide) getFieldValue("ChosenSide"); }
  public void setChosenSide(RuleImportSide value) { setFieldValue("ChosenSide", value); }

  /** The rule head locked by this entry (its InProgressImportTaskEntry), or null. */
  public RuleHead getHead() {
    List<RuleHead> heads = getArray(RuleHead.TYPE.get(), "InProgressImportTaskEntry");
    return heads.isEmpty() ? null : heads.get(0);
  }
}
