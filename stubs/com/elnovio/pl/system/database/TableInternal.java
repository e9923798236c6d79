// Stand-in of the host platform (its real code is not available): the internal view of a query table.
package com.elnovio.pl.system.database;

public interface TableInternal {
  TableObject getInternalTableObject();
}
