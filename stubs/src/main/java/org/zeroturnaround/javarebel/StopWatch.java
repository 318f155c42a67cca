/*
 * Stand-in for the host SDK: times a piece of work for the log.
 */
package org.zeroturnaround.javarebel;

public interface StopWatch {

  void stop();
}
