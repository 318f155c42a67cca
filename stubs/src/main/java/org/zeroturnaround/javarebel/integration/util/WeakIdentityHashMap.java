/*
 * Stand-in for the host SDK: a map that compares keys by identity and holds them weakly, so an
 * entry goes away once its key is collected. The null key is allowed.
 */
package org.zeroturnaround.javarebel.integration.util;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.AbstractMap;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class WeakIdentityHashMap<K, V> extends AbstractMap<K, V> {

  private static final Object NULL_KEY = new Object();

  private final Map<IdentityWeakReference, V> map = new HashMap<IdentityWeakReference, V>();
  private final ReferenceQueue<Object> queue = new ReferenceQueue<Object>();

  private static final class IdentityWeakReference extends WeakReference<Object> {
    private final int hash;

    IdentityWeakReference(Object key, ReferenceQueue<Object> queue) {
      super(key, queue);
      hash = System.identityHashCode(key);
    }

    public int hashCode() {
      return hash;
    }

    public boolean equals(Object o) {
      if (this == o) {
        return true;
      }
      Object key = get();
      return key != null && o instanceof IdentityWeakReference && key == ((IdentityWeakReference) o).get();
    }
  }

  private IdentityWeakReference reference(Object key) {
    return new IdentityWeakReference(key == null ? NULL_KEY : key, null);
  }

  private void expunge() {
    Object ref;
    while ((ref = queue.poll()) != null) {
      map.remove(ref);
    }
  }

  public V get(Object key) {
    expunge();
    return map.get(reference(key));
  }

  public boolean containsKey(Object key) {
    expunge();
    return map.containsKey(reference(key));
  }

  public V put(K key, V value) {
    expunge();
    return map.put(new IdentityWeakReference(key == null ? NULL_KEY : key, queue), value);
  }

  public V remove(Object key) {
    expunge();
    return map.remove(reference(key));
  }

  public void clear() {
    map.clear();
    expunge();
  }

  public int size() {
    expunge();
    return map.size();
  }

  /** A snapshot of the entries whose keys are still alive. */
  @SuppressWarnings("unchecked")
  public Set<Map.Entry<K, V>> entrySet() {
    expunge();
    Set<Map.Entry<K, V>> entries = new LinkedHashSet<Map.Entry<K, V>>();
    for (Map.Entry<IdentityWeakReference, V> entry : map.entrySet()) {
      Object key = entry.getKey().get();
      if (key != null) {
        entries.add(new SimpleEntry<K, V>(key == NULL_KEY ? null : (K) key, entry.getValue()));
      }
    }
    return entries;
  }
}
