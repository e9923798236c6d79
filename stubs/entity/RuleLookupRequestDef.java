// Stand-in of the host platform (its real code is not available): entity RuleLookupRequestDef, as generated from the module's data model.
package entity;

import gw.pl.persistence.core.Bundle;
import gw.pl.persistence.type.EntityPropertyInfo;
import gw.pl.persistence.type.EntityType;
import gw.pl.persistence.type.EntityTypeReference;

public class RuleLookupRequestDef extends RuleVersionDependent {
  public static final EntityTypeReference<RuleLookupRequestDef> TYPE = new EntityTypeReference<>(new EntityType<>(RuleLookupRequestDef.class, RuleVersionDependent.TYPE.get(), RuleLookupRequestDef::new, null));
  public static final EntityPropertyInfo TABLEID_PROP = TYPE.get().prop("TableID");

  public RuleLookupRequestDef(Bundle bundle) {
    super(TYPE.get(), bundle);
  }

  public String getTableID() { return (String) getFieldValue("TableID"); }
  public void setTableID(String value) { setFieldValue("TableID", value); }

  public RuleLookupParameterDef[] getParametersDefinition() { return getArray(RuleLookupParameterDef.TYPE.get(), "RequestDef").toArray(new RuleLookupParameterDef[0]); }
}
