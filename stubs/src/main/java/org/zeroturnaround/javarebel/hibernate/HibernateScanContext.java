/*
 * Stand-in for the host SDK: collects, per thread, what a Hibernate scan read, so that the built
 * persistence unit can be rebuilt when those files change.
 */
package org.zeroturnaround.javarebel.hibernate;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.zeroturnaround.javarebel.RebelSource;
import org.zeroturnaround.javarebel.support.ResourceUtils;
import org.zeroturnaround.javarebel.watcher.ClassFilePathFilter;
import org.zeroturnaround.javarebel.watcher.DirWatcher;
import org.zeroturnaround.javarebel.watcher.MultiWatcher;
import org.zeroturnaround.javarebel.watcher.RebelSourcePathFilter;
import org.zeroturnaround.javarebel.watcher.Watcher;

public class HibernateScanContext {

  private static final ThreadLocal<List<DirWatcher>> scanned = ThreadLocal.withInitial(ArrayList::new);

  /** Watches the class files of a scanned archive when it is a directory. */
  public static void addScanned(URL url) {
    File dir = ResourceUtils.getFile(url);
    if (dir.isDirectory()) {
      scanned.get().add(DirWatcher.make(dir, ClassFilePathFilter.INSTANCE));
    }
  }

  /** Watches a scanned rebel.xml source. */
  public static DirWatcher addScanned(RebelSource source) {
    DirWatcher watcher = DirWatcher.make(source.getDir(), new RebelSourcePathFilter(source));
    scanned.get().add(watcher);
    return watcher;
  }

  /** Ends the scan of this thread: a watcher over all it read. */
  public static Watcher complete() {
    List<DirWatcher> watchers = scanned.get();
    scanned.remove();
    return MultiWatcher.make(watchers);
  }
}
