// Stand-in of the host platform (its real code is not available): IN / NOT IN.
package gw.api.database;

public enum InOperation {
  CompareIn, CompareNotIn
}
