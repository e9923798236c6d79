// Stand-in of the host platform (its real code is not available): a foreign-key property.
package gw.entity;

public interface ILinkPropertyInfo extends IEntityPropertyInfo {
  IEntityType getTargetType();
}
