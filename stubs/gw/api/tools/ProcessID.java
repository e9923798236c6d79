// Stand-in of the host platform (its real code is not available): the id of a batch process run (its ProcessHistory row).
package gw.api.tools;

import gw.pl.persistence.core.Key;

public final class ProcessID {
  private final Key _processHistoryId;

  public ProcessID(Key processHistoryId) {
    _processHistoryId = processHistoryId;
  }

  public Key getProcessHistoryId() {
    return _processHistoryId;
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof ProcessID && ((ProcessID) o)._processHistoryId.equals(_processHistoryId);
  }

  @Override
  public int hashCode() {
    return _processHistoryId.hashCode();
  }

  @Override
  public String toString() {
    return "ProcessID(" + _processHistoryId.getValue() + ")";
  }
}
