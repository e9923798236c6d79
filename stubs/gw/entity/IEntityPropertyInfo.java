// Stand-in of the host platform (its real code is not available): a property (column) of an entity type.
package gw.entity;

public interface IEntityPropertyInfo {
  String getName();

  IEntityType getOwnersType();
}
