/*
 * Rewrites the run method so that only its second call to setTempClassLoaderFactory is removed,
 * while the first call and any later ones stay.
 */
package org.zeroturnaround.javarebel.jboss.base.cbp.jpa;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class PersistenceUnitServiceImplRunnable1CBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    ctClass.getDeclaredMethod("run")
      .instrument(new ExprEditor() {
        // Counts the setTempClassLoaderFactory calls in the order the editor visits them in run.
        // Each process call creates a new editor, so the count starts at zero for every class.
        int amount = 0;

        @Override
        public void edit(MethodCall m) throws CannotCompileException {
          if ("setTempClassLoaderFactory".equals(m.getMethodName())) {
            if (amount == 1) {
              // An empty replacement deletes the call, and this happens only when one call has
              // already been seen.
              m.replace("");
            }
            amount++;
          }
        }
      });
  }
}
