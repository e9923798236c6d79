/*
 * Describes one lookup table as returned by Lookupable.listRegisteredLookups.
 */
package gw.plugin.lookup;

import java.util.List;

/**
 * Describes a lookup table: its id, name, input columns and output column.
 */
public class LookupMetadata {

  private final String _tableID;
  private final String _tableName;
  /**
   * Stored and returned as given, not copied, so the caller and every reader share the same list.
   */
  private final List<LookupMetaColumn> _inputs;
  private final LookupMetaColumn _output;

  public LookupMetadata(String tableID, String tableName, List<LookupMetaColumn> inputs, LookupMetaColumn output) {
    _tableID = tableID;
    _tableName = tableName;
    _inputs = inputs;
    _output = output;
  }

  public String getTableID() {
    return _tableID;
  }

  public String getTableName() {
    return _tableName;
  }

  public List<LookupMetaColumn> getInputs() {
    return _inputs;
  }

  public LookupMetaColumn getOutput() {
    return _output;
  }
}
