// Stand-in of the host platform (its real code is not available): localized texts from the module's displaykeys.properties.
package gw.api.locale;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.Properties;

public class DisplayKey {
  private static Properties _keys;

  /** The text of the key, formatted with java.text.MessageFormat. */
  public static String get(String key, Object... args) {
    String pattern = keys().getProperty(key);
    if (pattern == null) {
      throw new IllegalArgumentException("Unknown display key: " + key);
    }
    return MessageFormat.format(pattern, args);
  }

  /**
   * A single properties file, loaded once and cached, serves every locale, unlike the platform's
   * DisplayKey, which picks texts by the current locale.
   */
  private static synchronized Properties keys() {
    if (_keys == null) {
      Properties keys = new Properties();
      try (InputStream in = DisplayKey.class.getClassLoader().getResourceAsStream("displaykeys.properties")) {
        if (in == null) {
          throw new IllegalStateException("displaykeys.properties is not on the classpath");
        }
        keys.load(new InputStreamReader(in, StandardCharsets.UTF_8));
      } catch (IOException e) {
        throw new UncheckedIOException(e);
      }
      _keys = keys;
    }
    return _keys;
  }
}
