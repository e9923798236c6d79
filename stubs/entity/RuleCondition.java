// Stand-in of the host platform (its real code is not available): entity RuleCondition, as generated from the module's data model.
package entity;

import gw.pl.persistence.core.Bundle;
import gw.pl.persistence.type.EntityPropertyInfo;
import gw.pl.persistence.type.EntityType;
import gw.pl.persistence.type.EntityTypeReference;

import java.util.List;

import typekey.RuleConditionType;

public class RuleCondition extends RuleVersionDependent {
  public static final EntityTypeReference<RuleCondition> TYPE = new EntityTypeReference<>(new EntityType<>(RuleCondition.class, RuleVersionDependent.TYPE.get(), RuleCondition::new, null));
  public static final EntityPropertyInfo TYPE_PROP = TYPE.get().prop("Type");

  public RuleCondition(Bundle bundle) {
    super(TYPE.get(), bundle);
  }

  public RuleConditionType getType() { return (RuleConditionType) getFieldValue("Type"); }
  public void setType(RuleConditionType value) { setFieldValue("Type", value); }

  public List<RuleConditionLine> getOrderedRuleConditionLines() { return getArray(RuleConditionLine.TYPE.get(), "RuleCondition"); }
}
