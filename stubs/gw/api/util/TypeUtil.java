// Stand-in of the host platform (its real code is not available): type assignability.
package gw.api.util;

import gw.lang.reflect.IType;

public class TypeUtil {
  /** True when a value of type {@code from} can be assigned to {@code to}. */
  public static boolean isNominallyOrStructurallyAssignable(IType to, IType from) {
    // Only nominal assignability is checked, while Gosu's TypeUtil also accepts structural
    // matches.
    return to.isAssignableFrom(from);
  }
}
