// Stand-in of the host platform (its real code is not available): a registered plugin and whether it is enabled.
package com.elnovio.pl.system.integration.plugins;

public class PluginDef {
  private final Object _plugin;
  private final boolean _enabled;

  public PluginDef(Object plugin, boolean enabled) {
    _plugin = plugin;
    _enabled = enabled;
  }

  public boolean isEnabled() {
    return _enabled;
  }

  public Object getInternalPlugin() {
    return _plugin;
  }
}
