// Stand-in of the host platform (its real code is not available): typelist of the rule entity subtypes.
package typekey;

public class Rule extends gw.entity.TypeKey {
  public static final Rule TC_RULE = new Rule("rule", "Rule");

  private Rule(String code, String displayName) {
    super(code, displayName);
  }
}
