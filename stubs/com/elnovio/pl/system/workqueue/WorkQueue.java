// Stand-in of the host platform (its real code is not available): a work queue: its batch process queues work items, its workers process them.
package com.elnovio.pl.system.workqueue;

import gw.entity.IEntityType;
import gw.processes.BatchProcess;

import typekey.BatchProcessType;

/** T is the type the items are about, W the work item type. */
public abstract class WorkQueue<T, W> {
  private final BatchProcessType _queueType;
  private final IEntityType _itemType;

  protected WorkQueue(BatchProcessType queueType, IEntityType itemType) {
    _queueType = queueType;
    _itemType = itemType;
  }

  public BatchProcessType getQueueType() {
    return _queueType;
  }

  public IEntityType getItemType() {
    return _itemType;
  }

  public abstract BatchProcess createBatchProcess(Object... args);

  public abstract DistributedWorker<W> createWorker();
}
