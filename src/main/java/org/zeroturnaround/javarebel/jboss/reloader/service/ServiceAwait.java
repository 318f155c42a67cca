/*
 * Declares one method, jrWaitFor, taking a controller as a plain Object.
 */
package org.zeroturnaround.javarebel.jboss.reloader.service;

public interface ServiceAwait {

    void jrWaitFor(Object controller) throws Exception;

}
