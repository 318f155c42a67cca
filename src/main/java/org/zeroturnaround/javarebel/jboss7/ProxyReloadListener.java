/*
 * Reacts to every class event by calling Jboss7Util.runPendingEvents, ignoring event type and
 * class; reports priority 90.
 */
package org.zeroturnaround.javarebel.jboss7;

import org.zeroturnaround.javarebel.ClassEventListener;

public class ProxyReloadListener implements ClassEventListener {
    public void onClassEvent(int eventType, Class klass) {
        Jboss7Util.runPendingEvents();
    }

    public int priority() {
        return 90;
    }
}
