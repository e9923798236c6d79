// Stand-in of the host platform (its real code is not available): typelist of rule version statuses.
package typekey;

public class RuleStatus extends gw.entity.TypeKey {
  public static final RuleStatus TC_DRAFT = new RuleStatus("draft", "Draft");
  public static final RuleStatus TC_APPROVED = new RuleStatus("approved", "Approved");

  private RuleStatus(String code, String displayName) {
    super(code, displayName);
  }
}
