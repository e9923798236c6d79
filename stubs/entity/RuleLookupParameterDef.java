// Stand-in of the host platform (its real code is not available): entity RuleLookupParameterDef, as generated from the module's data model.
package entity;

import gw.pl.persistence.core.Bundle;
import gw.pl.persistence.type.EntityPropertyInfo;
import gw.pl.persistence.type.EntityType;
import gw.pl.persistence.type.EntityTypeReference;

public class RuleLookupParameterDef extends RuleVersionDependent {
  public static final EntityTypeReference<RuleLookupParameterDef> TYPE = new EntityTypeReference<>(new EntityType<>(RuleLookupParameterDef.class, RuleVersionDependent.TYPE.get(), RuleLookupParameterDef::new, null));
  public static final EntityPropertyInfo REQUESTDEF_PROP = TYPE.get().link("RequestDef", RuleLookupRequestDef.class);
  public static final EntityPropertyInfo COLUMNID_PROP = TYPE.get().prop("ColumnID");
  public static final EntityPropertyInfo EXPRESSION_PROP = TYPE.get().link("Expression", ExpressionFragment.class);

  public RuleLookupParameterDef(Bundle bundle) {
    super(TYPE.get(), bundle);
  }

  public void setRequestDef(RuleLookupRequestDef value) { setFieldValue("RequestDef", value); }
  public String getColumnID() { return (String) getFieldValue("ColumnID"); }
  public void setColumnID(String value) { setFieldValue("ColumnID", value); }
  public ExpressionFragment getExpression() { return getLink("Expression"); }
  public void setExpression(ExpressionFragment value) { setFieldValue("Expression", value); }
}
