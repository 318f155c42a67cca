/*
 * Stand-in for the host SDK: keeps the factories of generated classes. When a class that a
 * generated class depends on is reloaded, the factory generates it again and the host redefines it
 * through the agent's Instrumentation (a plain JVM takes only new method bodies).
 */
package org.zeroturnaround.javarebel.util;

import java.lang.instrument.ClassDefinition;
import java.lang.instrument.Instrumentation;
import java.security.ProtectionDomain;

import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.ReloaderFactory;
import org.zeroturnaround.javarebel.host.Agent;

public class RefreshableBytecodeResource {

  private static final Logger log = LoggerFactory.getLogger("Host");

  /**
   * Remembers the factory of the class and returns null, so the caller defines the class from the
   * given bytes itself.
   */
  public static Class<?> defineClass(final RefreshableBytecodeFactory factory, final ClassLoader loader, final String name, byte[] bytes, ProtectionDomain pd) {
    ClassEventListener rebuild = new ClassEventListener() {
      public void onClassEvent(int eventType, Class<?> klass) throws Exception {
        byte[] newBytes = factory.jrGetNewBytes(name);
        Instrumentation inst = Agent.getInstrumentation();
        if (inst != null) {
          inst.redefineClasses(new ClassDefinition(Class.forName(name, false, loader), newBytes));
        }
        log.info("Rebuilt {} after {} changed", name, klass.getName());
      }

      public int priority() {
        return 0;
      }
    };
    for (Class<?> dependent : factory.jrFindDependentClasses()) {
      ReloaderFactory.getInstance().addHierarchyReloadListener(dependent, rebuild);
    }
    return null;
  }
}
