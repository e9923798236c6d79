// Stand-in of the host platform (its real code is not available): a user and its permissions. A plain class, not a stored bean.
package entity;

import com.elnovio.pl.system.security.PermissionKey;

import java.util.Set;

public class User {
  private final Credential _credential;
  private final Set<String> _permissionCodes;

  public User(String userName, String... permissionCodes) {
    _credential = new Credential(userName);
    _permissionCodes = Set.of(permissionCodes);
  }

  public Credential getCredential() {
    return _credential;
  }

  public boolean hasPermission(PermissionKey key) {
    return _permissionCodes.contains(key.getCode());
  }

  public static class Credential {
    private final String _userName;

    Credential(String userName) {
      _userName = userName;
    }

    public String getUserName() {
      return _userName;
    }
  }
}
