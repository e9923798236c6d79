// Stand-in of the host platform (its real code is not available): runs work in a new bundle and commits it.
package gw.transaction;

import com.elnovio.pl.system.bundle.EntityBundleImpl;
import com.elnovio.pl.system.bundle.ReadOnlyBundle;

import gw.pl.persistence.core.Bundle;

import java.util.ArrayDeque;
import java.util.Deque;

public class Transaction {
  private static final ThreadLocal<Deque<EntityBundleImpl>> CURRENT = ThreadLocal.withInitial(ArrayDeque::new);

  public interface BlockRunnable {
    void run(Bundle bundle);
  }

  /** Commits when the block returns; an exception drops every change. */
  public static void runWithNewBundle(BlockRunnable block) {
    EntityBundleImpl bundle = new EntityBundleImpl();
    CURRENT.get().push(bundle);
    try {
      block.run(bundle);
      bundle.commit();
    } finally {
      CURRENT.get().pop();
    }
  }

  /** The bundle of the innermost running transaction, else the shared read-only one. */
  public static Bundle getCurrent() {
    EntityBundleImpl bundle = CURRENT.get().peek();
    return bundle != null ? bundle : ReadOnlyBundle.getSharedInstance();
  }
}
