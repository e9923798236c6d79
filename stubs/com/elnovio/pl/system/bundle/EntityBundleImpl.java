// Stand-in of the host platform (its real code is not available): the bundle: an identity map of beans plus the changes to commit.
package com.elnovio.pl.system.bundle;

import com.elnovio.pl.system.database.InMemoryDatabase;
import com.elnovio.pl.system.database.InMemoryDatabase.Row;

import entity.KeyableBean;
import entity.Rule;
import entity.RuleVersionDependent;

import gw.entity.IEntityType;
import gw.pl.persistence.core.Bean;
import gw.pl.persistence.core.Bundle;
import gw.pl.persistence.core.Key;
import gw.pl.persistence.core.TransactionCallback;
import gw.pl.persistence.type.EntityType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Stream;

public class EntityBundleImpl implements Bundle {
  private final boolean _readOnly;
  private final Map<Long, Bean> _beans = new LinkedHashMap<>();
  private final Set<Long> _inserted = new LinkedHashSet<>();
  private final Set<Long> _removed = new HashSet<>();
  private final List<TransactionCallback> _callbacks = new ArrayList<>();

  public EntityBundleImpl() {
    this(false);
  }

  protected EntityBundleImpl(boolean readOnly) {
    _readOnly = readOnly;
  }

  public void checkWritable() {
    if (_readOnly) {
      throw new IllegalStateException("The bean belongs to a read-only bundle");
    }
  }

  public void insert(Bean bean) {
    checkWritable();
    bean.attach(this, InMemoryDatabase.newRowFields(bean.getIntrinsicType()));
    _beans.put(bean.getID().getValue(), bean);
    _inserted.add(bean.getID().getValue());
  }

  @Override
  @SuppressWarnings("unchecked")
  public <T extends Bean> T add(T bean) {
    if (bean.getBundle() == this) {
      return bean;
    }
    checkWritable();
    T copy = (T) loadBean(bean.getID());
    if (copy == null) {
      throw new IllegalArgumentException("Not a stored bean: " + bean);
    }
    return copy;
  }

  @Override
  public Bean loadBean(Key key) {
    long id = key.getValue();
    Bean bean = _beans.get(id);
    if (bean != null || _removed.contains(id)) {
      return bean;
    }
    Row row = InMemoryDatabase.get(id);
    if (row == null) {
      return null;
    }
    bean = row.type().newInstance();
    bean.attach(this, row.fields());
    if (!_readOnly) {
      _beans.put(id, bean);
    }
    return bean;
  }

  @Override
  public Bean newBeanInstance(IEntityType type) {
    return ((EntityType<?>) type).newInstance(this);
  }

  @Override
  public void delete(Bean bean) {
    checkWritable();
    long id = bean.getID().getValue();
    _beans.remove(id);
    if (!_inserted.remove(id)) {
      _removed.add(id);
    }
  }

  /** The beans of the type (or a subtype) whose link holds the key, as this bundle sees them, by id. */
  @SuppressWarnings("unchecked")
  public <B extends Bean> List<B> findBeans(EntityType<B> type, String link, Key key) {
    Map<Long, Bean> found = new TreeMap<>();
    for (Row row : InMemoryDatabase.rows(type)) {
      Bean bean = key.equals(row.fields().get(link)) ? loadBean(new Key(type, row.id())) : null;
      if (bean != null) {
        found.put(row.id(), bean);
      }
    }
    _beans.values().stream().filter(b -> type.isAssignableFrom(b.getIntrinsicType()))
        .forEach(b -> found.put(b.getID().getValue(), b));
    return (List<B>) found.values().stream().filter(b -> key.equals(b.getFieldValue(link))).toList();
  }

  @Override
  public Collection<KeyableBean> getInsertedBeans() {
    return _inserted.stream().map(id -> (KeyableBean) _beans.get(id)).toList();
  }

  @Override
  public Collection<KeyableBean> getUpdatedBeans() {
    return _beans.values().stream()
        .filter(b -> !_inserted.contains(b.getID().getValue()) && !b.getChangedFields().isEmpty())
        .map(KeyableBean.class::cast).toList();
  }

  @Override
  public void addTransactionCallback(TransactionCallback callback) {
    _callbacks.add(callback);
  }

  @Override
  public List<TransactionCallback> getTransactionCallbacks() {
    return _callbacks;
  }

  /** As the host does: a rule that the bundle changes, itself or its contents, gets its validation info saved. */
  private void saveValidationInfoOfChangedRules() {
    Set<Long> changed = new HashSet<>(_removed);
    Stream.concat(getInsertedBeans().stream(), getUpdatedBeans().stream()).forEach(b -> changed.add(b.getID().getValue()));
    IEntityType[] contents = {RuleVersionDependent.TYPE.get()};
    for (Bean bean : List.copyOf(_beans.values())) {
      // the graph as the bundle sees it, then, only if needed, as committed (where removed contents still stand)
      if (bean instanceof Rule rule && Stream.of(rule, ReadOnlyBundle.getSharedInstance().loadBean(rule.getID())).filter(Objects::nonNull)
          .flatMap(b -> BundleUtil.getBeanGraphIncludingTypes(b, contents).stream()).anyMatch(b -> changed.contains(b.getID().getValue()))) {
        rule.saveValidationInfoNow();
      }
    }
  }

  @Override
  public void commit() {
    checkWritable();
    for (int i = 0; i < _callbacks.size(); i++) {
      _callbacks.get(i).beforeCommit(this);
    }
    saveValidationInfoOfChangedRules();
    List<Row> inserts = getInsertedBeans().stream()
        .map(b -> new Row(b.getID().getValue(), b.getIntrinsicType(), b.getFields())).toList();
    Map<Long, Map<String, Object>> updates = new HashMap<>();
    for (KeyableBean bean : getUpdatedBeans()) {
      Map<String, Object> changed = new HashMap<>();
      bean.getChangedFields().forEach(name -> changed.put(name, bean.getFields().get(name)));
      updates.put(bean.getID().getValue(), changed);
    }
    InMemoryDatabase.apply(inserts, updates, _removed);
    _beans.values().forEach(b -> b.getChangedFields().clear());
    _inserted.clear();
    _removed.clear();
    List<TransactionCallback> callbacks = new ArrayList<>(_callbacks);
    _callbacks.clear();
    callbacks.forEach(c -> c.afterCommit(this));
  }
}
