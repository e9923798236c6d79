// Stand-in of the host platform (its real code is not available): messages shown on the page of the current request.
package gw.api.util;

import java.util.ArrayList;
import java.util.List;

public class LocationUtil {
  private static final ThreadLocal<List<String>> WARNINGS = ThreadLocal.withInitial(ArrayList::new);

  /**
   * Messages only collect in a per-thread list and never reach a page.
   */
  public static void addRequestScopedWarningMessage(String message) {
    WARNINGS.get().add(message);
  }

  public static List<String> getRequestScopedWarningMessages() {
    return List.copyOf(WARNINGS.get());
  }

  public static void clearRequestScopedMessages() {
    WARNINGS.get().clear();
  }
}
