// Stand-in of the host platform (its real code is not available): argument checks.
package gw.pl.util;

import java.util.Objects;

public class ArgCheck {
  public static void nonNull(Object value, String name) {
    if (value == null) {
      throw new IllegalArgumentException(name + " must not be null");
    }
  }

  public static void nonBlank(String value, String name) {
    if (value == null || value.isBlank()) {
      throw new IllegalArgumentException(name + " must not be blank");
    }
  }

  public static void equals(Object a, Object b, String message) {
    if (!Objects.equals(a, b)) {
      throw new IllegalArgumentException(message + ": " + a + " != " + b);
    }
  }
}
