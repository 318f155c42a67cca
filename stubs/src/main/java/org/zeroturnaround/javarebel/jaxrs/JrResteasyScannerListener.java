/*
 * Stand-in for the host SDK: a RESTEasy dispatcher that takes classes found after it started.
 */
package org.zeroturnaround.javarebel.jaxrs;

public interface JrResteasyScannerListener {

  void addScannedProviderClass(String className);

  void addScannedResourceClass(String className);

  void addScannedJndiResourceClass(String className, String jndiName);
}
