/*
 * Tests BizRulesLookupMethods against a Lookupable plugin registered in the static block. The
 * plugin lists two RATE tables and one TAX table, and computes a rate as a base value for the
 * region plus the age. The lookup tests cover argument checks and the call into the plugin. The
 * metadata tests cover table and parameter names and parameter ordering for RuleLookupRequestDef
 * rows. rulesUsingLookup builds rules that reference a table from a condition line, a command
 * parameter or a list variable, and checks which rules the two search methods find before and
 * after a deployment.
 */
package gw.bizrules.util;

import static gw.bizrules.util.BizRulesLookupMethods.*;
import static org.junit.jupiter.api.Assertions.*;

import com.elnovio.bizrules.BizRulesTestSupport;
import com.elnovio.pl.system.dependency.PLDependencies;
import entity.*;
import gw.lang.reflect.TypeSystem;
import gw.plugin.lookup.*;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.stream.Collectors;
import org.junit.jupiter.api.Test;
import typekey.RuleStatus;

class BizRulesLookupMethodsTest extends BizRulesTestSupport {
  static final String INT = "java.lang.Integer";
  /**
   * IDS and TYPES are parallel: the i-th column id goes with the i-th type name.
   */
  static final String[] IDS = {"age", "region"}, TYPES = {INT, "java.lang.String"};
  /**
   * Holds the inputs of the latest plugin call, so a test can check the column names the plugin
   * received.
   */
  static List<LookupColumn> lastInputs;

  // rate = base of the region + age
  static final Lookupable PLUGIN = new Lookupable() {
    public List<LookupMetadata> listRegisteredLookups() {
      // Two entries share table ID RATE: getTableName is expected to give "Rates" and
      // listRegisteredLookups "Rates v2".
      return List.of(rate("Rates"), new LookupMetadata("TAX", "Tax", List.of(col("amount")), col("tax")), rate("Rates v2"));
    }

    public LookupColumn execute(String tableID, List<LookupColumn> inputs, LookupMetaColumn out) {
      lastInputs = inputs;
      // Inputs are keyed by column id; Collectors.toMap throws on a null value, so this plugin
      // cannot take null inputs.
      Map<String, Object> in = inputs.stream().collect(Collectors.toMap(LookupColumn::getId, LookupColumn::getValue));
      Integer base = Map.of("N", 100, "S", 200).get(in.get("region"));
      // An unknown region gives no base and a null result; region "N" with age 30 gives 100 + 30 =
      // 130.
      return base == null ? null : new LookupColumn(out.getId(), out.getName(), out.getType(), base + (Integer) in.get("age"));
    }
  };

  static {
    PLDependencies.getPluginConfig().register(Lookupable.class, PLUGIN, true);
  }

  static LookupMetaColumn col(String id) {
    // The display name is the id with its first letter in capitals ("age" gives "Age"), and every
    // column is declared Integer, region included.
    return new LookupMetaColumn(id, id.substring(0, 1).toUpperCase() + id.substring(1), TypeSystem.getByFullName(INT));
  }

  static LookupMetadata rate(String name) {
    return new LookupMetadata("RATE", name, List.of(col("age"), col("region")), col("rate"));
  }

  static Object lookup(String[] ids, String[] types, Object... values) {
    // Always asks table RATE for the output column "rate" of type Integer.
    return doLookup("RATE", ids, types, "rate", INT, values);
  }

  @Test
  void lookupThroughPlugin() {
    assertEquals(130, lookup(IDS, TYPES, 30, "N"));
    // The plugin receives the metadata display names, not the ids passed in.
    assertEquals(List.of("Age", "Region"), lastInputs.stream().map(LookupColumn::getName).toList());
    assertNull(lookup(IDS, TYPES, 30, "X"));
    // An unknown table with all-null arguments gives null rather than an exception.
    assertNull(doLookup("NONE", null, null, null, null, new Object[0]));
    // Null ids, fewer types than ids, and fewer values than ids are each rejected.
    assertThrows(IllegalArgumentException.class, () -> lookup(null, TYPES, 30, "N"));
    assertThrows(IllegalArgumentException.class, () -> lookup(IDS, new String[] {INT}, 30, "N"));
    assertThrows(IllegalArgumentException.class, () -> lookup(IDS, TYPES, 30));
    // The string "30" does not fit the declared Integer type, and the message names the column by
    // its display name.
    String msg = assertThrows(IllegalArgumentException.class, () -> lookup(IDS, TYPES, "30", "N")).getMessage();
    assertTrue(msg.contains("Age"), msg);
    // A declared type of Number accepts the Integer value 30.
    assertEquals(130, lookup(IDS, new String[] {"java.lang.Number", "java.lang.String"}, 30, "N"));
  }

  @Test
  void metadata() {
    assertEquals("Rates", getTableName("RATE"));
    // An unknown or empty table ID gives an empty string, not null.
    assertEquals("", getTableName("NONE"));
    assertEquals("", getTableName(""));
    assertEquals("Region", getLookupParameterName("RATE", "region"));
    assertEquals("", getLookupParameterName("RATE", "zone"));
    // Collectors.toMap throws on a duplicate key, so this also requires one entry per table ID.
    Map<String, String> tables = listRegisteredLookups().stream()
        .collect(Collectors.toMap(LookupMetadata::getTableID, LookupMetadata::getTableName));
    assertEquals(Map.of("RATE", "Rates v2", "TAX", "Tax"), tables);

    // def() creates the parameters as region then age, but the result follows the metadata column
    // order: age then region.
    assertEquals(List.of("age", "region"), getOrderedParams(def("RATE")).stream().map(RuleLookupParameterDef::getColumnID).toList());
    // TAX's only column is amount, so the default region and age parameters match nothing and the
    // list is empty.
    assertTrue(getOrderedParams(def("TAX")).isEmpty());
    // One unknown column (zone) empties the whole list rather than dropping just that parameter.
    assertTrue(getOrderedParams(def("RATE", "region", "zone")).isEmpty());
    assertTrue(getOrderedParams(null).isEmpty());
  }

  private static RuleLookupRequestDef def(String table, String... ids) {
    return inBundle(b -> {
      RuleLookupRequestDef d = new RuleLookupRequestDef(b);
      d.setTableID(table);
      // The default order region, age is the reverse of the metadata order, so ordering can be
      // seen in the result.
      for (String id : ids.length > 0 ? ids : new String[] {"region", "age"}) {
        RuleLookupParameterDef p = new RuleLookupParameterDef(b);
        p.setRequestDef(d);
        p.setColumnID(id);
      }
      return d;
    });
  }

  // where: 0 condition line, 1 command parameter, 2 variable (inside a list)
  private RuleHead ruleUsing(String name, String table, int where, boolean available) {
    // Builds a new rule whose only lookup fragment reads the given table, placed according to
    // where.
    return inBundle(b -> {
      RuleHead h = controller.createNewRule(b);
      Rule r = h.getHeadVersion().getRule();
      r.setName(name);
      r.setAvailableToRun(available);
      LookupExpressionFragment lf = new LookupExpressionFragment(b);
      RuleLookupRequestDef d = new RuleLookupRequestDef(b);
      d.setTableID(table);
      lf.setRuleLookupRequestDef(d);
      if (where == 0) {
        RuleConditionLine l = new RuleConditionLine(b);
        l.setRuleCondition(r.getRuleCondition());
        l.setLeftOperand(new ExpressionFragment(b));
        l.setRightOperand(lf);
      } else if (where == 1) {
        RuleCommandDefinition c = new RuleCommandDefinition(b);
        c.setRule(r);
        RuleCommandParameter p = new RuleCommandParameter(b);
        p.setCommandDefinition(c);
        p.setExpression(lf);
      } else {
        RuleVariable v = new RuleVariable(b);
        v.setRule(r);
        ListExpressionFragment list = new ListExpressionFragment(b);
        // In the list case the lookup is linked to the list only through its parent reference, and
        // the list is the variable's expression.
        lf.setParentList(list);
        v.setExpression(list);
      }
      return h;
    });
  }

  private static TreeSet<String> names(List<Rule> rules) {
    // A TreeSet drops duplicate names, so the count at the end checks the list itself.
    return rules.stream().map(Rule::getName).collect(Collectors.toCollection(TreeSet::new));
  }

  @Test
  void rulesUsingLookup() {
    ruleUsing("Cond", "RATE", 0, true);
    ruleUsing("Cmd", "RATE", 1, true);
    ruleUsing("Var", "RATE", 2, true);
    ruleUsing("Tax", "TAX", 0, true);
    ruleUsing("Off", "RATE", 0, false);
    // Off is not available to run and Tax reads another table, so neither is expected.
    assertEquals(new TreeSet<>(List.of("Cmd", "Cond", "Var")), names(activeRulesUsingLookup("RATE")));
    // Before any deployment, both methods find the same three rules.
    assertEquals(new TreeSet<>(List.of("Cmd", "Cond", "Var")), names(latestDeployedOrHeadVersionUsingLookup("RATE")));
    assertThrows(IllegalArgumentException.class, () -> activeRulesUsingLookup(" "));

    // deployed version uses the table, the newer draft no longer does
    enableDeployment("D");
    RuleHead dep = ruleUsing("Dep", "RATE", 0, true);
    deploy(changeStatus(dep, RuleStatus.TC_APPROVED));
    RuleVersion draft = newDraft(dep);
    inBundle(b -> {
      // Replaces the right operand of the draft's first condition line with a plain fragment, so
      // the head draft no longer reads RATE.
      RuleConditionLine l = b.add(draft.getRule().getRuleCondition().getOrderedRuleConditionLines().get(0));
      l.setRightOperand(new ExpressionFragment(b));
      return null;
    });
    // With deployment on, the never-deployed rules drop out and Dep is found through its deployed
    // version, although its head does not use the table.
    assertEquals(new TreeSet<>(List.of("Dep")), names(activeRulesUsingLookup("RATE")));
    // Undeployed rules are found through their head version and Dep through its deployed version.
    assertEquals(new TreeSet<>(List.of("Cmd", "Cond", "Dep", "Var")), names(latestDeployedOrHeadVersionUsingLookup("RATE")));
    // Dep has two versions but must be returned once.
    assertEquals(1, latestDeployedOrHeadVersionUsingLookup("RATE").stream().filter(r -> r.getName().equals("Dep")).count());
  }
}
