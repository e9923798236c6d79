// Stand-in of the host platform (its real code is not available): aggregate functions of a HAVING clause.
package gw.api.database;

import gw.entity.IEntityPropertyInfo;

public final class DBFunction {
  final IEntityPropertyInfo _countedProperty;

  private DBFunction(IEntityPropertyInfo countedProperty) {
    _countedProperty = countedProperty;
  }

  /** Counts the non-null values of the property in each group. */
  public static DBFunction Count(IEntityPropertyInfo property) {
    return new DBFunction(property);
  }
}
