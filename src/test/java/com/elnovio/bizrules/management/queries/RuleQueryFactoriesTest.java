/*
 * Checks which rules each rule query factory selects from one fixed set of rules, with deployment
 * switched on and off. The setup builds rules A to G in different states. names() turns any query
 * result into a sorted list of rule names, so version queries and rule queries compare alike.
 * check() sets the deployment flag before each pair of assertions, so each expectation depends
 * only on the flag passed to it. Some tests also pass filter criteria, by name or by status, to
 * narrow a factory's query.
 */
package com.elnovio.bizrules.management.queries;

import static org.junit.jupiter.api.Assertions.*;
import static typekey.RuleStatus.TC_APPROVED;
import static typekey.RuleStatus.TC_DRAFT;

import com.elnovio.bizrules.BizRulesTestSupport;
import entity.Rule;
import entity.RuleHead;
import entity.RuleImportTask;
import entity.RuleVersion;
import gw.api.database.Query;
import gw.api.database.Relop;
import gw.bizrules.management.FilterCriteria;
import gw.bizrules.management.RuleQueryFactory;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class RuleQueryFactoriesTest extends BizRulesTestSupport {

  // A draft; B deployed; C deployed with a newer draft C2; D approved, not available to run;
  // F approved, deployed only on another system (an imported tag); G approved, its tag still importing
  @BeforeEach
  void rules() {
    // Deployment is on while the setup builds the rules, including the deploy calls below; the
    // flag is set again in every check() call, so what is left here does not carry into the
    // assertions.
    enableDeployment("D");
    createRule("A");
    deploy(changeStatus(createRule("B"), TC_APPROVED));
    RuleHead c = createRule("C");
    deploy(changeStatus(c, TC_APPROVED));
    // C's deployed version keeps the name C and its new head draft is renamed C2, so results show
    // which version of the same rule head a factory picked: "C" means the deployed one, "C2" the
    // head.
    RuleVersion c2 = newDraft(c);
    inBundle(b -> {
      b.add(c2.getRule()).setName("C2");
      return null;
    });
    RuleHead d = createRule("D");
    inBundle(b -> {
      // D's head rule is made unavailable to run before approval and is never deployed, so it
      // separates the factories that drop unavailable rules from those that keep them.
      b.add(d.getHeadVersion().getRule()).setAvailableToRun(false);
      return null;
    });
    changeStatus(d, TC_APPROVED);
    // F and G differ only in the importing flag of their tag from system "OTHER", which splits the
    // "deployed at least once" and "never deployed" factories when deployment is off.
    tagged("F", false);
    tagged("G", true);
  }

  private void tagged(String name, boolean importing) {
    RuleVersion v = changeStatus(createRule(name), TC_APPROVED);
    inBundle(b -> {
      // The tag belongs to the approved version and always gets an import record, whichever
      // importing flag is passed.
      controller.createDeploymentTag(b, v, "OTHER", 1, importing).setImportRecord(new RuleImportTask(b));
      return null;
    });
  }

  private static FilterCriteria<Rule> nameIs(String name) {
    // Narrows a factory's query to one rule by comparing Rule.NAME_PROP for equality.
    return q -> q.compare(Rule.NAME_PROP.get(), Relop.Equals, name);
  }

  private static List<String> names(Query<?> q) {
    List<String> n = new ArrayList<>();
    // A query may yield RuleVersion rows (named through their rule) or Rule rows; sorting makes
    // select order irrelevant, and duplicates are kept, so a rule returned twice would appear
    // twice.
    q.select().forEach(x -> n.add(x instanceof RuleVersion v ? v.getRule().getName() : ((Rule) x).getName()));
    Collections.sort(n);
    return n;
  }

  /**
   * Static helper, so the flag is turned on through enableDeployment and off by clearing the
   * BizRulesDeploymentEnabled system property.
   */
  private static void check(RuleQueryFactory<Rule> f, boolean deployment, String... expected) {
    if (deployment) {
      enableDeployment("D");
    } else {
      System.clearProperty("BizRulesDeploymentEnabled");
    }
    // The same expected names must come from the version query and the rule query; null is passed
    // where no extra criteria are wanted.
    assertEquals(List.of(expected), names(f.createVersionQuery(null)));
    assertEquals(List.of(expected), names(f.createRuleQuery(null)));
  }

  @Test
  void all() {
    AllQueryFactory<Rule> f = new AllQueryFactory<>(Rule.TYPE);
    check(f, false, "A", "B", "C2", "D", "F", "G");
    assertEquals(List.of("A"), names(f.createVersionQuery(nameIs("A"))));
    assertEquals(List.of("C2"), names(f.createRuleQuery(nameIs("C2"))));
    // The third argument filters on RuleVersion status: C is missing because its head C2 is a
    // draft, even though its deployed version C is approved.
    assertEquals(List.of("B", "D", "F", "G"),
        names(f.createQuery(controller, null, q -> q.compare(RuleVersion.STATUS_PROP.get(), Relop.Equals, TC_APPROVED))));
  }

  @Test
  void evaluated() {
    RuleQueryFactory<Rule> f = EvaluatedQueryFactory.create(Rule.TYPE);
    RuleQueryFactory<Rule> all = EvaluatedQueryFactory.createIncludingUnavailableRules(Rule.TYPE);
    check(f, false, "A", "B", "C2", "F", "G");
    check(all, false, "A", "B", "C2", "D", "F", "G");
    assertEquals(List.of("D"), names(all.createRuleQuery(nameIs("D"))));
    // With deployment on, only deployed versions are expected: B, and C under its deployed name
    // rather than C2; A, F and G drop out.
    check(f, true, "B", "C");
    assertEquals(List.of("C"), names(f.createQuery(controller, nameIs("C"), null)));
    assertEquals(List.of("B"), names(controller.createEvaluatedVersionsQuery(nameIs("B"))));
  }

  @Test
  void matchStatus() {
    check(new MatchRuleStatusQueryFactory<>(Rule.TYPE, TC_DRAFT), false, "A", "C2");
    // With deployment on, the approved rules that are deployed (B) or tagged without importing (F)
    // drop out, leaving D and G.
    check(new MatchRuleStatusQueryFactory<>(Rule.TYPE, TC_APPROVED), true, "D", "G");
    MatchRuleStatusQueryFactory<Rule> f = new MatchRuleStatusQueryFactory<>(Rule.TYPE, false, TC_APPROVED);
    // The constructor taking false, checked with deployment off, expects all four approved rules.
    check(f, false, "B", "D", "F", "G");
    assertEquals(List.of("F"), names(f.createQuery(controller, nameIs("F"), null)));
    // Statuses join with commas in first-seen order, and the repeated Draft appears once.
    assertEquals("Draft,Approved", new MatchRuleStatusQueryFactory<>(Rule.TYPE, TC_DRAFT, TC_APPROVED, TC_DRAFT).getDisplayName());
  }

  @Test
  void deployedAtLeastOnce() {
    DeployedAtLeastOnceQueryFactory<Rule> f = new DeployedAtLeastOnceQueryFactory<>(Rule.TYPE);
    check(f, true, "B", "C2");
    // With deployment off, F's finished import tag counts as deployed, while G's tag that is still
    // importing does not.
    check(f, false, "B", "C2", "F");
    assertEquals(List.of("F"), names(f.createQuery(controller, nameIs("F"), null)));
  }

  @Test
  void neverDeployed() {
    NeverDeployedQueryFactory<Rule> f = new NeverDeployedQueryFactory<>(Rule.TYPE);
    // This is the complement of deployedAtLeastOnce within the six heads: on, {B, C2} plus {A, D,
    // F, G}; off, {B, C2, F} plus {A, D, G}.
    check(f, true, "A", "D", "F", "G");
    check(f, false, "A", "D", "G");
    assertEquals(List.of("D"), names(f.createRuleQuery(nameIs("D"))));
  }
}
