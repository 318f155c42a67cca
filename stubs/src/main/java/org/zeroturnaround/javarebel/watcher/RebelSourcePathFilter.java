/*
 * Stand-in for the host SDK: accepts the paths that a rebel.xml source accepts.
 */
package org.zeroturnaround.javarebel.watcher;

import org.zeroturnaround.javarebel.RebelSource;

public class RebelSourcePathFilter implements PathFilter {

  private final RebelSource source;

  public RebelSourcePathFilter(RebelSource source) {
    this.source = source;
  }

  public boolean accept(String relPath) {
    return source.acceptPath(relPath);
  }
}
