// Stand-in of the host platform (its real code is not available): facts about this server.
package gw.api.system.server;

import java.net.InetAddress;

public class ServerUtil {
  /** System property gw.server.id, else the local host name, else "server1". */
  public static String getServerId() {
    String id = System.getProperty("gw.server.id");
    if (id != null) {
      return id;
    }
    try {
      return InetAddress.getLocalHost().getHostName();
    } catch (Exception e) {
      return "server1";
    }
  }
}
