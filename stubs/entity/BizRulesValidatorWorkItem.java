// Stand-in of the host platform (its real code is not available): entity BizRulesValidatorWorkItem, as generated from the module's data model.
package entity;

import gw.pl.persistence.core.Bundle;
import gw.pl.persistence.type.EntityPropertyInfo;
import gw.pl.persistence.type.EntityType;
import gw.pl.persistence.type.EntityTypeReference;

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
}
