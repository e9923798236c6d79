// Stand-in of the host platform (its real code is not available): a holder of one value that can be set.
package com.elnovio.commons.util;

public class MutableReference<T> {
  private T _value;

  public T get() {
    return _value;
  }

  public void set(T value) {
    _value = value;
  }
}
