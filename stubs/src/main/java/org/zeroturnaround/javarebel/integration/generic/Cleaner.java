/*
 * Stand-in for the host SDK: an object whose cached state can be dropped.
 */
package org.zeroturnaround.javarebel.integration.generic;

public interface Cleaner {

  void jrClean();
}
