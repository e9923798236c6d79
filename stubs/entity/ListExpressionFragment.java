// Stand-in of the host platform (its real code is not available): entity ListExpressionFragment, as generated from the module's data model.
package entity;

import gw.pl.persistence.core.Bundle;
import gw.pl.persistence.type.EntityPropertyInfo;
import gw.pl.persistence.type.EntityType;
import gw.pl.persistence.type.EntityTypeReference;

import java.util.List;

public class ListExpressionFragment extends ExpressionFragment {
  public static final EntityTypeReference<ListExpressionFragment> TYPE = new EntityTypeReference<>(new EntityType<>(ListExpressionFragment.class, ExpressionFragment.TYPE.get(), ListExpressionFragment::new, null));

  public ListExpressionFragment(Bundle bundle) {
    super(TYPE.get(), bundle);
  }


  public List<ExpressionFragment> getOrderedElements() { return getArray(ExpressionFragment.TYPE.get(), "ParentList"); }
}
