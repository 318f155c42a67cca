/*
 * Stand-in for the host SDK: the view of an HTTP response that the host gives its plugins.
 */
package org.zeroturnaround.javarebel;

public interface RebelHttpServletResponse {

  void sendError(int status) throws Exception;
}
