// Stand-in of the host platform (its real code is not available): work to run in its own committed transaction.
package com.elnovio.pl.system.transaction;

public class SystemServiceTransaction {
  private final Runnable _work;

  public SystemServiceTransaction(Runnable work) {
    _work = work;
  }

  public void run() {
    _work.run();
  }
}
