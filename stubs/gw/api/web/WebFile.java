// Stand-in of the host platform (its real code is not available): a file uploaded through a web page.
package gw.api.web;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

public class WebFile {
  private final String _name;
  private final byte[] _bytes;

  public WebFile(String name, byte[] bytes) {
    _name = name;
    _bytes = bytes;
  }

  public String getName() {
    return _name;
  }

  public InputStream getInputStream() {
    return new ByteArrayInputStream(_bytes);
  }
}
