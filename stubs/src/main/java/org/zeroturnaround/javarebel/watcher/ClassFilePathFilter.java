/*
 * Stand-in for the host SDK: accepts class files only.
 */
package org.zeroturnaround.javarebel.watcher;

public class ClassFilePathFilter implements PathFilter {

  public static final PathFilter INSTANCE = new ClassFilePathFilter();

  public boolean accept(String relPath) {
    return relPath.endsWith(".class");
  }
}
