/*
 * Rewrites register so each isRegistered call inside it evaluates to false without calling the
 * original check. register then always proceeds as if the endpoint were not yet registered.
 */
package org.zeroturnaround.javarebel.jboss.ejb.cbp.jaxws;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class DefaultEndpointRegistryCBP extends CacheAwareJavassistClassBytecodeProcessor {
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    ctClass.getDeclaredMethod("register").instrument(new ExprEditor() {
      public void edit(MethodCall m) throws CannotCompileException {
        // Matched by method name only, so every isRegistered call in register is replaced.
        if ("isRegistered".equals(m.getMethodName())) {
          m.replace("$_ = false;");
        }
      }
    });
  }
}
