// Stand-in of the host platform (its real code is not available): a type of the host's type system.
package gw.lang.reflect;

public interface IType {
  String getName();

  boolean isAssignableFrom(IType other);
}
