// Stand-in of the host platform (its real code is not available): entity RuleExportImportTask, as generated from the module's data model.
package entity;

import gw.api.tools.ProcessID;
import gw.lang.Blob;
import gw.pl.persistence.core.Bundle;
import gw.pl.persistence.type.EntityPropertyInfo;
import gw.pl.persistence.type.EntityType;
import gw.pl.persistence.type.EntityTypeReference;

import java.util.Date;

public abstract class RuleExportImportTask extends KeyableBean {
  public static final EntityTypeReference<RuleExportImportTask> TYPE = new EntityTypeReference<>(new EntityType<>(RuleExportImportTask.class, KeyableBean.TYPE.get(), null, null));
  public static final EntityPropertyInfo RULETYPE_PROP = TYPE.get().prop("RuleType");
  public static final EntityPropertyInfo DISPLAYNAME_PROP = TYPE.get().prop("DisplayName");
  public static final EntityPropertyInfo PROCESSID_PROP = TYPE.get().prop("ProcessID");
  public static final EntityPropertyInfo BATCHPROCESSCOMPLETED_PROP = TYPE.get().prop("BatchProcessCompleted");
  public static final EntityPropertyInfo TERMINATIONREQUESTED_PROP = TYPE.get().prop("TerminationRequested");
  public static final EntityPropertyInfo DATA_PROP = TYPE.get().prop("Data");

  protected RuleExportImportTask(EntityType<?> type, Bundle bundle) {
    super(type, bundle);
  }

  public typekey.Rule getRuleType() { return (typekey.Rule) getFieldValue("RuleType"); }
  public void setRuleType(typekey.Rule value) { setFieldValue("RuleType", value); }
  public String getDisplayName() { return (String) getFieldValue("DisplayName"); }
  public void setDisplayName(String value) { setFieldValue("DisplayName", value); }
  public ProcessID getProcessID() { return (ProcessID) getFieldValue("ProcessID"); }
  public void setProcessID(ProcessID value) { setFieldValue("ProcessID", value); }
  public Date getBatchProcessCompleted() { return (Date) getFieldValue("BatchProcessCompleted"); }
  public void setBatchProcessCompleted(Date value) { setFieldValue("BatchProcessCompleted", value); }
  public Date getTerminationRequested() { return (Date) getFieldValue("TerminationRequested"); }
  public void setTerminationRequested(Date value) { setFieldValue("TerminationRequested", value); }
  public Blob getData() { return (Blob) getFieldValue("Data"); }
  public void setData(Blob value) { setFieldValue("Data", value); }
}
