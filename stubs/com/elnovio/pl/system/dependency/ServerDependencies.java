// Stand-in of the host platform (its real code is not available): server services.
package com.elnovio.pl.system.dependency;

import com.elnovio.pl.system.transaction.TransactionManager;

public class ServerDependencies {
  private static final TransactionManager TRANSACTION_MANAGER = new TransactionManager();

  public static TransactionManager getTransactionManager() {
    return TRANSACTION_MANAGER;
  }
}
