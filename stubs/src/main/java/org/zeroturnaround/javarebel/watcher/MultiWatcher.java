/*
 * Stand-in for the host SDK: several watchers seen as one.
 */
package org.zeroturnaround.javarebel.watcher;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class MultiWatcher implements Watcher {

  private final List<? extends Watcher> watchers;

  private MultiWatcher(List<? extends Watcher> watchers) {
    this.watchers = new ArrayList<Watcher>(watchers);
  }

  public static MultiWatcher make(List<DirWatcher> watchers) {
    return new MultiWatcher(watchers);
  }

  public Set<String> getPaths() {
    Set<String> result = new LinkedHashSet<String>();
    for (Watcher watcher : watchers) {
      result.addAll(watcher.getPaths());
    }
    return result;
  }

  public Set<String> getAddedOrChangedPaths() {
    Set<String> result = new LinkedHashSet<String>();
    for (Watcher watcher : watchers) {
      result.addAll(watcher.getAddedOrChangedPaths());
    }
    return result;
  }
}
