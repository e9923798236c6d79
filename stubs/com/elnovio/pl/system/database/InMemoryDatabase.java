// Stand-in of the host platform (its real code is not available): the database: committed rows kept in memory.
package com.elnovio.pl.system.database;

import gw.entity.IEntityType;
import gw.pl.persistence.core.Key;
import gw.pl.persistence.type.EntityType;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

public final class InMemoryDatabase {
  /** A committed row; its fields include ID (a Key) and PublicID. Link fields hold Keys. */
  public record Row(long id, EntityType<?> type, Map<String, Object> fields) {
  }

  private static final TreeMap<Long, Row> ROWS = new TreeMap<>();
  private static long _nextId = 1;

  private InMemoryDatabase() {
  }

  public static synchronized Map<String, Object> newRowFields(EntityType<?> type) {
    Map<String, Object> fields = new HashMap<>();
    fields.put("ID", new Key(type, _nextId++));
    fields.put("PublicID", UUID.randomUUID().toString());
    return fields;
  }

  public static synchronized Row get(long id) {
    return ROWS.get(id);
  }

  /** The rows of the type and its subtypes, ordered by id. */
  public static synchronized List<Row> rows(IEntityType type) {
    return ROWS.values().stream().filter(r -> type.isAssignableFrom(r.type())).toList();
  }

  /** Inserts one committed row; a link column given a plain id number stores its Key, a non-link given a Key its id. */
  public static synchronized Key insert(EntityType<?> type, Map<String, Object> values) {
    Map<String, Object> fields = newRowFields(type);
    values.forEach((name, value) -> fields.put(name, convert(type, name, value)));
    Key key = (Key) fields.get("ID");
    ROWS.put(key.getValue(), new Row(key.getValue(), type, Map.copyOf(withoutNulls(fields))));
    return key;
  }

  private static Object convert(EntityType<?> type, String name, Object value) {
    if (type.getProperty(name) instanceof gw.entity.ILinkPropertyInfo link) {
      return value instanceof Number ? new Key(link.getTargetType(), ((Number) value).longValue()) : value;
    }
    return value instanceof Key ? ((Key) value).getValue() : value;
  }

  /** Writes a bundle's changes at once: whole inserted rows, the changed fields of updated rows, removals. */
  public static synchronized void apply(Collection<Row> inserts, Map<Long, Map<String, Object>> updates, Collection<Long> deletes) {
    inserts.forEach(row -> ROWS.put(row.id(), new Row(row.id(), row.type(), Map.copyOf(withoutNulls(row.fields())))));
    updates.forEach((id, changed) -> {
      Row row = ROWS.get(id);
      if (row != null) {
        Map<String, Object> fields = new HashMap<>(row.fields());
        fields.putAll(changed);
        ROWS.put(id, new Row(id, row.type(), Map.copyOf(withoutNulls(fields))));
      }
    });
    deletes.forEach(ROWS::remove);
  }

  private static Map<String, Object> withoutNulls(Map<String, Object> fields) {
    Map<String, Object> copy = new HashMap<>(fields);
    copy.values().removeIf(java.util.Objects::isNull);
    return copy;
  }

  /** Empties the database (a new system). */
  public static synchronized void reset() {
    ROWS.clear();
  }
}
