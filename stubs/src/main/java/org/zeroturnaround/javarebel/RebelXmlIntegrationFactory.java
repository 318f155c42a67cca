/*
 * Stand-in for the host SDK: the rebel.xml class-path sources of each deployment URL, as they are
 * given to it.
 */
package org.zeroturnaround.javarebel;

import java.net.URL;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class RebelXmlIntegrationFactory {

  private static final RebelXmlIntegration instance = new RebelXmlIntegration();

  public static RebelXmlIntegration getInstance() {
    return instance;
  }

  public static class RebelXmlIntegration {

    private final Map<String, RebelSource[]> sources = new ConcurrentHashMap<String, RebelSource[]>();

    public void setRebelClassPathSources(URL url, RebelSource... classPathSources) {
      sources.put(url.toString(), classPathSources);
    }

    /** The sources given for the URL, or null when it has none. */
    public RebelSource[] getRebelClassPathSources(URL url) {
      return sources.get(url.toString());
    }
  }
}
