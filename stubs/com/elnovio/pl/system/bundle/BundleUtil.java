// Stand-in of the host platform (its real code is not available): copies of bean graphs.
package com.elnovio.pl.system.bundle;

import gw.entity.IEntityPropertyInfo;
import gw.entity.IEntityType;
import gw.entity.ILinkPropertyInfo;
import gw.pl.persistence.core.Bean;
import gw.pl.persistence.core.Bundle;
import gw.pl.persistence.core.Key;
import gw.pl.persistence.type.EntityType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class BundleUtil {
  /**
   * The bean and, transitively, the beans of the given types that it owns: those it links to and those
   * linking to it, as the bean's bundle sees them.
   */
  public static List<Bean> getBeanGraphIncludingTypes(Bean root, IEntityType[] types) {
    Map<Key, Bean> graph = new LinkedHashMap<>();
    graph.put(root.getID(), root);
    List<Bean> pending = new ArrayList<>(List.of(root));
    while (!pending.isEmpty()) {
      Bean bean = pending.remove(0);
      List<Bean> owned = new ArrayList<>();
      for (IEntityPropertyInfo property : bean.getIntrinsicType().getProperties()) {
        if (property instanceof ILinkPropertyInfo && bean.getFieldValue(property.getName()) instanceof Key key
            && bean.getBundle().loadBean(key) != null && isIncluded(bean.getBundle().loadBean(key).getIntrinsicType(), types)) {
          owned.add(bean.getBundle().loadBean(key));
        }
      }
      for (EntityType<?> type : EntityType.all()) {
        if (!type.isAbstract() && isIncluded(type, types)) {
          type.getProperties().stream().filter(p -> p instanceof ILinkPropertyInfo && p.getOwnersType() == type)
              .forEach(p -> owned.addAll(((EntityBundleImpl) bean.getBundle()).findBeans(type, p.getName(), bean.getID())));
        }
      }
      for (Bean b : owned) {
        if (graph.putIfAbsent(b.getID(), b) == null) {
          pending.add(b);
        }
      }
    }
    return new ArrayList<>(graph.values());
  }

  private static boolean isIncluded(IEntityType type, IEntityType[] types) {
    return Arrays.stream(types).anyMatch(t -> t.isAssignableFrom(type));
  }

  /** Copies the bean graph into the bundle: new rows, same field values, links inside the graph pointing at the copies. */
  public static Bean createNewBeanGraphIncludingTypes(Bean root, Bundle bundle, IEntityType[] types) {
    List<Bean> graph = getBeanGraphIncludingTypes(root, types);
    graph.sort((a, b) -> Long.compare(a.getID().getValue(), b.getID().getValue()));
    Map<Key, Bean> copies = new HashMap<>();
    for (Bean bean : graph) {
      copies.put(bean.getID(), bundle.newBeanInstance(bean.getIntrinsicType()));
    }
    for (Bean bean : graph) {
      Bean copy = copies.get(bean.getID());
      bean.getFields().forEach((name, value) -> {
        if (!name.equals("ID")) {
          copy.setFieldValue(name, copies.containsKey(value) ? copies.get(value).getID() : value);
        }
      });
    }
    return copies.get(root.getID());
  }
}
