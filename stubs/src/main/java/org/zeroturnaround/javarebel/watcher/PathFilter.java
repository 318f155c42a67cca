/*
 * Stand-in for the host SDK: chooses which files a directory watcher sees.
 */
package org.zeroturnaround.javarebel.watcher;

public interface PathFilter {

  /** The path is relative to the watched directory, with '/' separators. */
  boolean accept(String relPath);
}
