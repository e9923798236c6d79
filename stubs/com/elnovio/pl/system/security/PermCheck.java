// Stand-in of the host platform (its real code is not available): marks the current thread's call as already permission-checked.
package com.elnovio.pl.system.security;

public class PermCheck {
  private static final ThreadLocal<Boolean> PERMITTED = ThreadLocal.withInitial(() -> false);

  public static boolean isPermitted() {
    return PERMITTED.get();
  }

  public static void set() {
    PERMITTED.set(true);
  }

  public static void clear() {
    PERMITTED.set(false);
  }
}
