// Stand-in of the host platform (its real code is not available): an entity type generated from the data model.
package gw.pl.persistence.type;

import gw.entity.IEntityPropertyInfo;
import gw.entity.IEntityType;
import gw.entity.TypeKey;
import gw.lang.reflect.IType;
import gw.pl.persistence.core.Bean;
import gw.pl.persistence.core.Bundle;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;
import java.util.function.Supplier;

/**
 * Types exist in this stub only when their own classes construct them: all() force-loads the fixed
 * ENTITIES names so their static initializers register, and a name whose class is absent throws
 * IllegalStateException. Display names are the simple class name split at camel case, where the
 * platform takes entity types and their display names from the data model.
 */
public class EntityType<T extends Bean> implements IEntityType {
  private static final List<EntityType<?>> ALL = new CopyOnWriteArrayList<>();
  /** Every entity of the data model, so that subtype lists are complete. */
  private static final String[] ENTITIES = {"BizRulesValidatorWorkItem", "ConditionExpressionFragment",
      "DeployedRuleTag", "ExpressionFragment", "FilteredIterableExpressionFragment", "ListExpressionFragment",
      "LookupExpressionFragment", "ProcessHistory", "Rule", "RuleCommandDefinition", "RuleCommandParameter",
      "RuleCondition", "RuleConditionLine", "RuleExportTask", "RuleExportTaskEntry", "RuleHead", "RuleImportTask",
      "RuleImportTaskEntry", "RuleLookupParameterDef", "RuleLookupRequestDef", "RuleValidationInfo", "RuleVariable",
      "RuleVersion", "RuleVersionParentEdge", "SumExpressionFragment"};

  private final String _name;
  private final Class<T> _class;
  private final EntityType<?> _supertype;
  private final Function<Bundle, T> _factory;
  private final Supplier<TypeKey> _subtypeKey;
  private final List<IEntityPropertyInfo> _ownProperties = new ArrayList<>();

  /** A null factory makes the type abstract. */
  public EntityType(Class<T> javaClass, EntityType<?> supertype, Function<Bundle, T> factory, Supplier<TypeKey> subtypeKey) {
    _name = javaClass.getSimpleName();
    _class = javaClass;
    _supertype = supertype;
    _factory = factory;
    _subtypeKey = subtypeKey;
    ALL.add(this);
  }

  public static List<EntityType<?>> all() {
    for (String entity : ENTITIES) {
      of("entity." + entity);
    }
    return ALL;
  }

  public static EntityType<?> byName(String name) {
    return all().stream().filter(t -> t._name.equals(name) || t._class.getName().equals(name)).findFirst().orElse(null);
  }

  private static EntityType<?> of(String className) {
    try {
      Class<?> javaClass = Class.forName(className, true, EntityType.class.getClassLoader());
      return ALL.stream().filter(t -> t._class == javaClass).findFirst().orElse(null);
    } catch (ClassNotFoundException e) {
      throw new IllegalStateException(e);
    }
  }

  static EntityType<?> of(Class<?> javaClass) {
    return of(javaClass.getName());
  }

  public EntityPropertyInfo prop(String name) {
    return add(new EntityPropertyInfo(this, name));
  }

  public EntityPropertyInfo link(String name, Class<? extends Bean> target) {
    return add(new EntityLinkPropertyInfo(this, name, target));
  }

  private EntityPropertyInfo add(EntityPropertyInfo property) {
    _ownProperties.add(property);
    return property;
  }

  public EntityPropertyInfo getProperty(String name) {
    return (EntityPropertyInfo) getProperties().stream().filter(p -> p.getName().equals(name)).findFirst()
        .orElseThrow(() -> new IllegalArgumentException(_name + " has no property " + name));
  }

  /** A detached instance, to be filled from a stored row. */
  public T newInstance() {
    return _factory.apply(null);
  }

  public T newInstance(Bundle bundle) {
    if (_factory == null) {
      throw new IllegalArgumentException("Cannot create an instance of the abstract type " + _name);
    }
    return _factory.apply(bundle);
  }

  @Override
  public String getName() {
    return _name;
  }

  @Override
  public String getDisplayName_Entity() {
    return _name.replaceAll("([a-z])([A-Z])", "$1 $2");
  }

  @Override
  public boolean isAbstract() {
    return _factory == null;
  }

  @Override
  public boolean isAssignableFrom(IType other) {
    for (EntityType<?> t = other instanceof EntityType ? (EntityType<?>) other : null; t != null; t = t._supertype) {
      if (t == this) {
        return true;
      }
    }
    return false;
  }

  @Override
  public List<IEntityType> getAllSubtypes() {
    return all().stream().filter(this::isAssignableFrom).map(IEntityType.class::cast).toList();
  }

  @Override
  public List<IEntityType> getImmediateSubtypes() {
    return all().stream().filter(t -> t._supertype == this).map(IEntityType.class::cast).toList();
  }

  @Override
  public TypeKey getSubtypeTypeKey() {
    return _subtypeKey != null ? _subtypeKey.get() : null;
  }

  @Override
  public List<IEntityPropertyInfo> getProperties() {
    List<IEntityPropertyInfo> properties = _supertype != null ? new ArrayList<>(_supertype.getProperties()) : new ArrayList<>();
    properties.addAll(_ownProperties);
    return properties;
  }

  @Override
  public String toString() {
    return _name;
  }
}
