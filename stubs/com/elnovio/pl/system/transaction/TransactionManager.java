// Stand-in of the host platform (its real code is not available): runs system transactions.
package com.elnovio.pl.system.transaction;

import com.elnovio.pl.system.bundle.EntityBundleImpl;
import com.elnovio.pl.system.exception.TransactionException;

import gw.transaction.Transaction;

public class TransactionManager {
  public interface Session {
    EntityBundleImpl getBundle();
  }

  /** Runs the work in a new bundle and commits it; a failure drops the changes and is reported as TransactionException. */
  public void execute(SystemServiceTransaction transaction) throws TransactionException {
    try {
      Transaction.runWithNewBundle(bundle -> transaction.run());
    } catch (RuntimeException e) {
      throw new TransactionException(e);
    }
  }

  /** The session of the running transaction. */
  public Session getSession() {
    return () -> (EntityBundleImpl) Transaction.getCurrent();
  }
}
