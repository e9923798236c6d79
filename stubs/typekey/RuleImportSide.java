// Stand-in of the host platform (its real code is not available): typelist of the sides of an import conflict.
package typekey;

public class RuleImportSide extends gw.entity.TypeKey {
  public static final RuleImportSide TC_EXISTING = new RuleImportSide("existing", "Existing");
  public static final RuleImportSide TC_IMPORTING = new RuleImportSide("importing", "Importing");

  private RuleImportSide(String code, String displayName) {
    super(code, displayName);
  }
}
