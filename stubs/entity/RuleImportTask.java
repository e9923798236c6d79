// Stand-in of the host platform (its real code is not available): entity RuleImportTask, as generated from the module's data model.
package entity;

import gw.pl.persistence.core.Bundle;
import gw.pl.persistence.type.EntityPropertyInfo;
import gw.pl.persistence.type.EntityType;
import gw.pl.persistence.type.EntityTypeReference;

public class RuleImportTask extends RuleExportImportTask {
  public static final EntityTypeReference<RuleImportTask> TYPE = new EntityTypeReference<>(new EntityType<>(RuleImportTask.class, RuleExportImportTask.TYPE.get(), RuleImportTask::new, null));
  public static final EntityPropertyInfo SOURCENAME_PROP = TYPE.get().prop("SourceName");

  public RuleImportTask(Bundle bundle) {
    super(TYPE.get(), bundle);
  }

  public void setSourceName(String value) { setFieldValue("SourceName", value); }
}
