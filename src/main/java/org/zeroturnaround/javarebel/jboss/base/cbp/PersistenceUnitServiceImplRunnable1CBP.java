/*
 * Rewrites the bytecode of the given class's run method so that the second
 * setTempClassLoaderFactory call site in it is removed, while the first and any later ones stay.
 */
package org.zeroturnaround.javarebel.jboss.base.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class PersistenceUnitServiceImplRunnable1CBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    CtMethod run = ctClass.getDeclaredMethod("run");
    run.instrument(new ExprEditor() {
      // Counts setTempClassLoaderFactory sites already visited; the first site sees 0.
      int amount = 0;
      public void edit(MethodCall m) throws CannotCompileException {
        if ("setTempClassLoaderFactory".equals(m.getMethodName())) {
          // This call is replaced by an empty statement only when exactly one earlier site was
          // seen.
          if (amount == 1) {
            m.replace("");
          }
          amount++;
        }
      }});
  }

}
