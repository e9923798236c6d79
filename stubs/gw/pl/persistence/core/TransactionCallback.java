// Stand-in of the host platform (its real code is not available): work that runs when a bundle commits.
package gw.pl.persistence.core;

public interface TransactionCallback {
  /** Runs before the changes are written; may still change the bundle. */
  default void beforeCommit(Bundle bundle) {
  }

  default void afterCommit(Bundle bundle) {
  }
}
