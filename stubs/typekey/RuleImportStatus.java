// Stand-in of the host platform (its real code is not available): typelist of import entry statuses.
package typekey;

/**
 * Codes, display names and the final-status filter are fixed constants in this stub, while the
 * platform builds typelist keys and filters from the data model's typelist definitions.
 */
public class RuleImportStatus extends gw.entity.TypeKey {
  public static final RuleImportStatus TC_NEW = new RuleImportStatus("new", "New");
  public static final RuleImportStatus TC_NOCONFLICT = new RuleImportStatus("noconflict", "No conflict");
  public static final RuleImportStatus TC_DEPLOYED = new RuleImportStatus("deployed", "Deployed");
  public static final RuleImportStatus TC_NOACTION = new RuleImportStatus("noaction", "No action");
  public static final RuleImportStatus TC_CONFLICT = new RuleImportStatus("conflict", "Conflict");
  public static final RuleImportStatus TC_RESOLVEDCONFLICT = new RuleImportStatus("resolvedconflict", "Resolved conflict");
  public static final RuleImportStatus TC_EDITEDRESOLVEDCONFLICT = new RuleImportStatus("editedresolvedconflict", "Edited resolved conflict");
  public static final RuleImportStatus TC_IMPORTEDNEW = new RuleImportStatus("importednew", "Imported new");
  public static final RuleImportStatus TC_IMPORTED = new RuleImportStatus("imported", "Imported");
  public static final RuleImportStatus TC_IMPORTEDDEPLOYED = new RuleImportStatus("importeddeployed", "Imported deployed");
  public static final RuleImportStatus TC_EXISTINGCONFLICT = new RuleImportStatus("existingconflict", "Existing kept in conflict");
  public static final RuleImportStatus TC_IMPORTEDCONFLICT = new RuleImportStatus("importedconflict", "Imported in conflict");
  public static final RuleImportStatus TC_IMPORTEDEDITEDCONFLICT = new RuleImportStatus("importededitedconflict", "Imported edited conflict");
  public static final RuleImportStatus TC_DISCARDED = new RuleImportStatus("discarded", "Discarded");

  /** The statuses after which an import entry can no longer be completed, discarded or resolved. */
  public static final gw.entity.TypeFilter<RuleImportStatus> TF_FINALSTATUS = new gw.entity.TypeFilter<>(
      TC_NOACTION, TC_DISCARDED, TC_IMPORTEDNEW, TC_IMPORTED, TC_IMPORTEDDEPLOYED,
      TC_EXISTINGCONFLICT, TC_IMPORTEDCONFLICT, TC_IMPORTEDEDITEDCONFLICT);

  private RuleImportStatus(String code, String displayName) {
    super(code, displayName);
  }
}
