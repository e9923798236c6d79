// Stand-in of the host platform (its real code is not available): the shared read-only bundle: each load reads the committed row afresh.
package com.elnovio.pl.system.bundle;

import gw.pl.persistence.core.Bundle;

public class ReadOnlyBundle extends EntityBundleImpl {
  private static final ReadOnlyBundle SHARED = new ReadOnlyBundle();

  private ReadOnlyBundle() {
    super(true);
  }

  public static Bundle getSharedInstance() {
    return SHARED;
  }
}
