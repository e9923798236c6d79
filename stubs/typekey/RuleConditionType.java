// Stand-in of the host platform (its real code is not available): typelist of rule condition kinds.
package typekey;

public class RuleConditionType extends gw.entity.TypeKey {
  public static final RuleConditionType TC_ALWAYSTRUE = new RuleConditionType("alwaystrue", "Always true");

  private RuleConditionType(String code, String displayName) {
    super(code, displayName);
  }
}
