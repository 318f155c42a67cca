/*
 * Stand-in for the host SDK: a servlet-container initializer that can be re-run after a reload.
 */
package org.zeroturnaround.javarebel;

import java.util.Set;

public interface RebelServletContainerInitializer {

  void onReload(Set<Class<?>> classes, RebelServletContext context) throws Exception;
}
