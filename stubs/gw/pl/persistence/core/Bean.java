// Stand-in of the host platform (its real code is not available): an entity instance: its fields as one bundle sees them.
package gw.pl.persistence.core;

import com.elnovio.pl.system.bundle.EntityBundleImpl;
import com.elnovio.pl.system.database.InMemoryDatabase;

import gw.entity.IEntityPropertyInfo;
import gw.entity.IEntityType;
import gw.pl.persistence.type.EntityType;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class Bean {
  private final EntityType<?> _type;
  private EntityBundleImpl _bundle;
  private Map<String, Object> _fields = new HashMap<>();
  private final Set<String> _changed = new HashSet<>();

  /** A bean created with a bundle is inserted into it; without one it is filled from a stored row. */
  protected Bean(EntityType<?> type, Bundle bundle) {
    _type = type;
    if (bundle != null) {
      ((EntityBundleImpl) bundle).insert(this);
    }
  }

  public void attach(EntityBundleImpl bundle, Map<String, Object> fields) {
    _bundle = bundle;
    _fields = new HashMap<>(fields);
    _changed.clear();
  }

  public Key getID() {
    return (Key) _fields.get("ID");
  }

  public String getPublicID() {
    return (String) _fields.get("PublicID");
  }

  public void setPublicID(String publicID) {
    setFieldValue("PublicID", publicID);
  }

  public Bundle getBundle() {
    return _bundle;
  }

  public EntityType<?> getIntrinsicType() {
    return _type;
  }

  public void remove() {
    _bundle.delete(this);
  }

  /** Reloads the committed fields, dropping this bean's changes. */
  public void refresh() {
    attach(_bundle, InMemoryDatabase.get(getID().getValue()).fields());
  }

  public Map<String, Object> getFields() {
    return _fields;
  }

  public Set<String> getChangedFields() {
    return _changed;
  }

  public boolean isFieldChanged(IEntityPropertyInfo property) {
    return _changed.contains(property.getName());
  }

  public Object getFieldValue(String name) {
    return _fields.get(name);
  }

  public void setFieldValue(String name, Object value) {
    _bundle.checkWritable();
    _fields.put(name, value instanceof Bean ? ((Bean) value).getID() : value);
    _changed.add(name);
  }

  @SuppressWarnings("unchecked")
  protected <B extends Bean> B getLink(String name) {
    Key key = (Key) _fields.get(name);
    return key == null ? null : (B) _bundle.loadBean(key);
  }

  /** The beans of the type whose link points at this bean, ordered by creation. */
  protected <B extends Bean> List<B> getArray(EntityType<B> type, String link) {
    return _bundle.findBeans(type, link, getID());
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof Bean && getID() != null && getID().equals(((Bean) o).getID());
  }

  @Override
  public int hashCode() {
    return getID() != null ? getID().hashCode() : 0;
  }

  @Override
  public String toString() {
    return _type.getName() + "(" + getID() + ", " + getPublicID() + ")";
  }
}
