/*
 * Serializes access to a collector by adding the synchronized modifier to each method declared in
 * the class. Constructors and inherited methods are not changed.
 */
package org.zeroturnaround.javarebel.jboss.base.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.Modifier;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

/**
 * Makes all declared methods synchronized.
 */
public class PrometheusCollectorCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    for (CtMethod m : ctClass.getDeclaredMethods()) {
      // The OR keeps the existing modifiers, so only the lock is added.
      m.setModifiers(m.getModifiers() | Modifier.SYNCHRONIZED);
    }
  }
}
