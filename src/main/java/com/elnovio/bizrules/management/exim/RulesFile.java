/*
 * Exports a task's rule versions to a tab-separated text file and imports such a file back. Export
 * walks each rule's version graph from the exported version, numbering every bean with a per-rule
 * ref. It writes one block per version, then the rule's non-importing tags on written versions,
 * and stores the file on the task. Import parses the file into ImportedRule records and, in one
 * bundle, creates the versions and tags whose public ids are not found locally. In a second bundle
 * it creates one import task entry per rule from local metadata and common ancestors.
 */
package com.elnovio.bizrules.management.exim;

import com.elnovio.bizrules.management.BizRulesVersionControllerInternal;
import com.elnovio.bizrules.management.versiongraph.RuleVersionGraphBuilder;
import com.elnovio.bizrules.management.versiongraph.RuleVersionGraphTraverser;
import com.elnovio.bizrules.management.versiongraph.RuleVersionNode;
import com.elnovio.pl.system.bundle.BundleUtil;
import com.elnovio.pl.system.bundle.ReadOnlyBundle;
import com.elnovio.pl.web.controller.UserDisplayableException;

import entity.DeployedRuleTag;
import entity.KeyableBean;
import entity.RuleExportTask;
import entity.RuleImportTask;
import entity.RuleVersion;
import entity.RuleVersionDependent;
import entity.RuleVersionParentEdge;

import gw.api.database.Queries;
import gw.api.database.Relop;
import gw.api.locale.DisplayKey;
import gw.entity.IEntityPropertyInfo;
import gw.entity.IEntityType;
import gw.entity.ILinkPropertyInfo;
import gw.entity.TypeKey;
import gw.lang.Blob;
import gw.pl.persistence.core.Bean;
import gw.pl.persistence.core.Bundle;
import gw.pl.persistence.core.Key;
import gw.pl.persistence.type.EntityType;
import gw.transaction.Transaction;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

/**
 * The export and import operations and their .gwrules file: UTF-8 text, one record a line, fields
 * separated by tabs. "rule ID VERSION" starts an exported rule and its version; "version ID" starts one
 * version of its history, followed by the bean records of the version, its rule contents and its parent
 * edges; "tags" is followed by the rule's deployment tags. A bean record is "bean REF ENTITY NAME=VALUE...",
 * each value typed: s: text, b: boolean, i: integer, l: long, d: date in ms, n: decimal,
 * t:TYPELIST:CODE a typekey, r:REF another bean of the rule.
 */
final class RulesFile {
  /**
   * Written as the first line of every export; read rejects any file whose first line differs.
   */
  private static final String HEADER = "gwrules\t1";
  /**
   * The bean type the graph walk includes, so only rule-owned contents are written with a version.
   */
  private static final IEntityType[] RULE_CONTENTS = {RuleVersionDependent.TYPE.get()};

  private RulesFile() {
  }

  /** Writes the file of the task's exported versions into the task, unless terminated first. */
  static void exportRules(BizRulesExportImportControllerInternal controller, RuleExportTask task, BooleanSupplier terminated) {
    final BizRulesVersionControllerInternal versionController = controller.getVersionController();
    // Export only reads, so beans are loaded into the shared read-only bundle.
    final Bundle bundle = ReadOnlyBundle.getSharedInstance();
    final StringBuilder file = new StringBuilder(HEADER).append('\n');
    for (Map.Entry<String, String> exported : controller.fetchRuleMetadataForExport(task).entrySet()) {
      // Terminating mid-export returns before the file is stored, so the task gets no data even
      // though ruleExported already ran for earlier rules.
      if (terminated.getAsBoolean()) {
        return;
      }
      final String ruleId = exported.getKey();
      file.append("rule\t").append(ruleId).append('\t').append(exported.getValue()).append('\n');
      // Refs are numbered per rule from 0, in the order beans are first met. They only link
      // records within the rule's own lines.
      final Map<Key, String> refs = new HashMap<>();
      final List<List<Bean>> blocks = new ArrayList<>();
      // Versions come from the exported version back through its ancestors, so the exported
      // version's block is written first.
      for (Key key : history(versionController.fetchVersionGraph(ruleId, Optional.empty()), exported.getValue())) {
        final RuleVersion version = versionController.loadVersionByKey(bundle, key);
        // The version is the first bean of its block; the writing loop takes the version line's
        // public id from block.get(0).
        final List<Bean> block = new ArrayList<>(List.of(version));
        block.addAll(BundleUtil.getBeanGraphIncludingTypes(version.getRule(), RULE_CONTENTS));
        Queries.createQuery(RuleVersionParentEdge.TYPE.get())
          .compare(RuleVersionParentEdge.OWNER_PROP.get(), Relop.Equals, key).select().forEach(block::add);
        // a bean that versions share (a merge keeps a parent's rule) has one ref and is written once
        block.removeIf(b -> refs.putIfAbsent(b.getID(), String.valueOf(refs.size())) != null);
        // Example: a first block holding a version, its rule and one edge gets refs 0, 1 and 2. A
        // second version sharing that rule numbers its own beans from 3, and the shared rule is
        // left out of its block.
        blocks.add(block);
      }
      final List<Bean> tags = new ArrayList<>();
      // Only non-importing tags (the false flag) are queried. Of those, only tags on a version
      // written above get a ref and a record, numbered after every bean.
      for (DeployedRuleTag tag : versionController.createDeployedRuleTagQuery(Collections.singleton(ruleId), false).select()) {
        if (refs.containsKey(tag.getRuleVersion().getID())) {
          refs.put(tag.getID(), String.valueOf(refs.size()));
          tags.add(tag);
        }
      }
      for (List<Bean> block : blocks) {
        // Import compares this public id with local versions to decide whether the block needs
        // creating.
        file.append("version\t").append(block.get(0).getPublicID()).append('\n');
        block.forEach(b -> writeBean(file, b, refs));
      }
      file.append("tags\n");
      tags.forEach(b -> writeBean(file, b, refs));
      // Called once per rule after its lines are built, before the file is stored.
      controller.ruleExported();
    }
    // The file is stored on a writable copy of the task in a new bundle. The new target name
    // replaces the provisional one set in init.
    Transaction.runWithNewBundle(b -> {
      final RuleExportTask writable = b.add(task);
      writable.setData(new Blob(file.toString().getBytes(StandardCharsets.UTF_8)));
      writable.setTargetName("rules-" + task.getPublicID() + "." + controller.getRulesFileExtension());
    });
  }

  /** The head and its ancestors, from the head. */
  private static List<Key> history(RuleVersionGraphBuilder<Key> graph, String headId) {
    final List<Key> keys = new ArrayList<>();
    graph.withHead(headId).build().traverse(new RuleVersionGraphTraverser<Key>() {
      @Override
      protected NodeVisitResult visit(RuleVersionNode<Key> node) {
        // Node data is the version's Key, because the graph builder is typed on Key.
        keys.add(node.getData());
        return NodeVisitResult.CONTINUE;
      }
    });
    return keys;
  }

  private static void writeBean(StringBuilder file, Bean bean, Map<Key, String> refs) {
    // Fields 1 and 2 hold the bean's ref and entity name; read, publicId and store rely on these
    // positions, with properties starting at field 3.
    file.append("bean\t").append(refs.get(bean.getID())).append('\t').append(bean.getIntrinsicType().getName());
    for (IEntityPropertyInfo property : bean.getIntrinsicType().getProperties()) {
      final Object value = bean.getFieldValue(property.getName());
      // Three kinds of value are skipped. Null values are not written, so import leaves those
      // fields at the new bean's defaults. The ID is skipped because import creates beans with
      // their own ids. Links to beans without a ref are dropped, so no link record points outside
      // the file.
      if (value == null || property.getName().equals("ID") || (property instanceof ILinkPropertyInfo && !refs.containsKey(value))) {
        continue;
      }
      // Escaping happens after encoding, so tabs and newlines in values cannot break the line or
      // field split.
      file.append('\t').append(property.getName()).append('=').append(escape(encode(value, refs)));
    }
    file.append('\n');
  }

  private static String encode(Object value, Map<Key, String> refs) {
    if (value instanceof Key) {
      // A key becomes r: followed by the target bean's ref number within this rule.
      return "r:" + refs.get(value);
    }
    if (value instanceof TypeKey) {
      // The typekey's class name and code are kept; decode splits them at the last colon.
      return "t:" + value.getClass().getName() + ":" + ((TypeKey) value).getCode();
    }
    if (value instanceof Date) {
      return "d:" + ((Date) value).getTime();
    }
    // Any other value, strings included, is written as s: followed by its text. For example,
    // Integer 42 gives i:42 and true gives b:true.
    final String type = value instanceof Boolean ? "b" : value instanceof Integer ? "i" : value instanceof Long ? "l"
      : value instanceof BigDecimal ? "n" : "s";
    return type + ":" + value;
  }

  private static Object decode(String value) {
    // Every encoded value starts with a one-letter type and a colon, so the text begins at index
    // 2. An unknown letter yields the text as a String, just as s: does.
    final String text = value.substring(2);
    return switch (value.charAt(0)) {
      case 'b' -> Boolean.valueOf(text);
      case 'i' -> Integer.valueOf(text);
      case 'l' -> Long.valueOf(text);
      case 'n' -> new BigDecimal(text);
      case 'd' -> new Date(Long.parseLong(text));
      // Example: t:X:Y has text X:Y, which is split at the last colon into the name X and the code
      // Y.
      case 't' -> TypeKey.get(text.substring(0, text.lastIndexOf(':')), text.substring(text.lastIndexOf(':') + 1));
      default -> text;
    };
  }

  private static String escape(String text) {
    // Backslashes are escaped first, so the backslashes added for tabs and newlines are not
    // doubled again.
    return text.replace("\\", "\\\\").replace("\t", "\\t").replace("\n", "\\n");
  }

  private static String unescape(String text) {
    final StringBuilder result = new StringBuilder();
    for (int i = 0; i < text.length(); i++) {
      final char c = text.charAt(i);
      // After a backslash, t and n give a tab and a newline, and any other character stands for
      // itself, so a doubled backslash yields one backslash. A lone backslash at the very end is
      // kept as it is.
      if (c == '\\' && i + 1 < text.length()) {
        final char next = text.charAt(++i);
        result.append(next == 't' ? '\t' : next == 'n' ? '\n' : next);
      }
      else {
        result.append(c);
      }
    }
    return result.toString();
  }

  /** An exported rule read back: its version, history blocks (by version id) and tag records. */
  private record ImportedRule(String ruleId, String versionId, Map<String, List<String[]>> versions, List<String[]> tags) {
  }

  /**
   * Stores the versions and tags of the task's file not known here (tags as importing tags), commits them,
   * then creates an import entry per rule in another bundle.
   */
  static void importRules(BizRulesExportImportControllerInternal controller, RuleImportTask task, BooleanSupplier terminated) {
    // Parsing completes before any bundle is opened, so a file that fails to parse stores nothing.
    final List<ImportedRule> rules = read(task.getData());
    // All rules' new beans commit together here, before local metadata is fetched, so the metadata
    // and the version lookups below can see them.
    Transaction.runWithNewBundle(bundle -> rules.forEach(rule -> store(bundle, task, rule)));
    final Map<String, LocalRuleMetadata> local = controller.fetchRuleMetadata(
      rules.stream().map(ImportedRule::ruleId).collect(Collectors.toSet())).stream()
      .collect(Collectors.toMap(LocalRuleMetadata::getRuleId, m -> m));
    final BizRulesVersionControllerInternal versionController = controller.getVersionController();
    Transaction.runWithNewBundle(bundle -> {
      for (ImportedRule rule : rules) {
        // Termination is checked per rule only after storing, so rules not yet reached keep their
        // stored versions but get no import entry.
        if (terminated.getAsBoolean()) {
          return;
        }
        final LocalRuleMetadata metadata = local.get(rule.ruleId());
        // With no metadata or no head version there is no local history to merge with: headId
        // stays null and the base set stays empty.
        final String headId = metadata != null ? metadata.getHeadVersionId() : null;
        Set<Key> baseVersionKeys = Collections.emptySet();
        if (headId != null) {
          final RuleVersionGraphBuilder<Key> graph = versionController.fetchVersionGraph(rule.ruleId(), Optional.empty());
          // Both graphs come from one builder: one headed at the local head, the other at the
          // imported version. Their best common ancestors become the base version keys.
          baseVersionKeys = graph.withHead(headId).build().findBestCommonAncestorsWith(graph.withHead(rule.versionId()).build())
            .stream().map(RuleVersionNode::getData).collect(Collectors.toSet());
        }
        // Example: the file carries tags T1 and T2, and this system already has T1 as a
        // non-importing tag. T2 is missing from the metadata, so newTags is true. Without local
        // metadata, any tag makes it true.
        final boolean newTags = rule.tags().stream().map(RulesFile::publicId)
          .anyMatch(id -> metadata == null || !metadata.getDeployedRuleTagIds().contains(id));
        controller.createRuleImportTaskEntry(bundle, task, rule.ruleId(), headId,
          findByPublicId(RuleVersion.TYPE.get(), rule.versionId()).getID(), baseVersionKeys, newTags);
      }
    });
  }

  private static List<ImportedRule> read(Blob data) {
    // split drops trailing empty strings, so a final newline adds no empty record.
    final String[] lines = new String(data.getBytes(), StandardCharsets.UTF_8).split("\n");
    // A file holding only an empty line, or any other first line, fails the header check.
    if (lines.length == 0 || !lines[0].equals(HEADER)) {
      throw new UserDisplayableException(DisplayKey.get("BizRules.Import.NotARulesFile"));
    }
    final List<ImportedRule> rules = new ArrayList<>();
    // records is the list that subsequent bean lines join: the current version's block or the
    // current rule's tags.
    List<String[]> records = null;
    for (int i = 1; i < lines.length; i++) {
      // A limit of -1 keeps trailing empty fields.
      final String[] fields = lines[i].split("\t", -1);
      switch (fields[0]) {
        case "rule" -> rules.add(new ImportedRule(fields[1], fields[2], new LinkedHashMap<>(), new ArrayList<>()));
        // Each rule must start with a rule line, and a version or tags line must come before any
        // bean lines. Otherwise rules.get(-1) or the null records list fails.
        case "version" -> records = rules.get(rules.size() - 1).versions().computeIfAbsent(fields[1], id -> new ArrayList<>());
        case "tags" -> records = rules.get(rules.size() - 1).tags();
        default -> records.add(fields);
      }
    }
    return rules;
  }

  private static String publicId(String[] record) {
    // Fields 0 to 2 are the record kind, ref and entity name, so properties start at index 3. The
    // method returns null when the record has no PublicID field.
    for (int i = 3; i < record.length; i++) {
      if (record[i].startsWith("PublicID=")) {
        return (String) decode(unescape(record[i].substring("PublicID=".length())));
      }
    }
    return null;
  }

  private static KeyableBean findByPublicId(IEntityType type, String publicId) {
    // Callers treat a null result as "not known on this system".
    return (KeyableBean) Queries.createQuery(type).compare(KeyableBean.PUBLICID_PROP.get(), Relop.Equals, publicId)
      .select().getAtMostOneRow();
  }

  /** Creates the beans of the versions and tags not known here, then sets their fields and links. */
  private static void store(Bundle bundle, RuleImportTask task, ImportedRule rule) {
    // Maps each file ref to the key of the bean it now stands for, whether newly created or
    // already present, so r: values can be resolved.
    final Map<String, Key> keys = new HashMap<>();
    // Java arrays use identity equality, so each record is its own map key. Insertion order keeps
    // the field pass in file order.
    final Map<String[], Bean> created = new LinkedHashMap<>();
    rule.versions().forEach((versionId, records) -> {
      final KeyableBean known = findByPublicId(RuleVersion.TYPE.get(), versionId);
      // A known version skips every record of its block, rule contents and edges included.
      // Otherwise each record gets a new bean of the entity named in field 2, with an ID from this
      // bundle.
      for (String[] record : known == null ? records : List.<String[]>of()) {
        created.put(record, bundle.newBeanInstance(EntityType.byName(record[2])));
        keys.put(record[1], created.get(record).getID());
      }
      if (known != null) {
        // For a known version, only its own ref, the first record of its block, is mapped to the
        // local key, so links from new records to that version resolve.
        keys.put(records.get(0)[1], known.getID());
      }
    });
    // Tags are matched by the public id in their record; unknown ones are created directly as
    // DeployedRuleTag and are not added to keys.
    for (String[] tag : rule.tags()) {
      if (findByPublicId(DeployedRuleTag.TYPE.get(), publicId(tag)) == null) {
        created.put(tag, new DeployedRuleTag(bundle));
      }
    }
    // Fields are set only after every bean exists, so r: values can point at beans created later
    // in the file.
    created.forEach((record, bean) -> {
      for (int i = 3; i < record.length; i++) {
        final int split = record[i].indexOf('=');
        // Everything after the first '=' is the value, so values containing '=' survive. An r:
        // value resolves through keys; anything else goes through decode.
        final String value = unescape(record[i].substring(split + 1));
        bean.setFieldValue(record[i].substring(0, split), value.startsWith("r:") ? keys.get(value.substring(2)) : decode(value));
      }
      // Every created tag is marked importing and tied to this task. The flag stays set until
      // cleared, as ImportCompletionTransactionCallback does at commit for the rules it was given.
      if (bean instanceof DeployedRuleTag) {
        ((DeployedRuleTag) bean).setImporting(true);
        ((DeployedRuleTag) bean).setImportRecord(task);
      }
    });
  }
}
