/*
 * Contract for lookup plugins: callers list the registered tables, then call execute with a table
 * id, the input columns carrying their values, and the definition of the output column wanted.
 */
package gw.plugin.lookup;

import java.util.List;

/**
 * Plugin contract of lookup tables: lists the tables it serves and looks up one output value.
 */
public interface Lookupable {

  List<LookupMetadata> listRegisteredLookups();

  // Returns the output column (with its value) for the given input columns, or null when nothing matches.
  LookupColumn execute(String tableID, List<LookupColumn> parameters, LookupMetaColumn valueDefinition);
}
