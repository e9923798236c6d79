// Stand-in of the host platform (its real code is not available): the server's start settings.
package com.elnovio.pl.system.server;

public class InitTab {
  /** System property gw.runningTests = "true". */
  public static boolean isRunningTests() {
    return Boolean.getBoolean("gw.runningTests");
  }
}
