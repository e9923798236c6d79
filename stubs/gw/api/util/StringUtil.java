// Stand-in of the host platform (its real code is not available): string helpers.
package gw.api.util;

public class StringUtil {
  public static String enquote(String s) {
    return "\"" + s + "\"";
  }
}
