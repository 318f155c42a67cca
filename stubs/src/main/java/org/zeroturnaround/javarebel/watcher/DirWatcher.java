/*
 * Stand-in for the host SDK: scans a directory tree and tells which accepted files were added or
 * changed since the last look, by their last-modified times and sizes.
 */
package org.zeroturnaround.javarebel.watcher;

import java.io.File;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class DirWatcher implements Watcher {

  private final File root;
  private final PathFilter filter;
  private Map<String, String> seen;

  private DirWatcher(File root, PathFilter filter) {
    this.root = root;
    this.filter = filter;
    this.seen = scan();
  }

  public static DirWatcher make(File root, PathFilter filter) {
    return new DirWatcher(root, filter);
  }

  public File getRoot() {
    return root;
  }

  public synchronized Set<String> getPaths() {
    return new LinkedHashSet<String>(scan().keySet());
  }

  public synchronized Set<String> getAddedOrChangedPaths() {
    Map<String, String> now = scan();
    Set<String> changed = new LinkedHashSet<String>();
    for (Map.Entry<String, String> entry : now.entrySet()) {
      if (!entry.getValue().equals(seen.get(entry.getKey()))) {
        changed.add(entry.getKey());
      }
    }
    seen = now;
    return changed;
  }

  /** Relative path to a stamp of last-modified time and length, for every accepted file. */
  private Map<String, String> scan() {
    Map<String, String> result = new HashMap<String, String>();
    scan(root, "", result);
    return result;
  }

  private void scan(File dir, String prefix, Map<String, String> result) {
    File[] files = dir.listFiles();
    if (files == null) {
      return;
    }
    for (File file : files) {
      String path = prefix + file.getName();
      if (file.isDirectory()) {
        scan(file, path + "/", result);
      }
      else if (filter.accept(path)) {
        result.put(path, file.lastModified() + ":" + file.length());
      }
    }
  }

  public String toString() {
    return "DirWatcher(" + root + ")";
  }
}
