// Stand-in of the host platform (its real code is not available): the generated internal view of Rule.
package com.elnovio._generated.entity;

import gw.entity.IEntityPropertyInfo;

import java.util.Date;

public interface RuleInternal {
  boolean isFieldChanged(IEntityPropertyInfo property);

  void setUpdateTime(Date value);

  void setUpdateUserName(String value);

  void setUpdateSystemId(String value);

  boolean checkIfValid();

  void saveValidationInfoNow();

  void saveValidationInfoLater();
}
