/*
 * Stand-in for the host SDK: accepts what all of its filters accept.
 */
package org.zeroturnaround.javarebel.watcher;

public class MultiPathFilter {

  public static PathFilter make(final PathFilter[] filters) {
    return new PathFilter() {
      public boolean accept(String relPath) {
        for (PathFilter filter : filters) {
          if (!filter.accept(relPath)) {
            return false;
          }
        }
        return true;
      }
    };
  }
}
