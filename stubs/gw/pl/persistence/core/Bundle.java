// Stand-in of the host platform (its real code is not available): a unit of work holding the beans it loaded, inserted, changed and removed.
package gw.pl.persistence.core;

import entity.KeyableBean;

import gw.entity.IEntityType;

import java.util.Collection;
import java.util.List;

public interface Bundle {
  /** The bundle's writable copy of the bean. */
  <T extends Bean> T add(T bean);

  /** The bean of the key as this bundle sees it, or null when there is none. */
  Bean loadBean(Key key);

  Bean newBeanInstance(IEntityType type);

  void delete(Bean bean);

  Collection<KeyableBean> getInsertedBeans();

  Collection<KeyableBean> getUpdatedBeans();

  void addTransactionCallback(TransactionCallback callback);

  List<TransactionCallback> getTransactionCallbacks();

  void commit();
}
