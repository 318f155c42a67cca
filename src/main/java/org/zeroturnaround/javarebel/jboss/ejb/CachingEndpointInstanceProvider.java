/*
 * Declares a single callback that invalidates state kept for a given class name.
 */
package org.zeroturnaround.javarebel.jboss.ejb;

public interface CachingEndpointInstanceProvider {
    public void invalidate(String className);
}
