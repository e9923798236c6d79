// Stand-in of the host platform (its real code is not available): entity RuleExportTask, as generated from the module's data model.
package entity;

import gw.pl.persistence.core.Bundle;
import gw.pl.persistence.type.EntityPropertyInfo;
import gw.pl.persistence.type.EntityType;
import gw.pl.persistence.type.EntityTypeReference;

public class RuleExportTask extends RuleExportImportTask {
  public static final EntityTypeReference<RuleExportTask> TYPE = new EntityTypeReference<>(new EntityType<>(RuleExportTask.class, RuleExportImportTask.TYPE.get(), RuleExportTask::new, null));
  public static final EntityPropertyInfo TARGETNAME_PROP = TYPE.get().prop("TargetName");

  public RuleExportTask(Bundle bundle) {
    super(TYPE.get(), bundle);
  }

  public String getTargetName() { return (String) getFieldValue("TargetName"); }
  public void setTargetName(String value) { setFieldValue("TargetName", value); }
}
