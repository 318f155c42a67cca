/*
 * Removes each discard call from the processInvocation method of a stateful component instance
 * interceptor. As a result, the instance is not discarded at any of those call sites, whether the
 * invocation succeeds or fails.
 */
package org.zeroturnaround.javarebel.jboss.ejb.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class StatefulComponentInstanceInterceptorCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // Drop the discard calls so the instance is never discarded here
    CtMethod m = ctClass.getDeclaredMethod("processInvocation");
    m.instrument(new ExprEditor() {
      @Override
      public void edit(MethodCall m) throws CannotCompileException {
        if ("discard".equals(m.getMethodName())) {
          // Any call named discard in processInvocation is matched, whatever its receiver.
          m.replace("");
        }
      }
    });
  }

}
