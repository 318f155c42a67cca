/*
 * Keeps a live reference to a map from servlet container initializers to classes, and on demand
 * calls each initializer's onReload once for every servlet context. Entries whose key is a
 * RebelServletContainerInitializer are merged into a private map on each read, so the class set
 * given to an initializer grows across reads and never shrinks. A rerun needs setRerunNeeded first
 * and a non-null map, and runs at most once per request.
 */
package org.zeroturnaround.javarebel.jboss.reloader.service;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.RebelServletContainerInitializer;
import org.zeroturnaround.javarebel.RebelServletContext;

public class ServletContainerInitializerManager {
    private static final Logger log = LoggerFactory.getLogger("JBoss-Service");
    private final AtomicBoolean needsRerun = new AtomicBoolean();
    /**
     * Stored by reference, so entries added to that map later are seen on the next rerun.
     */
    private volatile Map<?, Set<Class<?>>> originalMapReference;
    // Accumulates every initializer seen in the original map together with all of its classes
    private Map<RebelServletContainerInitializer, Set<Class<?>>> initializersWithAllClasses = new HashMap<RebelServletContainerInitializer, Set<Class<?>>>();

    public void setServletContainerInitializers(Map<?, Set<Class<?>>> servletContainerInitializers) {
        this.originalMapReference = servletContainerInitializers;
        if (servletContainerInitializers != null) {
           // A null map is stored, but nothing is merged.
           updateMapFromOriginalReference();
        }
    }

    public void setRerunNeeded() {
        needsRerun.set(true);
    }

    private void rerunServletContainerInitializers(RebelServletContext context) {
        for (Map.Entry<RebelServletContainerInitializer, Set<Class<?>>> entry : initializersWithAllClasses.entrySet()) {
            try {
                entry.getKey().onReload(entry.getValue(), context);
            } catch (Exception ex) {
                // The exception itself is not logged, and the loop moves on to the remaining
                // initializers.
                log.error("Unable to rerun " + entry.getKey() + " on " + context + " with classes " + entry.getValue());
            }
        }
    }

    public void rerunServletContainerInitializers(Set<RebelServletContext> servletContexts) {
        // compareAndSet clears the flag atomically, so concurrent callers share one rerun; with a
        // null map the flag stays set.
        if (originalMapReference == null || !needsRerun.compareAndSet(true, false)) {
            return;
        }
        // Refreshing first makes classes added since the last read reach onReload.
        updateMapFromOriginalReference();
        for (RebelServletContext servletContext : servletContexts) {
            rerunServletContainerInitializers(servletContext);
        }

    }

    private void updateMapFromOriginalReference() {
        for (Map.Entry<?, Set<Class<?>>> entry : originalMapReference.entrySet()) {
            Object keyObject = entry.getKey();
            // Keys of any other type are skipped.
            if (keyObject instanceof RebelServletContainerInitializer) {
                Set<Class<?>> classes = entry.getValue();
                RebelServletContainerInitializer key = (RebelServletContainerInitializer) entry.getKey();
                Set<Class<?>> set = initializersWithAllClasses.get(key);
                if (set == null) {
                    set = new HashSet<Class<?>>();
                    initializersWithAllClasses.put(key, set);
                }
                // Merges rather than replaces: an initializer seen first with {X} and later with
                // {Y} ends with {X, Y}.
                set.addAll(classes);
            }
        }
    }

}
