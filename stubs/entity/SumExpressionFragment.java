// Stand-in of the host platform (its real code is not available): entity SumExpressionFragment, as generated from the module's data model.
package entity;

import gw.pl.persistence.core.Bundle;
import gw.pl.persistence.type.EntityPropertyInfo;
import gw.pl.persistence.type.EntityType;
import gw.pl.persistence.type.EntityTypeReference;

public class SumExpressionFragment extends ExpressionFragment {
  public static final EntityTypeReference<SumExpressionFragment> TYPE = new EntityTypeReference<>(new EntityType<>(SumExpressionFragment.class, ExpressionFragment.TYPE.get(), SumExpressionFragment::new, null));
  public static final EntityPropertyInfo NUMERICTRANSFORMEXPRESSION_PROP = TYPE.get().link("NumericTransformExpression", ExpressionFragment.class);

  public SumExpressionFragment(Bundle bundle) {
    super(TYPE.get(), bundle);
  }

  public ExpressionFragment getNumericTransformExpression() { return getLink("NumericTransformExpression"); }
}
