/*
 * Stand-in for the host SDK: a persistence-unit builder that tells which files its scan read.
 */
package org.zeroturnaround.javarebel.hibernate;

import org.zeroturnaround.javarebel.watcher.Watcher;

public interface WatchableBuilder {

  Watcher getWatcher();
}
