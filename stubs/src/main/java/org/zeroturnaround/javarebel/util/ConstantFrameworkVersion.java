/*
 * Stand-in for the host SDK: a framework version known up front.
 */
package org.zeroturnaround.javarebel.util;

public class ConstantFrameworkVersion {

  private final String version;

  public ConstantFrameworkVersion(String version) {
    this.version = version;
  }

  public String getVersion() {
    return version;
  }
}
