// Stand-in of the host platform (its real code is not available): binary data stored in a column.
package gw.lang;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

public class Blob {
  private final byte[] _bytes;

  public Blob(byte[] bytes) {
    _bytes = bytes;
  }

  public InputStream toInputStream() {
    return new ByteArrayInputStream(_bytes);
  }

  public int length() {
    return _bytes.length;
  }

  public byte[] getBytes() {
    return _bytes;
  }
}
