// Stand-in of the host platform (its real code is not available): type lookup by name or from a value, over Java classes and entity types.
package gw.lang.reflect;

import gw.pl.persistence.core.Bean;
import gw.pl.persistence.type.EntityType;

public class TypeSystem {
  /** Entity types by their name, else Java classes by their full name; null when unknown. */
  public static IType getByFullName(String name) {
    // An unknown name gives null in this stub, unlike Gosu's TypeSystem.getByFullName, which
    // throws instead.
    EntityType<?> entityType = EntityType.byName(name);
    if (entityType != null) {
      return entityType;
    }
    try {
      return new JavaType(Class.forName(name));
    } catch (ClassNotFoundException e) {
      return null;
    }
  }

  public static IType getFromObject(Object value) {
    if (value == null) {
      return null;
    }
    return value instanceof Bean ? ((Bean) value).getIntrinsicType() : new JavaType(value.getClass());
  }

  private record JavaType(Class<?> javaClass) implements IType {
    public String getName() {
      return javaClass.getName();
    }

    public boolean isAssignableFrom(IType other) {
      return other instanceof JavaType && javaClass.isAssignableFrom(((JavaType) other).javaClass);
    }
  }
}
