// Stand-in of the host platform (its real code is not available): entity RuleConditionLine, as generated from the module's data model.
package entity;

import com.elnovio.pl.system.bundle.BundleUtil;

import gw.entity.IEntityType;
import gw.pl.persistence.core.Bean;
import gw.pl.persistence.core.Bundle;
import gw.pl.persistence.type.EntityPropertyInfo;
import gw.pl.persistence.type.EntityType;
import gw.pl.persistence.type.EntityTypeReference;

public class RuleConditionLine extends RuleVersionDependent {
  public static final EntityTypeReference<RuleConditionLine> TYPE = new EntityTypeReference<>(new EntityType<>(RuleConditionLine.class, RuleVersionDependent.TYPE.get(), RuleConditionLine::new, null));
  public static final EntityPropertyInfo RULECONDITION_PROP = TYPE.get().link("RuleCondition", RuleCondition.class);
  public static final EntityPropertyInfo LEFTOPERAND_PROP = TYPE.get().link("LeftOperand", ExpressionFragment.class);
  public static final EntityPropertyInfo RIGHTOPERAND_PROP = TYPE.get().link("RightOperand", ExpressionFragment.class);

  public RuleConditionLine(Bundle bundle) {
    super(TYPE.get(), bundle);
  }

  public RuleCondition getRuleCondition() { return getLink("RuleCondition"); }
  public void setRuleCondition(RuleCondition value) { setFieldValue("RuleCondition", value); }
  public ExpressionFragment getLeftOperand() { return getLink("LeftOperand"); }
  public void setLeftOperand(ExpressionFragment value) { setFieldValue("LeftOperand", value); }
  public ExpressionFragment getRightOperand() { return getLink("RightOperand"); }
  public void setRightOperand(ExpressionFragment value) { setFieldValue("RightOperand", value); }

  /** Removes the line with the rule-owned beans beneath it. */
  public void removeAndCascade() {
    setRuleCondition(null); // detached first, so the graph does not reach up to the condition and the sibling lines
    BundleUtil.getBeanGraphIncludingTypes(this, new IEntityType[]{RuleVersionDependent.TYPE.get()}).forEach(Bean::remove);
  }
}
