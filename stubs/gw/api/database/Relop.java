// Stand-in of the host platform (its real code is not available): comparison operators.
package gw.api.database;

public enum Relop {
  Equals, NotEquals, GreaterThan
}
