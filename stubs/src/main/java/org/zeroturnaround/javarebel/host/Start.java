/*
 * Stand-in for the host's start: run under the stand-in agent, it loads the server classes named on
 * the command line so that the agent patches them, and prints what was patched or why it failed.
 */
package org.zeroturnaround.javarebel.host;

import java.util.List;
import java.util.Map;

public class Start {

  public static void main(String[] args) {
    ClassLoader cl = ClassLoader.getSystemClassLoader();
    int missing = 0;
    for (String name : args) {
      try {
        Class.forName(name, false, cl);
      }
      catch (Throwable e) {
        missing++;
        System.out.println("Not loaded: " + name + ": " + e);
      }
    }
    for (String name : args) {
      List<String> processors = Agent.getPatched().get(name);
      if (processors != null) {
        System.out.println("Patched " + name + " with " + processors);
      }
      else if (!Agent.getProcessorNames(name).isEmpty()) {
        System.out.println("Not patched " + name + " (registered: " + Agent.getProcessorNames(name) + ")");
      }
      else {
        System.out.println("No processor registered for " + name);
      }
    }
    for (String failure : Agent.getFailures()) {
      System.out.println("Failed: " + failure);
    }
    if (missing > 0 || !Agent.getFailures().isEmpty()) {
      System.exit(1);
    }
  }
}
