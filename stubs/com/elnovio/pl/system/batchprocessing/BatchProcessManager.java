// Stand-in of the host platform (its real code is not available): starts batch processes one after another on a background thread and records each run in a ProcessHistory row.
package com.elnovio.pl.system.batchprocessing;

import com.elnovio.pl.system.bundle.ReadOnlyBundle;
import com.elnovio.pl.system.dependency.PLDependencies;
import com.elnovio.pl.system.workqueue.WorkQueue;

import entity.ProcessHistory;

import gw.api.tools.ProcessID;
import gw.pl.persistence.core.Key;
import gw.processes.BatchProcess;
import gw.transaction.Transaction;

import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import typekey.BatchProcessType;

public class BatchProcessManager {
  private static final Logger LOG = LoggerFactory.getLogger(BatchProcessManager.class);

  private record Run(BatchProcess process, CompletableFuture<Void> done) {
  }

  private final Map<BatchProcessType, WorkQueue<?, ?>> _queues = new ConcurrentHashMap<>();
  /** The queued and running processes. */
  private final Map<ProcessID, Run> _runs = new ConcurrentHashMap<>();
  private final ExecutorService _executor = Executors.newSingleThreadExecutor(r -> {
    Thread thread = new Thread(r, "batch-process");
    thread.setDaemon(true);
    return thread;
  });

  public void register(WorkQueue<?, ?> queue) {
    _queues.put(queue.getQueueType(), queue);
  }

  /** The registered work queue of the type, or null. */
  public WorkQueue<?, ?> getWorkQueue(BatchProcessType type) {
    return _queues.get(type);
  }

  /** Has the registered work queue of the type create the process, and starts it. */
  public ProcessID startBatchProcess(BatchProcessType type, Object... args) {
    WorkQueue<?, ?> queue = _queues.get(type);
    if (queue == null) {
      throw new IllegalArgumentException("No work queue is registered for the batch process type " + type);
    }
    return start(queue.createBatchProcess(args));
  }

  /** Records the start in a committed ProcessHistory row and queues the process on the batch thread. */
  public ProcessID start(BatchProcess process) {
    Key[] id = new Key[1];
    Transaction.runWithNewBundle(bundle -> {
      ProcessHistory history = new ProcessHistory(bundle);
      history.setProcessType(process.getType());
      history.setStartDate(PLDependencies.getSystemClock().getDateTime());
      id[0] = history.getID();
    });
    ProcessID processId = new ProcessID(id[0]);
    Run run = new Run(process, new CompletableFuture<>());
    _runs.put(processId, run);
    _executor.execute(() -> {
      try {
        execute(process, id[0]);
      } finally {
        _runs.remove(processId);
        run.done().complete(null);
      }
    });
    return processId;
  }

  private void execute(BatchProcess process, Key id) {
    String failure = null;
    try {
      process.run((ProcessHistory) ReadOnlyBundle.getSharedInstance().loadBean(id));
    } catch (Throwable e) {
      LOG.error("Batch process {} ({}) failed", process.getType(), id, e);
      failure = e.toString();
    }
    String failureReason = failure;
    Transaction.runWithNewBundle(bundle -> {
      ProcessHistory history = (ProcessHistory) bundle.loadBean(id);
      history.setCompleteDate(PLDependencies.getSystemClock().getDateTime());
      history.setOpsCompleted(process.getOperationsCompleted());
      history.setFailureReason(failureReason);
    });
  }

  /** Asks a queued or running process to stop; false when the process is unknown or has ended. */
  public boolean requestTermination(ProcessID processId) {
    Run run = _runs.get(processId);
    if (run == null) {
      return false;
    }
    run.process().requestTermination();
    return true;
  }

  /** Blocks until the process has ended (returns at once when it is not queued or running). */
  public void waitForCompletion(ProcessID processId) {
    Run run = _runs.get(processId);
    if (run != null) {
      run.done().join();
    }
  }
}
