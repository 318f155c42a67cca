/*
 * Stand-in for the host SDK: watches files for changes.
 */
package org.zeroturnaround.javarebel.watcher;

import java.util.Set;

public interface Watcher {

  /** Every watched path that exists now. */
  Set<String> getPaths();

  /** The paths added or changed since the previous call (or since the watcher was made). */
  Set<String> getAddedOrChangedPaths();
}
