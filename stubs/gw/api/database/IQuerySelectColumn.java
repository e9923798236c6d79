// Stand-in of the host platform (its real code is not available): a selected column.
package gw.api.database;

import com.elnovio.commons.system.database.QueryColumnBeanPath;

public interface IQuerySelectColumn {
  QueryColumnBeanPath getQueryColumnBeanPath();
}
