/*
 * Rewrites a timer service class so its state can be reset on reload. It gains a clean method, and
 * if the class has both start and a timers field, start first unregisters the resource for every
 * timer key.
 */
package org.zeroturnaround.javarebel.jboss.ejb.cbp.clean;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;
import org.zeroturnaround.javarebel.jboss.ejb.JrStateCleaner;

public class TimerServiceImplCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("java.util");
    ctClass.addInterface(cp.get(JrStateCleaner.class.getName()));

    // The body is chosen when process runs. A class without a declared suspendTimers gets an empty
    // clean.
    ctClass.addMethod(CtMethod.make(
        "public void clean() {" +
        "  " + (JavassistUtil.hasDeclaredMethod(ctClass, "suspendTimers") ? "suspendTimers();" : "") +
        "}", ctClass));

    final CtMethod start = JavassistUtil.getDeclaredMethod(ctClass, "start");
    // The injected source names the timers field, so it is only added when that field exists. Each
    // key is cast to String, so a key of any other type would throw at start.
    if (start != null && JavassistUtil.hasDeclaredField(ctClass, "timers")) {
      start.insertBefore(
        "for (Iterator it2 = timers.keySet().iterator(); it2.hasNext(); ) {" +
        "  unregisterTimerResource((String) it2.next());" +
        "}"
      );
    }
  }

}
