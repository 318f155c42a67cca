/*
 * Stand-in for the host SDK: the view of a servlet context that the host gives its plugins.
 */
package org.zeroturnaround.javarebel;

public interface RebelServletContext {

  Object getAttribute(String name);

  void setAttribute(String name, Object value);
}
