// Stand-in of the host platform (its real code is not available): throws an exception when there is one.
package gw.pl.util;

public class Throw {
  public static void unless(RuntimeException e) {
    if (e != null) {
      throw e;
    }
  }
}
