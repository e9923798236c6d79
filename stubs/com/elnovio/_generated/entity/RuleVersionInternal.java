// Stand-in of the host platform (its real code is not available): the generated internal view of RuleVersion.
package com.elnovio._generated.entity;

import entity.Rule;

import java.util.Date;

public interface RuleVersionInternal {
  void setRule(Rule value);

  void setCreateTime(Date value);

  void setCreateUserName(String value);

  void setCreateSystemId(String value);

  boolean isLocked();

  void setLocked(Boolean value);
}
