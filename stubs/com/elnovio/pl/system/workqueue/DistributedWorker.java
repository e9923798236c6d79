// Stand-in of the host platform (its real code is not available): a worker of a work queue.
package com.elnovio.pl.system.workqueue;

public interface DistributedWorker<W> {
  void processWorkItem(W item) throws Exception;
}
