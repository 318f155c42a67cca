package org.zeroturnaround.javarebel.jboss;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;
import org.zeroturnaround.javarebel.host.Agent;

/**
 * Every class name that preinit registers and that the test class path holds is loaded; each of its
 * processors must have run without error and the patched class must have loaded.
 */
public class RegisteredClassesTest {

  /** Loads the registered classes on the class path; returns how many there were. */
  static int loadAndCheckRegisteredClasses() {
    ClassLoader cl = ClassLoader.getSystemClassLoader();
    List<String> problems = new ArrayList<String>();
    int present = 0;
    for (String name : new TreeSet<String>(Agent.getRegisteredClassNames())) {
      if (cl.getResource(name.replace('.', '/') + ".class") == null) {
        continue;
      }
      present++;
      try {
        Class.forName(name, false, cl);
        if (!Agent.getProcessorNames(name).equals(Agent.getPatched().get(name))) {
          problems.add(name + " was not patched by " + Agent.getProcessorNames(name));
        }
      }
      catch (Throwable e) {
        problems.add(name + " did not load: " + e);
      }
    }
    problems.addAll(Agent.getFailures());
    assertTrue(problems.isEmpty(), String.join("\n", problems));
    return present;
  }

  @Test
  public void everyRegisteredClassOnTheClassPathIsPatchedAndLoads() {
    assertEquals(125, loadAndCheckRegisteredClasses());
  }
}
