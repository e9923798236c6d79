// Stand-in of the host platform (its real code is not available): a batch process that the batch process manager runs.
package gw.processes;

import entity.ProcessHistory;

import typekey.BatchProcessType;

public interface BatchProcess {
  BatchProcessType getType();

  /** Does the work of one run, recorded in the given history row; called by the batch process manager. */
  void run(ProcessHistory history);

  int getOperationsCompleted();

  void requestTermination();
}
