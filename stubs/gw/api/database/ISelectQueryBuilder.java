// Stand-in of the host platform (its real code is not available): a table that can be joined.
package gw.api.database;

import gw.entity.IEntityPropertyInfo;

public interface ISelectQueryBuilder<T> extends ISimpleQueryBuilder<T> {
  <U> Table<U> join(IEntityPropertyInfo link);
}
