// Stand-in of the host platform (its real code is not available): entity ProcessHistory, as generated from the module's data model.
package entity;

import gw.pl.persistence.core.Bundle;
import gw.pl.persistence.type.EntityPropertyInfo;
import gw.pl.persistence.type.EntityType;
import gw.pl.persistence.type.EntityTypeReference;

import java.util.Date;

import typekey.BatchProcessType;

public class ProcessHistory extends KeyableBean {
  public static final EntityTypeReference<ProcessHistory> TYPE = new EntityTypeReference<>(new EntityType<>(ProcessHistory.class, KeyableBean.TYPE.get(), ProcessHistory::new, null));
  public static final EntityPropertyInfo PROCESSTYPE_PROP = TYPE.get().prop("ProcessType");
  public static final EntityPropertyInfo DESCRIPTION_PROP = TYPE.get().prop("Description");
  public static final EntityPropertyInfo STARTDATE_PROP = TYPE.get().prop("StartDate");
  public static final EntityPropertyInfo COMPLETEDATE_PROP = TYPE.get().prop("CompleteDate");
  public static final EntityPropertyInfo OPSCOMPLETED_PROP = TYPE.get().prop("OpsCompleted");
  public static final EntityPropertyInfo FAILUREREASON_PROP = TYPE.get().prop("FailureReason");

  public ProcessHistory(Bundle bundle) {
    super(TYPE.get(), bundle);
  }

  public void setProcessType(BatchProcessType value) { setFieldValue("ProcessType", value); }
  public String getDescription() { return (String) getFieldValue("Description"); }
  public void setDescription(String value) { setFieldValue("Description", value); }
  public void setStartDate(Date value) { setFieldValue("StartDate", value); }
  public void setCompleteDate(Date value) { setFieldValue("CompleteDate", value); }
  public Integer getOpsCompleted() { return (Integer) getFieldValue("OpsCompleted"); }
  public void setOpsCompleted(Integer value) { setFieldValue("OpsCompleted", value); }
  public String getFailureReason() { return (String) getFieldValue("FailureReason"); }
  public void setFailureReason(String value) { setFieldValue("FailureReason", value); }
}
