/*
 * Stand-in for the host SDK: keeps the class event listeners and fires class events to them. A
 * class is reloadable when it was loaded from a class directory, as classes of rebel.xml sources
 * are, rather than from a jar.
 */
package org.zeroturnaround.javarebel;

import java.net.URL;
import java.security.CodeSource;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.zeroturnaround.javarebel.host.Delegating;

public class ReloaderFactory {

  private static final Reloader instance = new Reloader();

  public static Reloader getInstance() {
    return instance;
  }

  public static class Reloader {

    private static final class Entry {
      final ClassEventListener listener;
      final Class<?> klass;
      final boolean hierarchy;

      Entry(ClassEventListener listener, Class<?> klass, boolean hierarchy) {
        this.listener = listener;
        this.klass = klass;
        this.hierarchy = hierarchy;
      }

      boolean matches(Class<?> reloaded) {
        return klass == null || klass == reloaded || (hierarchy && reloaded.isAssignableFrom(klass));
      }
    }

    private final List<Entry> entries = new CopyOnWriteArrayList<Entry>();

    /** Called on every class event. */
    public void addClassReloadListener(ClassEventListener listener) {
      entries.add(new Entry(listener, null, false));
    }

    /** Called on events of the given class only. */
    public void addClassReloadListener(Class<?> klass, ClassEventListener listener) {
      entries.add(new Entry(listener, klass, false));
    }

    /** Called on events of the given class and of its superclasses and interfaces. */
    public void addHierarchyReloadListener(Class<?> klass, ClassEventListener listener) {
      entries.add(new Entry(listener, klass, true));
    }

    /** Removes the listener, however it was wrapped when added. */
    public void removeClassReloadListener(ClassEventListener listener) {
      Object target = Delegating.unwrap(listener);
      for (Entry entry : entries) {
        if (Delegating.unwrap(entry.listener) == target) {
          entries.remove(entry);
        }
      }
    }

    /** Drops the listeners registered for classes of the given loader. */
    void removeListenersOf(ClassLoader loader) {
      for (Entry entry : entries) {
        if (entry.klass != null && entry.klass.getClassLoader() == loader) {
          entries.remove(entry);
        }
      }
    }

    public boolean isReloadableClass(Class<?> klass) {
      CodeSource source = klass.getProtectionDomain().getCodeSource();
      URL location = source != null ? source.getLocation() : null;
      return location != null && location.getPath().endsWith("/");
    }

    public boolean isReloadingClass(Class<?> klass) {
      return isReloadableClass(klass);
    }

    /**
     * Fires a class event to the matching listeners, the highest priority first. A listener that
     * fails is logged and the others are still called.
     */
    public void fireClassEvent(int eventType, Class<?> klass, ClassEventListener.ChangeType... changeTypes) {
      List<Entry> matching = new ArrayList<Entry>();
      for (Entry entry : entries) {
        if (entry.matches(klass)) {
          matching.add(entry);
        }
      }
      matching.sort(Comparator.comparingInt((Entry e) -> e.listener.priority()).reversed());
      Collection<ClassEventListener.ChangeType> changes = Arrays.asList(changeTypes);
      for (Entry entry : matching) {
        try {
          entry.listener.onClassEvent(eventType, klass, changes);
        }
        catch (Exception e) {
          LoggerFactory.getLogger("Host").error("Class event listener {} failed on {}", entry.listener, klass, e);
        }
      }
    }
  }
}
