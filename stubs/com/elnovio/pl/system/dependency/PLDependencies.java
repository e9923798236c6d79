// Stand-in of the host platform (its real code is not available): the access points to the platform's services.
package com.elnovio.pl.system.dependency;

import com.elnovio.pl.system.batchprocessing.BatchProcessManager;
import com.elnovio.pl.system.integration.plugins.PluginDef;
import com.elnovio.pl.system.workqueue.DistributedWorkerManager;
import com.elnovio.pl.web.controller.WebController;

import entity.User;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class PLDependencies {
  private static final ServerMode SERVER_MODE = new ServerMode();
  private static final SystemClock SYSTEM_CLOCK = new SystemClock();
  private static final CommonDependencies COMMON = new CommonDependencies();
  private static final PluginConfig PLUGIN_CONFIG = new PluginConfig();
  private static final DistributedWorkerManager WORKER_MANAGER = new DistributedWorkerManager();
  private static final BatchProcessManager BATCH_PROCESS_MANAGER = new BatchProcessManager();
  private static final WebController WEB_CONTROLLER = new WebController();

  public static ServerMode getServerMode() {
    return SERVER_MODE;
  }

  public static SystemClock getSystemClock() {
    return SYSTEM_CLOCK;
  }

  public static CommonDependencies getCommonDependencies() {
    return COMMON;
  }

  public static PluginConfig getPluginConfig() {
    return PLUGIN_CONFIG;
  }

  public static DistributedWorkerManager getDistributedWorkerManager() {
    return WORKER_MANAGER;
  }

  public static BatchProcessManager getBatchProcessManager() {
    return BATCH_PROCESS_MANAGER;
  }

  public static WebController getWebController() {
    return WEB_CONTROLLER;
  }

  /** A host configuration value: the Java system property of that name, or null. */
  public static String getConfigParameterValue(String name) {
    return System.getProperty(name);
  }

  public static class ServerMode {
    /** System property gw.server.mode: "prod" is production. */
    public boolean isProduction() {
      return "prod".equals(System.getProperty("gw.server.mode"));
    }
  }

  public static class SystemClock {
    public Date getDateTime() {
      return new Date();
    }
  }

  /** The current user; one for the whole server, so batch processes run as it too. */
  public static class CommonDependencies {
    private volatile User _currentUser;

    public User getCurrentUser() {
      return _currentUser;
    }

    public void setCurrentUser(User user) {
      _currentUser = user;
    }
  }

  public static class PluginConfig {
    private final Map<Class<?>, List<PluginDef>> _plugins = new ConcurrentHashMap<>();

    public void register(Class<?> pluginInterface, Object plugin, boolean enabled) {
      _plugins.computeIfAbsent(pluginInterface, c -> new CopyOnWriteArrayList<>()).add(new PluginDef(plugin, enabled));
    }

    /** The registered plugins of that interface, in registration order. */
    public List<PluginDef> getPlugins(Class<?> pluginInterface) {
      return List.copyOf(_plugins.getOrDefault(pluginInterface, List.of()));
    }
  }
}
