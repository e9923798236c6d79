// Stand-in of the host platform (its real code is not available): entity RuleExportTaskEntry, as generated from the module's data model.
package entity;

import gw.pl.persistence.core.Bundle;
import gw.pl.persistence.type.EntityPropertyInfo;
import gw.pl.persistence.type.EntityType;
import gw.pl.persistence.type.EntityTypeReference;

public class RuleExportTaskEntry extends KeyableBean {
  public static final EntityTypeReference<RuleExportTaskEntry> TYPE = new EntityTypeReference<>(new EntityType<>(RuleExportTaskEntry.class, KeyableBean.TYPE.get(), RuleExportTaskEntry::new, null));
  public static final EntityPropertyInfo TASK_PROP = TYPE.get().link("Task", RuleExportTask.class);
  public static final EntityPropertyInfo RULEVERSION_PROP = TYPE.get().link("RuleVersion", RuleVersion.class);

  public RuleExportTaskEntry(Bundle bundle) {
    super(TYPE.get(), bundle);
  }

  public RuleExportTask getTask() { return getLink("Task"); }
  public void setTask(RuleExportTask value) { setFieldValue("Task", value); }
  public RuleVersion getRuleVersion() { return getLink("RuleVersion"); }
  public void setRuleVersion(RuleVersion value) { setFieldValue("RuleVersion", value); }
}
