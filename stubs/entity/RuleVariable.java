// Stand-in of the host platform (its real code is not available): entity RuleVariable, as generated from the module's data model.
package entity;

import gw.pl.persistence.core.Bundle;
import gw.pl.persistence.type.EntityPropertyInfo;
import gw.pl.persistence.type.EntityType;
import gw.pl.persistence.type.EntityTypeReference;

public class RuleVariable extends RuleVersionDependent {
  public static final EntityTypeReference<RuleVariable> TYPE = new EntityTypeReference<>(new EntityType<>(RuleVariable.class, RuleVersionDependent.TYPE.get(), RuleVariable::new, null));
  public static final EntityPropertyInfo RULE_PROP = TYPE.get().link("Rule", Rule.class);
  public static final EntityPropertyInfo NAME_PROP = TYPE.get().prop("Name");
  public static final EntityPropertyInfo EXPRESSION_PROP = TYPE.get().link("Expression", ExpressionFragment.class);

  public RuleVariable(Bundle bundle) {
    super(TYPE.get(), bundle);
  }

  public Rule getRule() { return getLink("Rule"); }
  public void setRule(Rule value) { setFieldValue("Rule", value); }
  public String getName() { return (String) getFieldValue("Name"); }
  public void setName(String value) { setFieldValue("Name", value); }
  public ExpressionFragment getExpression() { return getLink("Expression"); }
  public void setExpression(ExpressionFragment value) { setFieldValue("Expression", value); }
}
