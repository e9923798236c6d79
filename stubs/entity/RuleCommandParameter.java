// Stand-in of the host platform (its real code is not available): entity RuleCommandParameter, as generated from the module's data model.
package entity;

import gw.pl.persistence.core.Bundle;
import gw.pl.persistence.type.EntityPropertyInfo;
import gw.pl.persistence.type.EntityType;
import gw.pl.persistence.type.EntityTypeReference;

public class RuleCommandParameter extends RuleVersionDependent {
  public static final EntityTypeReference<RuleCommandParameter> TYPE = new EntityTypeReference<>(new EntityType<>(RuleCommandParameter.class, RuleVersionDependent.TYPE.get(), RuleCommandParameter::new, null));
  public static final EntityPropertyInfo COMMANDDEFINITION_PROP = TYPE.get().link("CommandDefinition", RuleCommandDefinition.class);
  public static final EntityPropertyInfo NAME_PROP = TYPE.get().prop("Name");
  public static final EntityPropertyInfo EXPRESSION_PROP = TYPE.get().link("Expression", ExpressionFragment.class);

  public RuleCommandParameter(Bundle bundle) {
    super(TYPE.get(), bundle);
  }

  public void setCommandDefinition(RuleCommandDefinition value) { setFieldValue("CommandDefinition", value); }
  public String getName() { return (String) getFieldValue("Name"); }
  public void setName(String value) { setFieldValue("Name", value); }
  public ExpressionFragment getExpression() { return getLink("Expression"); }
  public void setExpression(ExpressionFragment value) { setFieldValue("Expression", value); }
}
