// Stand-in of the host platform (its real code is not available): entity RuleCommandDefinition, as generated from the module's data model.
package entity;

import gw.pl.persistence.core.Bundle;
import gw.pl.persistence.type.EntityPropertyInfo;
import gw.pl.persistence.type.EntityType;
import gw.pl.persistence.type.EntityTypeReference;

public class RuleCommandDefinition extends RuleVersionDependent {
  public static final EntityTypeReference<RuleCommandDefinition> TYPE = new EntityTypeReference<>(new EntityType<>(RuleCommandDefinition.class, RuleVersionDependent.TYPE.get(), RuleCommandDefinition::new, null));
  public static final EntityPropertyInfo RULE_PROP = TYPE.get().link("Rule", Rule.class);
  public static final EntityPropertyInfo COMMANDNAME_PROP = TYPE.get().prop("CommandName");

  public RuleCommandDefinition(Bundle bundle) {
    super(TYPE.get(), bundle);
  }

  public Rule getRule() { return getLink("Rule"); }
  public void setRule(Rule value) { setFieldValue("Rule", value); }
  public String getCommandName() { return (String) getFieldValue("CommandName"); }
  public void setCommandName(String value) { setFieldValue("CommandName", value); }

  public RuleCommandParameter[] getRuleCommandParameters() { return getArray(RuleCommandParameter.TYPE.get(), "CommandDefinition").toArray(new RuleCommandParameter[0]); }
}
