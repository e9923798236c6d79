/*
 * Runs a single-phase batch that rebuilds rule validation, and the workers that do the per-rule
 * work. The batch records its process ID and deletes every RuleValidationInfo. It then
 * bulk-inserts work items for rules reached through several rule-version joins and wakes the
 * distributed workers. Each worker loads the rule named by its item and saves fresh validation
 * info for it. The batch and the workers share only the work item rows, keyed by process history
 * ID and rule ID. Executors are notified only after the inserting transaction has finished, so
 * workers find the rows.
 */
package com.elnovio.bizrules.validator;

import com.elnovio.bizrules.system.dependency.BizRulesDependencies;
import com.elnovio.bizrules.system.internal.InternalMethods;
import com.elnovio.pl.system.batchprocessing.SinglePhaseBatchProcess;
import com.elnovio.pl.system.bundle.EntityBundleImpl;
import com.elnovio.pl.system.database.query.InsertSelectBuilder;
import com.elnovio.pl.system.dependency.PLDependencies;
import com.elnovio.pl.system.dependency.ServerDependencies;
import com.elnovio.pl.system.exception.TransactionException;
import com.elnovio.pl.system.transaction.SystemServiceTransaction;
import com.elnovio.pl.system.workqueue.AbstractDistributedWorker;
import com.elnovio.pl.system.workqueue.DistributedWorker;
import com.elnovio.pl.system.workqueue.WorkQueue;

import entity.BizRulesValidatorWorkItem;
import entity.DeployedRuleTag;
import entity.ProcessHistory;
import entity.Rule;
import entity.RuleHead;
import entity.RuleImportTaskEntry;
import entity.RuleValidationInfo;

import gw.api.database.IQueryBuilder;
import gw.api.database.InOperation;
import gw.api.database.Queries;
import gw.api.database.Query;
import gw.api.database.Relop;
import gw.pl.persistence.core.Bean;
import gw.pl.persistence.core.Key;
import gw.processes.BatchProcess;
import gw.transaction.Transaction;

import java.math.BigDecimal;
import java.util.Date;
import java.util.function.Consumer;

import typekey.BatchProcessType;

public class BizRulesValidatorWorkQueue extends WorkQueue<Rule, BizRulesValidatorWorkItem> {
  // Testing support: makes the next batch run fail once.
  public static boolean FAIL_NEXT_RUN_FOR_TESTING = false;

  public BizRulesValidatorWorkQueue() {
    // Binds this queue to its batch process type and to the work item entity it stores.
    super(BatchProcessType.TC_BIZRULESVALIDATOR, BizRulesValidatorWorkItem.TYPE.get());
  }

  @Override
  public BatchProcess createBatchProcess(Object... args) {
    return new SinglePhaseBatchProcess(getQueueType()) {
      @Override
      protected final void doWork() {
        try {
          ServerDependencies.getTransactionManager().execute(new SystemServiceTransaction(() -> {
            // Runs in its own transaction before any other step, so the process ID is stored even
            // if a later step fails.
            ValidateAllOnUpgrade.updatePID(getProcessHistory().getID());
          }));

          if (FAIL_NEXT_RUN_FOR_TESTING) {
            FAIL_NEXT_RUN_FOR_TESTING = false;
            throw new IllegalStateException("Fail for testing");
          }

          // Clear existing validation info and queue work items for the rules to validate
          {
            // A one-element array lets the lambda hand the inserted row count out, because a
            // lambda may only capture effectively final locals.
            int[] rows = new int[1];
            ServerDependencies.getTransactionManager().execute(new SystemServiceTransaction(() -> {
              EntityBundleImpl bundle = ServerDependencies.getTransactionManager().getSession().getBundle();
              // Deletion and the inserts share one transaction, so they take effect together or
              // not at all.
              for (RuleValidationInfo ruleValidationInfo : Queries.createQuery(RuleValidationInfo.TYPE.get()).select()) {
                bundle.add(ruleValidationInfo).remove();
              }

              rows[0] = executeInsertSelect(getProcessHistory());
            }));

            // Progress counts queued work items, not rules already validated.
            setOperationsCompleted(rows[0]);

            if (rows[0] > 0) {
              // With zero rows there is nothing for workers to pick up, so they are not woken.
              PLDependencies.getDistributedWorkerManager().notifyExecutor(getType());
            }
          }
        } catch (TransactionException e) {
          // doWork declares no checked exceptions, so the transaction failure is rethrown
          // unchecked and fails the run.
          throw new RuntimeException(e);
        }
      }
    };
  }

  /**
   * Sums the rows from up to four insert-selects, each restricted by a different join. Each insert
   * skips rules that already have an item for this process, so a rule reached twice is queued
   * once. For example, a rule whose head version is also an in-progress imported version is
   * inserted by the first call and skipped by the third.
   */
  int executeInsertSelect(ProcessHistory processHistory) {
    int rowCount = 0;

    // Ensure all head versions have a validation info
    rowCount += createAndExecuteInsertSelect(processHistory, sourceQuery ->
        sourceQuery.join(BizRulesDependencies.getBizRulesVersionController().getHeadVersionLinkInfo()));

    // Ensure all new head versions from an in-progress import have a validation info
    rowCount += createAndExecuteInsertSelect(processHistory, sourceQuery ->
        sourceQuery.join(RuleImportTaskEntry.NEWHEADVERSION_PROP.get())
            .join(RuleHead.INPROGRESSIMPORTTASKENTRY_PROP.get()));

    // Ensure all imported versions from an in-progress import have a validation info
    rowCount += createAndExecuteInsertSelect(processHistory, sourceQuery ->
        sourceQuery.join(RuleImportTaskEntry.IMPORTEDVERSION_PROP.get())
            .join(RuleHead.INPROGRESSIMPORTTASKENTRY_PROP.get()));

    // Ensure all rule versions referenced by a deployed rule tag have a validation info.
    if (BizRulesDependencies.getBizRulesVersionController().getDeploymentId().isPresent()) {
      // This join is added only when a deployment ID is present; otherwise deployed tags add no
      // items.
      rowCount += createAndExecuteInsertSelect(processHistory, sourceQuery ->
          sourceQuery.join(DeployedRuleTag.RULEVERSION_PROP.get()));
    }
    return rowCount;
  }

  /**
   * Builds an INSERT ... SELECT from the rule version type into the work item table. The process
   * ID and timestamps are constant columns. The rule ID comes from each version's rule link, and
   * op adds the join that limits which versions are selected. Returns the inserted row count.
   */
  private int createAndExecuteInsertSelect(ProcessHistory processHistory, Consumer<IQueryBuilder> op) {
    var insertSelectBuilder = new InsertSelectBuilder(BizRulesValidatorWorkItem.TYPE.get(),
        BizRulesDependencies.getBizRulesVersionController().getRuleVersionType());
    insertSelectBuilder.mapColumn(BizRulesValidatorWorkItem.PROCESSHISTORYID_PROP.get(), processHistory.getID().getValue());

    // One clock reading feeds all three time columns, so they match. AVAILABLESINCE stores the
    // same instant as epoch milliseconds in a BigDecimal.
    Date dbNow = PLDependencies.getSystemClock().getDateTime();
    insertSelectBuilder.mapColumn(BizRulesValidatorWorkItem.CREATIONTIME_PROP.get(), dbNow);
    insertSelectBuilder.mapColumn(BizRulesValidatorWorkItem.AVAILABLESINCE_PROP.get(), BigDecimal.valueOf(dbNow.getTime()));
    insertSelectBuilder.mapColumn(BizRulesValidatorWorkItem.LASTUPDATETIME_PROP.get(), dbNow);

    IQueryBuilder sourceQuery = insertSelectBuilder.getSourceQuery();
    insertSelectBuilder.mapColumn(BizRulesValidatorWorkItem.RULEID_PROP.get(), sourceQuery.getColumnRef(BizRulesDependencies.getBizRulesVersionController().getRuleLinkInfo()));

    // Skip rules that already have a work item for this process
    Query<Bean> workItemQuery = Queries.createQuery(BizRulesValidatorWorkItem.TYPE.get());
    workItemQuery.compare(BizRulesValidatorWorkItem.PROCESSHISTORYID_PROP.get(), Relop.Equals, processHistory.getID().getValue());
    // NOT IN against this process's work items keeps reruns of the same process, and later calls,
    // from queuing a rule twice.
    sourceQuery.subselect(
        BizRulesDependencies.getBizRulesVersionController().getRuleLinkInfo(),
        InOperation.CompareNotIn,
        workItemQuery,
        BizRulesValidatorWorkItem.RULEID_PROP.get());

    // The caller's join is applied after the fixed filters, on the same source query.
    op.accept(sourceQuery);

    return insertSelectBuilder.execute();
  }

  @Override
  public DistributedWorker<BizRulesValidatorWorkItem> createWorker() {
    return new AbstractDistributedWorker<>() {
      @Override
      public void processWorkItem(BizRulesValidatorWorkItem item) throws Exception {
        Transaction.runWithNewBundle(bundle -> {
          // If the rule no longer exists, loadBean gives null and the item finishes without
          // validating anything.
          Rule rule = (Rule) bundle.loadBean(new Key(Rule.TYPE.get(), item.getRuleID()));
          if (rule != null) {
            InternalMethods.asRuleInternal(rule).saveValidationInfoNow();
          }
        });
      }
    };
  }
}
