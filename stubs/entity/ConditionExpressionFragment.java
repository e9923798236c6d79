// Stand-in of the host platform (its real code is not available): entity ConditionExpressionFragment, as generated from the module's data model.
package entity;

import gw.pl.persistence.core.Bundle;
import gw.pl.persistence.type.EntityPropertyInfo;
import gw.pl.persistence.type.EntityType;
import gw.pl.persistence.type.EntityTypeReference;

public class ConditionExpressionFragment extends ExpressionFragment {
  public static final EntityTypeReference<ConditionExpressionFragment> TYPE = new EntityTypeReference<>(new EntityType<>(ConditionExpressionFragment.class, ExpressionFragment.TYPE.get(), ConditionExpressionFragment::new, null));
  public static final EntityPropertyInfo RULECONDITION_PROP = TYPE.get().link("RuleCondition", RuleCondition.class);

  public ConditionExpressionFragment(Bundle bundle) {
    super(TYPE.get(), bundle);
  }

  public RuleCondition getRuleCondition() { return getLink("RuleCondition"); }
  public void setRuleCondition(RuleCondition value) { setFieldValue("RuleCondition", value); }
}
