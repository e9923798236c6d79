// Stand-in of the host platform (its real code is not available): entity FilteredIterableExpressionFragment, as generated from the module's data model.
package entity;

import gw.pl.persistence.core.Bundle;
import gw.pl.persistence.type.EntityPropertyInfo;
import gw.pl.persistence.type.EntityType;
import gw.pl.persistence.type.EntityTypeReference;

public class FilteredIterableExpressionFragment extends ExpressionFragment {
  public static final EntityTypeReference<FilteredIterableExpressionFragment> TYPE = new EntityTypeReference<>(new EntityType<>(FilteredIterableExpressionFragment.class, ExpressionFragment.TYPE.get(), FilteredIterableExpressionFragment::new, null));
  public static final EntityPropertyInfo ITERABLEEXPRESSION_PROP = TYPE.get().link("IterableExpression", ExpressionFragment.class);

  public FilteredIterableExpressionFragment(Bundle bundle) {
    super(TYPE.get(), bundle);
  }

  public ExpressionFragment getIterableExpression() { return getLink("IterableExpression"); }
}
