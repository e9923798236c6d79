// Stand-in of the host platform (its real code is not available): the generated internal view of RuleHead.
package com.elnovio._generated.entity;

import entity.RuleVersion;

public interface RuleHeadInternal {
  void setHeadVersion(RuleVersion value);

  void setDeployedVersion(RuleVersion value);
}
