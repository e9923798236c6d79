// Stand-in of the host platform (its real code is not available): the internal object of a query table.
package com.elnovio.pl.system.database;

public interface TableObject {
}
