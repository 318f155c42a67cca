/*
 * Stand-in for the host SDK: the contract of a plugin that the host loads.
 */
package org.zeroturnaround.javarebel;

public interface Plugin {

  /** Registers the plugin's integrations; called only when checkDependencies accepted. */
  void preinit();

  boolean checkDependencies(ClassLoader cl, ClassResourceSource crs);

  String getId();

  String getName();

  String getDescription();

  String getAuthor();

  String getWebsite();
}
