// Stand-in of the host platform (its real code is not available): the current user lacks a permission.
package com.elnovio.pl.system.exception;

import com.elnovio.pl.system.security.PermissionKey;

public class InsufficientPermissionException extends RuntimeException {
  private final PermissionKey _permissionKey;

  public InsufficientPermissionException(String message) {
    this(message, null);
  }

  public InsufficientPermissionException(String message, PermissionKey permissionKey) {
    super(message);
    _permissionKey = permissionKey;
  }

  /** The missing permission, when known. */
  public PermissionKey getPermissionKey() {
    return _permissionKey;
  }
}
