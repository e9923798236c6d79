// Stand-in of the host platform (its real code is not available): an error whose message is shown to the user.
package com.elnovio.pl.web.controller;

public class UserDisplayableException extends RuntimeException {
  public UserDisplayableException(String message) {
    super(message);
  }
}
