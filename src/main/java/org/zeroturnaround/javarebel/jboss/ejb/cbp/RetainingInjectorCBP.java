/*
 * Adds an early return to a retaining injector's inject method, so injecting the value it already
 * holds does nothing.
 */
package org.zeroturnaround.javarebel.jboss.ejb.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

/**
 * Makes inject return early when the same value is already retained.
 */
public class RetainingInjectorCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // The check uses ==, so only the identical object returns early. When this.value is null, the
    // original body always runs.
    ctClass.getDeclaredMethod("inject").insertBefore(
      "if (this.value != null && value == this.value.getValue()) {" +
      "  return;" +
      "}"
    );
  }

}
