/*
 * Keeps one DirWatcher per watched root and collects the class-file paths they report, both per
 * root and in one flat set. startWatching registers a root, optionally filtered by a RebelSource.
 * update polls every watcher and merges its paths into both collections. Callers read the changed
 * files and then call clear, and shutdown drops everything, watchers included.
 */
package org.zeroturnaround.javarebel.jboss.reloader;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.zeroturnaround.javarebel.RebelSource;
import org.zeroturnaround.javarebel.watcher.ClassFilePathFilter;
import org.zeroturnaround.javarebel.watcher.DirWatcher;
import org.zeroturnaround.javarebel.watcher.MultiPathFilter;
import org.zeroturnaround.javarebel.watcher.MultiWatcher;
import org.zeroturnaround.javarebel.watcher.PathFilter;
import org.zeroturnaround.javarebel.watcher.RebelSourcePathFilter;

/**
 * Class that creates all needed watchers for the application and provides
 * uniform service to find all and clear all changed class files.
 * 
 */
public class RebelSourcesWatcher {

  /**
   * Holds the string form of each URL; addWatching returns false when that string is already
   * present.
   */
  private final Set<String> sourceURLs =
      Collections.synchronizedSet(new HashSet<String>());

  /**
   * Changed files rel. to the watched directory.
   */
  private final Map<File, Set<String>> changedClassFilesMap =
      Collections.synchronizedMap(new HashMap<File, Set<String>>());

  /** flattened changed files map */
  private final Set<String> changedClassFiles =
      Collections.synchronizedSet(new HashSet<String>());

  private final List<DirWatcher> watchers =
      Collections.synchronizedList(new ArrayList<DirWatcher>());

  public RebelSourcesWatcher() {
    super();
  }

  public boolean addWatching(URL sourceURL) {
    return sourceURLs.add(sourceURL.toString());
  }

  public void startWatching(RebelSource rebelSource) {
    PathFilter filter = MultiPathFilter.make(new PathFilter[] {
        ClassFilePathFilter.INSTANCE,
        new RebelSourcePathFilter(rebelSource)});
    // Each root needs an entry before its watcher is added, since update() dereferences it without a
    // null check.
    changedClassFilesMap.put(rebelSource.getDir(), new HashSet<String>());
    watchers.add(DirWatcher.make(rebelSource.getDir(),
        filter));
  }

  public MultiWatcher findWatcher(File dir) {
    List<DirWatcher> result = new ArrayList<DirWatcher>();
    // Iterates a snapshot so a watcher added concurrently does not disturb the loop.
    for (DirWatcher watcher : watchers.toArray(new DirWatcher[] {})) {
      if (dir.equals(watcher.getRoot())) {
        result.add(watcher);
      }
    }
    // Several watchers can share a root if it was started more than once, and all of them are
    // combined.
    return MultiWatcher.make(result);
  }

  public void startWatching(File root) {
    // Starting a root a second time replaces its entry with an empty set, which drops paths
    // collected for it but not yet cleared.
    changedClassFilesMap.put(root, new HashSet<String>());
    watchers.add(DirWatcher.make(root,
        ClassFilePathFilter.INSTANCE));
  }

  public void shutdown() {
    sourceURLs.clear();
    changedClassFilesMap.clear();
    changedClassFiles.clear();
    watchers.clear();
  }

  public void update() {
    for (DirWatcher watcher : watchers.toArray(new DirWatcher[] {})) {
      Set<String> p = watcher.getAddedOrChangedPaths();
      if (p.size() > 0) {
        // Locking the map keeps this addAll from overlapping clear, which empties the per-root
        // sets under the same lock.
        synchronized (changedClassFilesMap) {
          changedClassFilesMap.get(watcher.getRoot()).addAll(p);
        }
        // Paths are relative to their root, so the same relative path under two roots becomes one
        // entry in the flat set.
        changedClassFiles.addAll(p);
      }
    }
  }

  public Map<File, Set<String>> getChangedClassFilesMap() {
    // Returns the live map, not a copy; iterating it needs its own lock.
    return changedClassFilesMap;
  }
  
  public Set<String> getChangedClassFiles() {
    return changedClassFiles;
  }
  
  /**
   * The per-root sets are emptied rather than removed, so every root keeps the entry that update
   * needs.
   */
  public void clear() {
    synchronized (changedClassFilesMap) {
      for (Set<String> s : changedClassFilesMap.values()) {
        s.clear();
      }
    }
    changedClassFiles.clear();
  }

}
