// Stand-in of the host platform (its real code is not available): entity LookupExpressionFragment, as generated from the module's data model.
package entity;

import gw.pl.persistence.core.Bundle;
import gw.pl.persistence.type.EntityPropertyInfo;
import gw.pl.persistence.type.EntityType;
import gw.pl.persistence.type.EntityTypeReference;

public class LookupExpressionFragment extends ExpressionFragment {
  public static final EntityTypeReference<LookupExpressionFragment> TYPE = new EntityTypeReference<>(new EntityType<>(LookupExpressionFragment.class, ExpressionFragment.TYPE.get(), LookupExpressionFragment::new, null));
  public static final EntityPropertyInfo RULELOOKUPREQUESTDEF_PROP = TYPE.get().link("RuleLookupRequestDef", RuleLookupRequestDef.class);

  public LookupExpressionFragment(Bundle bundle) {
    super(TYPE.get(), bundle);
  }

  public RuleLookupRequestDef getRuleLookupRequestDef() { return getLink("RuleLookupRequestDef"); }
  public void setRuleLookupRequestDef(RuleLookupRequestDef value) { setFieldValue("RuleLookupRequestDef", value); }
}
