/*
 * Template for export and import tasks. Subclasses supply the task instance, its initial fields,
 * display name and rule type. This class creates and commits the task in a new bundle, runs
 * prepare and then the RulesFile export or import, and always records the completion time in a
 * separate bundle. Both start methods return the task reloaded from the shared read-only bundle,
 * reflecting what was committed.
 */
package com.elnovio.bizrules.management.exim;

import com.elnovio.bizrules.system.dependency.BizRulesDependencies;
import com.elnovio.commons.util.MutableReference;
import com.elnovio.pl.system.batchprocessing.SinglePhaseBatchProcess;
import com.elnovio.pl.system.bundle.ReadOnlyBundle;
import com.elnovio.pl.system.dependency.PLDependencies;
import com.elnovio.pl.system.security.PermCheck;

import entity.RuleExportImportTask;
import entity.RuleExportTask;
import entity.RuleImportTask;

import gw.api.tools.ProcessID;
import gw.pl.persistence.core.Bundle;
import gw.transaction.Transaction;

import java.util.function.BooleanSupplier;

import typekey.BatchProcessType;

/**
 * Creates an export or import task in its own bundle, then runs its operation now or in a batch process.
 */
public abstract class RuleExportImportTaskStarter<T extends RuleExportImportTask> {

  protected abstract void init(T task);

  protected abstract String getDisplayName(T task);

  protected abstract typekey.Rule getRuleSubtypeTypekey();

  protected abstract T newTaskInstance(Bundle bundle);

  /** Runs after the task is committed, before its operation. */
  protected void prepare(T task) {
  }

  public T startSynchronousOperation() {
    final T task = createTask();
    // A synchronous run cannot be cancelled, so the termination check always answers false.
    runOperation(task, () -> false);
    return reload(task);
  }

  /** The batch process runs with the permission the caller already had checked. */
  public T startBatchProcess() {
    final T task = createTask();
    // The permitted mark is read here, where the caller's check happened, and set again inside
    // doWork. The finally block clears it, so it does not stay set after the work.
    final boolean permitted = PermCheck.isPermitted();
    final ProcessID processId = PLDependencies.getBatchProcessManager().start(
      new SinglePhaseBatchProcess(BatchProcessType.TC_BIZRULESEXPORTIMPORT) {
        @Override
        protected void doWork() {
          if (permitted) {
            PermCheck.set();
          }
          try {
            runOperation(task, this::isTerminateRequested);
          }
          finally {
            PermCheck.clear();
          }
        }
      });
    // The process id is stored only after start returns, in its own bundle; by then the work may
    // already be running.
    Transaction.runWithNewBundle(bundle -> bundle.add(task).setProcessID(processId));
    return reload(task);
  }

  private T createTask() {
    // MutableReference carries the new task out of the lambda, which cannot assign a local
    // variable.
    final MutableReference<T> task = new MutableReference<>();
    Transaction.runWithNewBundle(bundle -> {
      final T newTask = newTaskInstance(bundle);
      init(newTask);
      // The rule type and display name are set after init, so getDisplayName may read fields that
      // init set.
      newTask.setRuleType(getRuleSubtypeTypekey());
      newTask.setDisplayName(getDisplayName(newTask));
      task.set(newTask);
    });
    // Reloaded after the bundle commits, so the returned task carries its committed id.
    return reload(task.get());
  }

  /** Runs the task's operation; the task is marked completed however it ends. */
  private void runOperation(T task, BooleanSupplier terminationRequested) {
    final BizRulesExportImportControllerInternal controller = BizRulesDependencies.getBizRulesVersionController().getExportImportController();
    try {
      if (terminationRequested.getAsBoolean()) {
        return; // cancelled while queued: no entries, no stored versions or tags
      }
      // prepare runs inside the try, so a failure while inserting entries still marks the task
      // completed.
      prepare(task);
      // Any task that is not a RuleExportTask is cast to RuleImportTask.
      if (task instanceof RuleExportTask) {
        RulesFile.exportRules(controller, (RuleExportTask) task, terminationRequested);
      }
      else {
        RulesFile.importRules(controller, (RuleImportTask) task, terminationRequested);
      }
    }
    finally {
      // The completion time comes from the platform clock. It is written through bundle.add in a
      // new bundle because the task in hand was loaded from the shared read-only bundle.
      Transaction.runWithNewBundle(bundle -> bundle.add(task).setBatchProcessCompleted(PLDependencies.getSystemClock().getDateTime()));
    }
  }

  @SuppressWarnings("unchecked")
  private T reload(T task) {
    // The unchecked cast holds because the bean is loaded by the task's own id.
    return (T) ReadOnlyBundle.getSharedInstance().loadBean(task.getID());
  }
}
