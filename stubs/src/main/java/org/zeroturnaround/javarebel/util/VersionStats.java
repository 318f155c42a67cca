/*
 * Stand-in for the host SDK: reports, once per framework, which version of it is in use.
 */
package org.zeroturnaround.javarebel.util;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.zeroturnaround.javarebel.LoggerFactory;

public class VersionStats {

  private static final Set<String> reported = ConcurrentHashMap.newKeySet();

  private final String framework;
  private final ConstantFrameworkVersion version;

  public VersionStats(String framework, ConstantFrameworkVersion version) {
    this.framework = framework;
    this.version = version;
  }

  public void report() {
    if (reported.add(framework)) {
      LoggerFactory.getLogger("Host").info("Framework {} version {}", framework, version.getVersion());
    }
  }
}
