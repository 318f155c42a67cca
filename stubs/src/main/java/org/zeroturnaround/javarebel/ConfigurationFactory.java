/*
 * Stand-in for the host SDK: the host's settings, read from system properties.
 */
package org.zeroturnaround.javarebel;

public class ConfigurationFactory {

  private static final Configuration instance = new Configuration();

  public static Configuration getInstance() {
    return instance;
  }

  public static class Configuration {

    public String getProperty(String key) {
      return System.getProperty(key);
    }

    public boolean getBoolean(String key) {
      return getBoolean(key, false);
    }

    public boolean getBoolean(String key, boolean defaultValue) {
      String value = getProperty(key);
      return value == null ? defaultValue : Boolean.parseBoolean(value.trim());
    }

    /** A plugin is enabled by the setting rebel.&lt;id&gt;, off unless set. */
    public boolean isPluginEnabled(String pluginId) {
      return getBoolean("rebel." + pluginId);
    }

    /** Milliseconds between checks for changed files (rebel.check_interval, default 1000). */
    public int getCheckInterval() {
      return Integer.getInteger("rebel.check_interval", 1000);
    }
  }
}
