// Stand-in of the host platform (its real code is not available): entity ExpressionFragment, as generated from the module's data model.
package entity;

import gw.pl.persistence.core.Bundle;
import gw.pl.persistence.type.EntityPropertyInfo;
import gw.pl.persistence.type.EntityType;
import gw.pl.persistence.type.EntityTypeReference;

public class ExpressionFragment extends RuleVersionDependent {
  public static final EntityTypeReference<ExpressionFragment> TYPE = new EntityTypeReference<>(new EntityType<>(ExpressionFragment.class, RuleVersionDependent.TYPE.get(), ExpressionFragment::new, null));
  public static final EntityPropertyInfo EXPRESSION_PROP = TYPE.get().prop("Expression");
  public static final EntityPropertyInfo PARENTLIST_PROP = TYPE.get().link("ParentList", ListExpressionFragment.class);

  public ExpressionFragment(Bundle bundle) {
    this(TYPE.get(), bundle);
  }

  protected ExpressionFragment(EntityType<?> type, Bundle bundle) {
    super(type, bundle);
  }

  public String getExpression() { return (String) getFieldValue("Expression"); }
  public void setExpression(String value) { setFieldValue("Expression", value); }
  public void setParentList(ListExpressionFragment value) { setFieldValue("ParentList", value); }
}
