/*
 * Rewrites the add method of the naming store so that each call named contains inside it is
 * replaced by the constant false. As a result, add behaves as if that check had found nothing,
 * whatever the store already holds.
 */
package org.zeroturnaround.javarebel.jboss.ejb.cbp.clean;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class ServiceBasedNamingStoreCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {

    CtMethod add = ctClass.getDeclaredMethod("add");

    add.instrument(new ExprEditor() {
      @Override
      public void edit(MethodCall m) throws CannotCompileException {
        if ("contains".equals(m.getMethodName())) {
          // The original contains call is dropped completely, not just its result, so it is never
          // executed.
          m.replace(" $_ = false;");
        }
      }
    });
  }
}
