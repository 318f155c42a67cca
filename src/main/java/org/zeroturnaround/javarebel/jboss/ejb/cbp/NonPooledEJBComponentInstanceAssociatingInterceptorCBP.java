/*
 * Serializes createInstance calls in processInvocation per receiver. Each call runs between
 * MonitorUtil.enter and MonitorUtil.exit on a string key built from the identity of the object
 * whose createInstance is called.
 */
package org.zeroturnaround.javarebel.jboss.ejb.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class NonPooledEJBComponentInstanceAssociatingInterceptorCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");
    CtMethod m = ctClass.getDeclaredMethod("processInvocation");
    m.instrument(new ExprEditor() {
      @Override
      public void edit(MethodCall m) throws CannotCompileException {
        if ("createInstance".equals(m.getMethodName())) {
          // Serialize instance creation per factory
          m.replace(
            "String key = \"once-\"+MiscUtil.identityToString($0);" +
            "try {" +
            "  MonitorUtil.enter(key);" +
            "  $_ = $proceed($$);" +
            "} finally {" +
            "  MonitorUtil.exit(key);" +
            "}"
          );
        }
      }
    });
  }

}
