// Stand-in of the host platform (its real code is not available): entity BizRulesValidatorWorkItem, as generated from the module's data model.
package entity;

import gw.pl.persistence.core.Bundle;
import gw.pl.persistence.type.EntityPropertyInfo;
import gw.pl.persistence.type.EntityType;
import gw.pl.persistence.type.EntityTypeReference;

import java.math.BigDecimal;
import java.util.Date;

public class BizRulesValidatorWorkItem extends KeyableBean {
  public static final EntityTypeReference<BizRulesValidatorWorkItem> TYPE = new EntityTypeReference<>(new EntityType<>(BizRulesValidatorWorkItem.class, KeyableBean.TYPE.get(), BizRulesValidatorWorkItem::new, null));
  public static final EntityPropertyInfo RULEID_PROP = TYPE.get().prop("RuleID");
  public static final EntityPropertyInfo PROCESSHISTORYID_PROP = TYPE.get().prop("ProcessHistoryID");
  public static final EntityPropertyInfo CREATIONTIME_PROP = TYPE.get().prop("CreationTime");
  public static final EntityPropertyInfo AVAILABLESINCE_PROP = TYPE.get().prop("AvailableSince");
  public static final EntityPropertyInfo LASTUPDATETIME_PROP = TYPE.get().prop("LastUpdateTime");

  public BizRulesValidatorWorkItem(Bundle bundle) {
    super(TYPE.get(), bundle);
  }

  public Long getRuleID() { return (Long) getFieldValue("RuleID"); }
  public void setRuleID(Long value) { setFieldValue("RuleID", value); }
  public Long getProcessHistoryID() { return (Long) getFieldValue("ProcessHistoryID"); }
  public void setProcessHistoryID(Long value) { setFieldValue("ProcessHistoryID", value); }
  public Date getCreationTime() { return (Date) getFieldValue("CreationTime"); }
  public void setCreationTime(Date value) { setFieldValue("CreationTime", value); }
  public BigDecimal getAvailableSince() { return (BigDecimal) getFieldValue("AvailableSince"); }
  public void setAvailableSince(BigDecimal value) { setFieldValue("AvailableSince", value); }
  public Date getLastUpdateTime() { return (Date) getFieldValue("LastUpdateTime"); }
  public void setLastUpdateTime(Date value) { setFieldValue("LastUpdateTime", value); }
}
