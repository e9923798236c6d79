// Stand-in of the host platform (its real code is not available): the database's limits.
package com.elnovio.pl.system.database;

public class DatabaseDependencies {
  private static final Database DATABASE = new Database();

  public static Database getDatabase() {
    return DATABASE;
  }

  /** One object stands for the database, its DB support and its query support. */
  public static class Database {
    public Database getDBSupport() {
      return this;
    }

    public Database getQuerySupport() {
      return this;
    }

    /** System property gw.db.maxBindVariables, default 1000. */
    public int getMaxNumberOfBindVariables() {
      return Integer.getInteger("gw.db.maxBindVariables", 1000);
    }
  }
}
