/*
 * Stand-in for the host SDK: finds class files as resources.
 */
package org.zeroturnaround.javarebel;

import java.net.URL;

public interface ClassResourceSource {

  /** The class file of the named class, or null when there is none. */
  URL getClassResource(String className);
}
