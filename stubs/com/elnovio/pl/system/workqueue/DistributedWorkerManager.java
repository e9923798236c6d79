// Stand-in of the host platform (its real code is not available): runs the workers of the work queues.
package com.elnovio.pl.system.workqueue;

import com.elnovio.pl.system.dependency.PLDependencies;

import gw.api.database.Queries;
import gw.api.database.Query;
import gw.pl.persistence.core.Bean;
import gw.transaction.Transaction;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import typekey.BatchProcessType;

public class DistributedWorkerManager {
  private static final Logger LOG = LoggerFactory.getLogger(DistributedWorkerManager.class);

  /**
   * Has a worker of the queue registered for the type process each committed work item, in id order, on the
   * calling thread. A processed item is deleted in its own committed bundle; an item that fails stays.
   */
  public void notifyExecutor(BatchProcessType type) {
    WorkQueue<?, ?> queue = PLDependencies.getBatchProcessManager().getWorkQueue(type);
    if (queue == null) {
      throw new IllegalArgumentException("No work queue is registered for the batch process type " + type);
    }
    processItems(queue);
  }

  @SuppressWarnings("unchecked")
  private <W> void processItems(WorkQueue<?, W> queue) {
    DistributedWorker<W> worker = queue.createWorker();
    Query<Bean> query = Queries.createQuery(queue.getItemType());
    List<Bean> items = new ArrayList<>();
    query.select().forEach(items::add);
    items.sort(Comparator.comparingLong(item -> item.getID().getValue()));
    for (Bean item : items) {
      try {
        worker.processWorkItem((W) item);
        Transaction.runWithNewBundle(bundle -> bundle.delete(bundle.add(item)));
      } catch (Exception e) {
        LOG.error("Work item {} of the work queue {} failed", item, queue.getQueueType(), e);
      }
    }
  }
}
