// Stand-in of the host platform (its real code is not available): an entity type.
package gw.entity;

import gw.lang.reflect.IType;

import java.util.List;

public interface IEntityType extends IType {
  String getDisplayName_Entity();

  boolean isAbstract();

  /** This type and every type below it. */
  List<IEntityType> getAllSubtypes();

  List<IEntityType> getImmediateSubtypes();

  TypeKey getSubtypeTypeKey();

  /** Own and inherited properties. */
  List<IEntityPropertyInfo> getProperties();
}
