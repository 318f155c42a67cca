/*
 * Rewrites createComponentDescription so each getComponentByName call inside it yields null, and
 * the method behaves as if no component with that name exists.
 */
package org.zeroturnaround.javarebel.jboss.ejb.cbp.jaxws;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

/**
 * Skips the existing component lookup when creating the component description.
 */
public class AbstractIntegrationProcessorJAXWSCBP extends CacheAwareJavassistClassBytecodeProcessor {
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("org.jboss.as.ee.component");

    ctClass.getDeclaredMethod("createComponentDescription").instrument(new ExprEditor() {
      public void edit(MethodCall m) throws CannotCompileException {
        // Matched by method name only, so every getComponentByName call in that method is
        // replaced, and the original lookup is never run.
        if ("getComponentByName".equals(m.getMethodName())) {
          m.replace("$_ = null;");
        }
      }
    });
  }
}
