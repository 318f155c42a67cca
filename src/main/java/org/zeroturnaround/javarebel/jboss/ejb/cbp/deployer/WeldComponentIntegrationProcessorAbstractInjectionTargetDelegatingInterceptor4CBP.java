/*
 * Rewrites the run method so that any preDestroy call whose target object is null is skipped
 * instead of invoked.
 */
package org.zeroturnaround.javarebel.jboss.ejb.cbp.deployer;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

/**
 * WeldComponentIntegrationProcessor.AbstractInjectionTargetDelegatingInterceptor javassist integration.
 */
public class WeldComponentIntegrationProcessorAbstractInjectionTargetDelegatingInterceptor4CBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // skip preDestroy when the target is null.
    ctClass.getDeclaredMethod("run").instrument(new ExprEditor() {
      public void edit(MethodCall m) throws CannotCompileException {
        if ("preDestroy".equals(m.getMethodName())) {
          // $0 is the call's target. When it is null, $_ keeps its default, so a non-void result
          // would be null, zero or false, and a void preDestroy simply does nothing.
          m.replace("{" +
            "  if ($0 != null) {" +
            "    $_ = $proceed($$);" +
            "  }" +
            "}");
        }
      }
    });
  }
}
