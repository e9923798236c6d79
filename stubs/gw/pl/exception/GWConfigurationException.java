// Stand-in of the host platform (its real code is not available): a wrong server configuration.
package gw.pl.exception;

public class GWConfigurationException extends RuntimeException {
  public GWConfigurationException(String message) {
    super(message);
  }
}
