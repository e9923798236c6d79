// Stand-in of the host platform (its real code is not available): a batch process that does its work in one phase.
package com.elnovio.pl.system.batchprocessing;

import entity.ProcessHistory;

import gw.processes.BatchProcess;

import typekey.BatchProcessType;

public abstract class SinglePhaseBatchProcess implements BatchProcess {
  private final BatchProcessType _type;
  private volatile boolean _terminateRequested;
  private ProcessHistory _history;
  private int _operationsCompleted;

  public SinglePhaseBatchProcess(BatchProcessType type) {
    _type = type;
  }

  protected abstract void doWork();

  @Override
  public void run(ProcessHistory history) {
    _history = history;
    doWork();
  }

  /** The history row of the current run. */
  public ProcessHistory getProcessHistory() {
    return _history;
  }

  public void setOperationsCompleted(int operationsCompleted) {
    _operationsCompleted = operationsCompleted;
  }

  @Override
  public int getOperationsCompleted() {
    return _operationsCompleted;
  }

  @Override
  public BatchProcessType getType() {
    return _type;
  }

  public boolean isTerminateRequested() {
    return _terminateRequested;
  }

  @Override
  public void requestTermination() {
    _terminateRequested = true;
  }
}
