// Stand-in of the host platform (its real code is not available): a failed system transaction.
package com.elnovio.pl.system.exception;

public class TransactionException extends Exception {
  public TransactionException(Throwable cause) {
    super(cause);
  }
}
