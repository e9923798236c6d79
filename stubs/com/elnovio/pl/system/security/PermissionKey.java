// Stand-in of the host platform (its real code is not available): the code of a system permission.
package com.elnovio.pl.system.security;

public class PermissionKey {
  private final String _code;

  public PermissionKey(String code) {
    _code = code;
  }

  public String getCode() {
    return _code;
  }

  public String getExceptionMessage() {
    return "Permission denied: " + _code;
  }
}
