// Stand-in of the host platform (its real code is not available): entity RuleValidationInfo, as generated from the module's data model.
package entity;

import gw.pl.persistence.core.Bundle;
import gw.pl.persistence.type.EntityPropertyInfo;
import gw.pl.persistence.type.EntityType;
import gw.pl.persistence.type.EntityTypeReference;

public class RuleValidationInfo extends KeyableBean {
  public static final EntityTypeReference<RuleValidationInfo> TYPE = new EntityTypeReference<>(new EntityType<>(RuleValidationInfo.class, KeyableBean.TYPE.get(), RuleValidationInfo::new, null));
  public static final EntityPropertyInfo RULE_PROP = TYPE.get().link("Rule", Rule.class);
  public static final EntityPropertyInfo VALID_PROP = TYPE.get().prop("Valid");

  public RuleValidationInfo(Bundle bundle) {
    super(TYPE.get(), bundle);
  }

  public Rule getRule() { return getLink("Rule"); }
  public void setRule(Rule value) { setFieldValue("Rule", value); }
  public Boolean getValid() { return (Boolean) getFieldValue("Valid"); }
  public void setValid(Boolean value) { setFieldValue("Valid", value); }
}
