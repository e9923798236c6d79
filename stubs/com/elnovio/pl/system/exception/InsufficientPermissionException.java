// Stand-in of the host platform (its real code is not available): the current user lacks a permission.
package com.elnovio.pl.system.exception;

import com.elnovio.pl.system.security.PermissionKey;

public class InsufficientPermissionException extends RuntimeException {
  public InsufficientPermissionException(String message) {
    super(message);
  }

  public InsufficientPermissionException(String message, PermissionKey permissionKey) {
    super(message);
  }
}
