/*
 * Exercises the rule version controller on persisted rule heads and versions: startup
 * configuration checks, the head-by-id cache, creating, cloning and drafting rules, status changes
 * with validation and permission checks, draft deletion, deployment tagging, reset to the deployed
 * version, and history labels. The helpers run each controller call in its own bundle through
 * inBundle and re-attach beans with b.add first, so every step commits before the next one
 * reloads. Tests share system properties and PermCheck state, which clearProps resets after each
 * test.
 */
package com.elnovio.bizrules;

import static org.junit.jupiter.api.Assertions.*;
import static typekey.RuleStatus.TC_APPROVED;
import static typekey.RuleStatus.TC_DRAFT;

import com.elnovio.pl.system.bundle.ReadOnlyBundle;
import com.elnovio.pl.system.exception.InsufficientPermissionException;
import com.elnovio.pl.system.security.PermCheck;
import com.elnovio.pl.web.controller.UserDisplayableException;
import entity.*;
import gw.api.database.Queries;
import gw.pl.exception.GWConfigurationException;
import gw.pl.persistence.core.Bean;
import gw.pl.persistence.core.Bundle;
import java.util.List;
import java.util.function.Consumer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import typekey.RuleConditionType;
import typekey.RuleStatus;

class VersionControllerTest extends BizRulesTestSupport {

  @AfterEach
  void clearProps() {
    System.clearProperty("gw.server.mode");
    System.clearProperty("BulkLoadRuleHeadByIdCacheEnabled");
    PermCheck.clear();
  }

  /**
   * Names the head version's draft rule and marks it available to run before the caller's build
   * step runs, so callers can add conditions or commands in the same bundle before it commits.
   */
  private RuleHead rule(String name, Consumer<Rule> build) {
    return inBundle(b -> {
      RuleHead h = controller.createNewRule(b);
      Rule r = h.getHeadVersion().getRule();
      r.setName(name);
      r.setAvailableToRun(true);
      build.accept(r);
      return h;
    });
  }

  /**
   * With operands false the line has neither left nor right operand, which approvalValidatesRule
   * uses to get a rule that fails validation while it is available to run.
   */
  private static RuleConditionLine line(Rule r, boolean operands) {
    RuleConditionLine l = new RuleConditionLine(r.getBundle());
    l.setRuleCondition(r.getRuleCondition());
    if (operands) {
      l.setLeftOperand(new ExpressionFragment(r.getBundle()));
      l.setRightOperand(new ExpressionFragment(r.getBundle()));
    }
    return l;
  }

  /**
   * Builds parent links that normal drafting cannot produce, such as merges and new roots: the
   * first parent, or null when there are none, is passed as the source version, and the new
   * version becomes head.
   */
  private RuleVersion raw(Bundle b, RuleHead h, List<RuleVersion> parents, RuleStatus s) {
    RuleVersion v = controller.createNewVersionRaw(b, h.getGlobalRuleID(), parents,
        parents.isEmpty() ? null : parents.get(0), s, h.getHeadVersion().getRule(), true);
    controller.changeHeadVersionRaw(h, v);
    return v;
  }

  /**
   * Returns the version the head points to after the draft is deleted, or null when the rule
   * itself is removed.
   */
  private RuleVersion del(RuleHead h) {
    return inBundle(b -> controller.deleteDraft(b.add(h)));
  }

  private RuleVersion reset(RuleHead h) {
    return inBundle(b -> controller.resetHeadToLatestDeployedVersion(b.add(h)));
  }

  /**
   * Returns the refusal text so tests can match on a fragment of it.
   */
  private static String refusal(Executable e) {
    return assertThrows(UserDisplayableException.class, e).getMessage();
  }

  /**
   * Applies the change to the bean re-attached in a fresh bundle, so later reloads see the
   * committed edit.
   */
  private static <B extends Bean> void edit(B bean, Consumer<B> change) {
    inBundle(b -> {
      change.accept(b.add(bean));
      return null;
    });
  }

  @Test
  void startChecksDeploymentConfiguration() throws Exception {
    // Enabling deployment without a deployment id fails the start; once the id is set, start
    // passes and the system id becomes that id.
    System.setProperty("BizRulesDeploymentEnabled", "true");
    assertThrows(GWConfigurationException.class, controller::start);
    System.setProperty("BizRulesDeploymentId", "D");
    controller.start();
    assertEquals("D", controller.getSystemId());
    // With gw.runningTests false, start fails again until a server mode is set.
    System.setProperty("gw.runningTests", "false");
    assertThrows(GWConfigurationException.class, controller::start);
    System.setProperty("gw.server.mode", "prod");
    controller.start();
    System.clearProperty("BizRulesDeploymentEnabled");
    controller.start();
    assertFalse(controller.isDeploymentEnabled());
  }

  @Test
  void stopBulkLoadsHeadCache() throws Exception {
    RuleHead head = createRule("A");
    // a second head claiming the same rule id (as a half-done import leaves it): the lookup query
    // finds two rows, the bulk load keeps the last one
    RuleHead twin = inBundle(b -> controller.createNewEmptyHead(b, head.getGlobalRuleID()));
    Bundle ro = ReadOnlyBundle.getSharedInstance();
    // Without the cache flag the lookup finds both heads for the id and throws.
    assertThrows(RuntimeException.class, () -> controller.loadHeadByRuleId(ro, head.getGlobalRuleID(), true));
    System.setProperty("BulkLoadRuleHeadByIdCacheEnabled", "true");
    // stop with the flag set fills the cache, after which the lookup returns the twin instead of
    // throwing.
    controller.stop();
    assertEquals(twin, controller.loadHeadByRuleId(ro, head.getGlobalRuleID(), true));
    // An unknown id yields null when the last argument is false and IllegalStateException when it
    // is true.
    assertNull(controller.loadHeadByRuleId(ro, "unknown", false));
    assertThrows(IllegalStateException.class, () -> controller.loadHeadByRuleId(ro, "unknown", true));
  }

  @Test
  void createAndCloneRule() {
    RuleHead head = rule("A", r -> {
      r.getRuleCondition().setType(RuleConditionType.TC_ALWAYSTRUE);
      line(r, true);
      new RuleCommandDefinition(r.getBundle()).setRule(r);
    });
    RuleVersion v1 = head.getHeadVersion();
    Rule src = v1.getRule();
    assertEquals(TC_DRAFT, v1.getStatus());
    // The first version's global version id equals the rule id.
    assertEquals(v1.getGlobalVersionID(), head.getGlobalRuleID());
    assertEquals("tester", v1.getCreateUserName());
    assertEquals("tester", src.getUpdateUserName());
    assertEquals(Boolean.TRUE, src.isValid());

    // The clone gets a new rule id, no parents, and fresh public ids for its rule, condition and
    // command definitions.
    RuleHead clone = inBundle(b -> controller.cloneRule(b, src));
    Rule copy = clone.getHeadVersion().getRule();
    assertNotEquals(head.getGlobalRuleID(), clone.getGlobalRuleID());
    assertTrue(clone.getHeadVersion().getParents().isEmpty());
    assertEquals("A", copy.getName());
    assertNotEquals(src.getPublicID(), copy.getPublicID());
    assertNotEquals(src.getRuleCondition().getPublicID(), copy.getRuleCondition().getPublicID());
    assertNotEquals(src.getOrderedRuleCommandDefinitions().get(0).getPublicID(),
        copy.getOrderedRuleCommandDefinitions().get(0).getPublicID());
    assertEquals(RuleConditionType.TC_ALWAYSTRUE, copy.getRuleCondition().getType());
    // The always-true condition leaves the copy with no condition lines, while the source keeps
    // its one line.
    assertTrue(copy.getRuleCondition().getOrderedRuleConditionLines().isEmpty());
    assertEquals(1, src.getRuleCondition().getOrderedRuleConditionLines().size());
  }

  @Test
  void newDraftAndStatusChanges() {
    RuleHead head = rule("A", r -> line(r, true));
    RuleVersion v1 = head.getHeadVersion();
    // A new draft on a head that is still a draft throws.
    assertThrows(IllegalStateException.class, () -> newDraft(head));
    // Asking for the current status returns the same version, and approving an unlocked draft
    // updates v1 in place.
    assertEquals(v1, changeStatus(head, TC_DRAFT));
    assertEquals(v1, changeStatus(head, TC_APPROVED));
    assertEquals(TC_APPROVED, reload(head).getHeadVersion().getStatus());
    assertEquals(v1, changeStatus(head, TC_APPROVED));

    // Drafting from an approved head appends v2 with parent v1 and a copied rule whose condition
    // lines get new public ids.
    RuleVersion v2 = newDraft(head);
    assertEquals(v2, reload(head).getHeadVersion());
    assertEquals(List.of(v1), v2.getParents());
    Rule copy = v2.getRule();
    assertNotEquals(v1.getRule(), copy);
    assertEquals("A", copy.getName());
    RuleConditionLine l = copy.getRuleCondition().getOrderedRuleConditionLines().get(0);
    assertNotEquals(v1.getRule().getRuleCondition().getOrderedRuleConditionLines().get(0).getPublicID(), l.getPublicID());

    changeStatus(head, TC_APPROVED);
    // Going from approved back to draft appends v3 with parent v2 instead of editing v2.
    RuleVersion v3 = changeStatus(head, TC_DRAFT);
    assertEquals(TC_DRAFT, v3.getStatus());
    assertEquals(List.of(v2), v3.getParents());

    // a draft locked by an import stays as it is: approval appends a new version
    edit(v3, v -> v.setLocked(true));
    RuleVersion v4 = changeStatus(head, TC_APPROVED);
    assertEquals(TC_APPROVED, v4.getStatus());
    assertEquals(List.of(v3), v4.getParents());
    assertEquals(TC_DRAFT, reload(head).getHeadVersion().getParents().get(0).getStatus());
  }

  @Test
  void approvalValidatesRule() {
    RuleHead blank = createRule(" ");
    // A blank name fails validation, so approval is refused.
    assertTrue(refusal(() -> changeStatus(blank, TC_APPROVED)).contains("validation errors"));
    RuleHead noOperands = rule("B", r -> line(r, false));
    refusal(() -> changeStatus(noOperands, TC_APPROVED));
    assertEquals(TC_DRAFT, reload(noOperands).getHeadVersion().getStatus());
    // Once the rule is no longer available to run, the same operand-less condition is approved.
    edit(noOperands.getHeadVersion().getRule(), r -> r.setAvailableToRun(false));
    assertEquals(TC_APPROVED, changeStatus(noOperands, TC_APPROVED).getStatus());
  }

  @Test
  void permissionsAreChecked() {
    RuleHead head = createRule("A");
    // Without ruleedit, creating and deleting are refused; without ruleapprove, approval is
    // refused.
    setUser("ruleview", "ruleapprove", "ruledeploy");
    assertThrows(InsufficientPermissionException.class, () -> createRule("B"));
    assertThrows(InsufficientPermissionException.class, () -> del(head));
    setUser("ruleedit", "ruledeploy");
    assertThrows(InsufficientPermissionException.class, () -> changeStatus(head, TC_APPROVED));
    PermCheck.set();
    // After PermCheck.set() the same approval passes.
    assertEquals(TC_APPROVED, changeStatus(head, TC_APPROVED).getStatus());
  }

  @Test
  void deleteDraft() {
    RuleHead head = createRule("A");
    RuleVersion v1 = changeStatus(head, TC_APPROVED);
    // A head with no draft on top cannot be deleted.
    assertThrows(IllegalArgumentException.class, () -> del(head));
    newDraft(head);
    // Deleting the draft returns its parent v1, which becomes head again.
    assertEquals(v1, del(head));
    assertEquals(v1, reload(head).getHeadVersion());

    RuleHead fresh = createRule("B");
    // A rule whose only version is the draft is removed entirely: delete returns null and the
    // reload finds nothing.
    assertNull(del(fresh));
    assertNull(reload(fresh));

    // Builds v1, then approved p2 on v1, then a draft with parents v1 and p2, which is a merge
    // that delete refuses.
    inBundle(b -> {
      RuleHead h = b.add(head);
      RuleVersion p1 = b.add(v1);
      RuleVersion p2 = raw(b, h, List.of(p1), TC_APPROVED);
      return raw(b, h, List.of(p1, p2), TC_DRAFT);
    });
    assertTrue(refusal(() -> del(head)).contains("merges"));
    // Raw creation with no parents but a source version is rejected, and the merge head stays
    // intact.
    assertThrows(IllegalArgumentException.class, () -> inBundle(b ->
        controller.createNewVersionRaw(b, head.getGlobalRuleID(), List.of(), b.add(v1), TC_DRAFT, v1.getRule(), true)));
    assertEquals(2, reload(head).getHeadVersion().getParents().size());
  }

  @Test
  void deployTagsNumberedVersions() {
    enableDeployment("D");
    RuleHead head = createRule("A");
    RuleVersion v1 = changeStatus(head, TC_APPROVED);
    assertFalse(controller.isVersionDeployed(v1));
    deploy(v1);
    RuleVersion d1 = reload(head).getDeployedVersion();
    assertEquals(v1, d1);
    assertTrue(controller.isVersionDeployed(d1));
    // The first deployment is tagged number 1 with the deployment id and the deploying user.
    DeployedRuleTag t1 = d1.getDeploymentTags()[0];
    assertEquals(1, t1.getVersionNumber());
    assertEquals("D", t1.getDeploymentId());
    assertEquals("tester", t1.getDeployedByUserName());

    newDraft(head);
    RuleVersion v2 = changeStatus(head, TC_APPROVED);
    deploy(v2);
    RuleVersion d2 = reload(head).getDeployedVersion();
    assertEquals(v2, d2);
    // The next deployment of the same rule gets number 2.
    assertEquals(2, d2.getDeploymentTags()[0].getVersionNumber());

    // edited after it was created, as the host's rule editor does: the stored validation result follows
    RuleHead tax = inBundle(b -> controller.createNewRule(b));
    edit(tax.getHeadVersion().getRule(), r -> {
      r.setName("Tax");
      r.setAvailableToRun(true);
    });
    deploy(changeStatus(tax, TC_APPROVED));
    // Numbering is per rule, so the second rule starts again at 1.
    assertEquals(1, reload(tax).getDeployedVersion().getDeploymentTags()[0].getVersionNumber());
    assertEquals(reload(tax).getHeadVersion(), reload(tax).getDeployedVersion());
    // Drafting, approving and deploying within one bundle is refused as not finished.
    assertTrue(refusal(() -> inBundle(b -> {
      RuleHead h = b.add(tax);
      controller.createNewDraft(h, h.getHeadVersion());
      controller.deploy(b, controller.changeHeadVersionStatus(h, TC_APPROVED));
      return null;
    })).contains("not finished"));
  }

  @Test
  void deployRefusals() {
    RuleHead head = createRule("A");
    RuleVersion v1 = changeStatus(head, TC_APPROVED);
    // Deploying is refused while deployment is not enabled.
    assertThrows(IllegalStateException.class, () -> deploy(v1));
    enableDeployment("D");
    Rule rule = v1.getRule();
    // Marking every stored validation result invalid gives "validation errors", and removing the
    // results gives "not finished".
    Queries.createQuery(RuleValidationInfo.TYPE.get()).select().forEach(i -> edit(i, x -> x.setValid(false)));
    assertTrue(refusal(() -> deploy(reload(head).getHeadVersion())).contains("validation errors"));
    Queries.createQuery(RuleValidationInfo.TYPE.get()).select().forEach(i -> edit(i, Bean::remove));
    assertTrue(refusal(() -> deploy(reload(head).getHeadVersion())).contains("not finished"));
    // A rule that is not available to run deploys without any stored validation result.
    edit(rule, r -> r.setAvailableToRun(false));
    deploy(reload(head).getHeadVersion());
    assertEquals(v1, reload(head).getDeployedVersion());
    assertTrue(refusal(() -> deploy(v1)).contains("already deployed"));

    newDraft(head);
    RuleVersion v2 = changeStatus(head, TC_APPROVED);
    RuleVersion v3 = newDraft(head);
    // A draft cannot be deployed, and approved v2 is refused because draft v3 is newer.
    assertThrows(IllegalArgumentException.class, () -> deploy(v3));
    assertTrue(refusal(() -> deploy(v2)).contains("newer version"));

    RuleHead gone = createRule("B");
    del(gone);
    assertTrue(refusal(() -> deploy(gone.getHeadVersion())).contains("deleted"));
  }

  @Test
  void resetHeadToLatestDeployed() {
    enableDeployment("D");
    RuleHead never = createRule("N");
    // With no deployed version, reset removes the rule and returns null.
    assertNull(reset(never));
    assertNull(reload(never));

    RuleHead head = createRule("A");
    RuleVersion v1 = changeStatus(head, TC_APPROVED);
    deploy(v1);
    newDraft(head);
    RuleVersion v2 = changeStatus(head, TC_APPROVED);
    deploy(v2);
    // Reset throws while the head is already the deployed version; with a draft on top it goes
    // back to v2.
    assertThrows(IllegalStateException.class, () -> reset(head));
    newDraft(head);
    assertEquals(v2, reset(head));
    assertEquals(v2, reload(head).getHeadVersion());

    // a second deployed branch from v1, then a merge of both branches
    RuleVersion vb = inBundle(b -> raw(b, b.add(head), List.of(b.add(v1)), TC_APPROVED));
    deploy(vb);
    inBundle(b -> raw(b, b.add(head), List.of(b.add(v2), b.add(vb)), TC_DRAFT));
    // The merge draft descends from two deployed versions, v2 and vb, and reset refuses it.
    refusal(() -> reset(head));

    // the deployed versions are unreachable from a new root version
    inBundle(b -> raw(b, b.add(head), List.of(), TC_DRAFT));
    assertThrows(IllegalStateException.class, () -> reset(head));
  }

  @Test
  void historyAndLabels() {
    enableDeployment("D");
    RuleHead head = createRule("A");
    RuleVersion v1 = changeStatus(head, TC_APPROVED);
    deploy(v1);
    newDraft(head);
    RuleVersion v2 = changeStatus(head, TC_APPROVED);
    inBundle(b -> {
      // Tags v2 with deployment X, number 7, and attaches an import record.
      DeployedRuleTag t = controller.createDeploymentTag(b, v2, "X", 7, true);
      t.setImportRecord(new RuleImportTask(b));
      return t;
    });
    RuleVersion v3 = newDraft(head);
    // A parentless approved version tagged D-5.
    RuleVersion orphan = inBundle(b -> {
      RuleVersion v = controller.createNewVersionRaw(b, head.getGlobalRuleID(), List.of(), null, TC_APPROVED, v1.getRule(), true);
      controller.createDeploymentTag(b, v, "D", 5, false);
      return v;
    });

    // The existing history is orphan, v1, v3; v2, the version tagged X, is not listed.
    assertEquals(List.of(orphan, v1, v3), controller.getExistingHistory(reload(head)));
    // This head has no importing history to return, and a head with no versions has no existing
    // history.
    assertThrows(IllegalArgumentException.class, () -> controller.getImportingHistory(reload(head)));
    RuleHead empty = inBundle(b -> controller.createNewEmptyHead(b, "E"));
    assertThrows(IllegalArgumentException.class, () -> controller.getExistingHistory(empty));

    assertEquals("3", controller.getVersionNumberLabel(v3));
    assertEquals("1", controller.getVersionNumberLabel(orphan));
    // The label adds "(deployed as id-number)" for a D tag and ", evaluated" to the version that
    // is marked as evaluated.
    assertEquals("1 (deployed as D-1), evaluated", controller.getLabelForExistingVersion(v1, true));
    assertEquals("2", controller.getLabelForExistingVersion(v2, true));
    assertEquals("2 (deployed as X-7)", controller.getLabelForImportingVersion(v2));
    assertEquals("3", controller.getLabelForExistingVersion(v3, true));
    // Once deployment is disabled, v1 still counts as deployed and v2 does not, and ", evaluated"
    // moves from v1 to v3.
    System.clearProperty("BizRulesDeploymentEnabled");
    assertTrue(controller.isVersionDeployed(v1));
    assertFalse(controller.isVersionDeployed(v2));
    assertEquals("1 (deployed as D-1)", controller.getLabelForExistingVersion(v1, true));
    assertEquals("3, evaluated", controller.getLabelForExistingVersion(v3, true));
    assertEquals("D-12", controller.formatDeployedVersion("D", 12));
  }
}
