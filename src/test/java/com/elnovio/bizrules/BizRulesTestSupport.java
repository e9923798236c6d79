/*
 * Base class of the module's tests. Before each test it resets the in-memory database, clears
 * deployment settings, gives the current user every rule permission and fetches the JVM-wide
 * controller. It drops the controller's caches, which would otherwise outlive the reset. Each
 * helper runs one step in a new, committed bundle and adds heads loaded elsewhere to that bundle
 * to get writable copies. reload reads a head back by id to see committed state.
 */
package com.elnovio.bizrules;

import com.elnovio.bizrules.management.BizRulesVersionControllerImpl;
import com.elnovio.bizrules.system.dependency.BizRulesDependencies;
import com.elnovio.commons.util.MutableReference;
import com.elnovio.pl.system.database.InMemoryDatabase;
import com.elnovio.pl.system.dependency.PLDependencies;

import entity.Rule;
import entity.RuleHead;
import entity.RuleVersion;
import entity.User;

import gw.api.database.Queries;
import gw.api.database.Relop;
import gw.pl.persistence.core.Bundle;
import gw.transaction.Transaction;

import java.util.function.Function;

import org.junit.jupiter.api.BeforeEach;

import typekey.RuleStatus;

/**
 * The host's part for the tests: a fresh in-memory database, a user with every rule permission, deployment
 * configured per test, and the module as the start creates it.
 */
public abstract class BizRulesTestSupport {
  protected static final String[] ALL_PERMISSIONS = {"ruleedit", "ruleapprove", "ruledeploy", "ruleimport", "ruleview"};

  protected BizRulesVersionControllerImpl controller;

  @BeforeEach
  void bootHost() {
    InMemoryDatabase.reset();
    System.setProperty("gw.runningTests", "true");
    // System properties are JVM-wide, so without this a deployment enabled by one test would leak
    // into the next.
    System.clearProperty("BizRulesDeploymentEnabled");
    System.clearProperty("BizRulesDeploymentId");
    setUser(ALL_PERMISSIONS);
    controller = BizRulesDependencies.getBizRulesVersionController();
    controller.invalidateCaches();
  }

  protected static void enableDeployment(String deploymentId) {
    System.setProperty("BizRulesDeploymentEnabled", "true");
    System.setProperty("BizRulesDeploymentId", deploymentId);
  }

  protected static void setUser(String... permissions) {
    PLDependencies.getCommonDependencies().setCurrentUser(new User("tester", permissions));
  }

  /** Runs the work in a new bundle, commits it and returns its result. */
  protected static <T> T inBundle(Function<Bundle, T> work) {
    // The lambda cannot assign a local variable, so the result travels out through a mutable
    // holder.
    MutableReference<T> result = new MutableReference<>();
    Transaction.runWithNewBundle(bundle -> result.set(work.apply(bundle)));
    return result.get();
  }

  /** A new rule with a complete definition, as a committed draft. */
  protected RuleHead createRule(String name) {
    return inBundle(bundle -> {
      RuleHead head = controller.createNewRule(bundle);
      Rule rule = head.getHeadVersion().getRule();
      rule.setName(name);
      rule.setAvailableToRun(true);
      return head;
    });
  }

  protected RuleVersion changeStatus(RuleHead head, RuleStatus status) {
    // bundle.add gives a writable copy of a head that may come from an earlier, committed bundle.
    return inBundle(bundle -> controller.changeHeadVersionStatus(bundle.add(head), status));
  }

  protected RuleVersion newDraft(RuleHead head) {
    return inBundle(bundle -> {
      RuleHead writable = bundle.add(head);
      return controller.createNewDraft(writable, writable.getHeadVersion());
    });
  }

  protected void deploy(RuleVersion version) {
    inBundle(bundle -> {
      controller.deploy(bundle, version);
      return null;
    });
  }

  protected static RuleHead reload(RuleHead head) {
    // Queries by id rather than reusing the given object, so the result reflects what later
    // bundles committed.
    return Queries.createQuery(RuleHead.TYPE).compare(RuleHead.ID_PROP.get(), Relop.Equals, head.getID()).select().getAtMostOneRow();
  }
}
