/*
 * Runs the BizRulesValidator batch process through the batch process manager and checks which rule
 * versions it revalidates, what it records on its ProcessHistory row, and its one-shot forced
 * failure. The static block registers the work queue. run() starts the process, waits for it to
 * end and reloads the history row from the shared read-only bundle. invalidDraft leaves stored
 * validation info that disagrees with the rule, so only a real revalidation turns it back to
 * invalid. After each test the failure flag is reset, so one test cannot make the next run fail.
 */
package com.elnovio.bizrules.validator;

import static org.junit.jupiter.api.Assertions.*;
import static typekey.BatchProcessType.TC_BIZRULESVALIDATOR;
import static typekey.RuleStatus.TC_APPROVED;

import com.elnovio.bizrules.BizRulesTestSupport;
import com.elnovio.pl.system.batchprocessing.BatchProcessManager;
import com.elnovio.pl.system.bundle.ReadOnlyBundle;
import com.elnovio.pl.system.dependency.PLDependencies;
import entity.BizRulesValidatorWorkItem;
import entity.ProcessHistory;
import entity.RuleHead;
import entity.RuleValidationInfo;
import entity.RuleVersion;
import gw.api.database.Queries;
import gw.api.database.Relop;
import gw.api.tools.ProcessID;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class BizRulesValidatorWorkQueueTest extends BizRulesTestSupport {
  static final BatchProcessManager MANAGER = PLDependencies.getBatchProcessManager();

  static {
    // Registers only when no queue of this type is there yet, so an existing registration is never
    // replaced.
    if (MANAGER.getWorkQueue(TC_BIZRULESVALIDATOR) == null) {
      MANAGER.register(new BizRulesValidatorWorkQueue());
    }
  }

  @AfterEach
  void noFailure() {
    // The flag is static and would outlive the test; the run itself is expected to clear it, and
    // this reset covers a test that fails before that.
    BizRulesValidatorWorkQueue.FAIL_NEXT_RUN_FOR_TESTING = false;
  }

  private static ProcessHistory run() {
    ProcessID id = MANAGER.startBatchProcess(TC_BIZRULESVALIDATOR);
    MANAGER.waitForCompletion(id);
    // Reloads through the shared read-only bundle after waiting, so the committed completion
    // fields are read, not a copy from before the run.
    return (ProcessHistory) ReadOnlyBundle.getSharedInstance().loadBean(id.getProcessHistoryId());
  }

  private static Boolean valid(RuleVersion v) {
    // Returns a Boolean that can be null; the test expects null for a version the run does not
    // touch.
    return ((RuleVersion) ReadOnlyBundle.getSharedInstance().loadBean(v.getID())).getRule().isValid();
  }

  // a blank name, then the stored validation info set back to valid: it is stale
  private RuleVersion invalidDraft(RuleHead head) {
    // Reloads the head so its head version is the newest draft created just before this call.
    RuleVersion draft = reload(head).getHeadVersion();
    inBundle(b -> {
      // A blank name makes the rule invalid, and the commit stores that, as the next assertion
      // shows.
      b.add(draft.getRule()).setName(" ");
      return null;
    });
    assertEquals(Boolean.FALSE, valid(draft));
    inBundle(b -> {
      // Sets every RuleValidationInfo row of the rule back to valid without touching the rule, so
      // the stored result is stale until something revalidates it.
      Queries.createQuery(RuleValidationInfo.TYPE.get()).compare(RuleValidationInfo.RULE_PROP.get(), Relop.Equals, draft.getRule())
        .select().forEach(i -> b.add(i).setValid(true));
      return null;
    });
    assertEquals(Boolean.TRUE, valid(draft));
    return draft;
  }

  @Test
  void revalidatesEveryRule() {
    enableDeployment("D");
    RuleVersion dep = changeStatus(createRule("Dep"), TC_APPROVED);
    deploy(dep);
    RuleHead old = createRule("Old");
    RuleVersion oldDeployed = changeStatus(old, TC_APPROVED);
    deploy(oldDeployed);
    newDraft(old);
    RuleHead bad = createRule("Bad");
    // Bad's approved version is never deployed and a newer invalid draft becomes its head, so that
    // version is neither head nor deployed.
    RuleVersion badApproved = changeStatus(bad, TC_APPROVED);
    newDraft(bad);
    RuleVersion badDraft = invalidDraft(bad);

    ProcessHistory h = run();
    assertNull(h.getFailureReason());
    assertEquals(ValidateAllOnUpgrade.DESCRIPTION, h.getDescription());
    // Dep once (head and deployed), Old twice (head and deployed), Bad once (head)
    assertEquals(4, h.getOpsCompleted());
    // Every work item is consumed by the end of a successful run.
    assertTrue(Queries.createQuery(BizRulesValidatorWorkItem.TYPE.get()).select().isEmpty());
    assertEquals(Boolean.TRUE, valid(dep));
    assertEquals(Boolean.TRUE, valid(oldDeployed));
    assertEquals(Boolean.FALSE, valid(badDraft));
    // Null is expected because this version is outside the four counted operations.
    assertNull(valid(badApproved));
  }

  @Test
  void failNextRunForTesting() {
    RuleVersion draft = invalidDraft(createRule("Bad"));
    // Forces the next run to fail.
    BizRulesValidatorWorkQueue.FAIL_NEXT_RUN_FOR_TESTING = true;
    ProcessHistory failed = run();
    assertTrue(failed.getFailureReason().contains("Fail for testing"));
    assertEquals(ValidateAllOnUpgrade.DESCRIPTION, failed.getDescription());
    // The failed run left the stale stored validity in place.
    assertEquals(Boolean.TRUE, valid(draft));
    // The run clears the flag itself, so only one run fails.
    assertFalse(BizRulesValidatorWorkQueue.FAIL_NEXT_RUN_FOR_TESTING);

    ProcessHistory next = run();
    assertNull(next.getFailureReason());
    // One operation: the single rule here, whose head version is also its only version.
    assertEquals(1, next.getOpsCompleted());
    assertEquals(Boolean.FALSE, valid(draft));
  }
}
