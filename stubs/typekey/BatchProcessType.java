// Stand-in of the host platform (its real code is not available): typelist of batch process types.
package typekey;

public class BatchProcessType extends gw.entity.TypeKey {
  public static final BatchProcessType TC_BIZRULESVALIDATOR = new BatchProcessType("bizrulesvalidator", "Business rules validator");
  public static final BatchProcessType TC_BIZRULESEXPORTIMPORT = new BatchProcessType("bizrulesexportimport", "Business rules export/import");

  private BatchProcessType(String code, String displayName) {
    super(code, displayName);
  }
}
