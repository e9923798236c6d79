// Stand-in of the host platform (its real code is not available): columns given as property paths from the root table.
package gw.api.database;

import com.elnovio.commons.system.database.QueryColumnBeanPath;

import gw.entity.IEntityPropertyInfo;

import java.util.List;

public class QuerySelectColumns {
  public static IQuerySelectColumn path(IEntityPropertyInfo property) {
    return () -> new QueryColumnBeanPath(property, null);
  }

  /** Follows the links of the path from the root row; the last property is read. */
  public static IQuerySelectColumn path(List<? extends IEntityPropertyInfo> path) {
    return () -> new QueryColumnBeanPath(path, null);
  }
}
