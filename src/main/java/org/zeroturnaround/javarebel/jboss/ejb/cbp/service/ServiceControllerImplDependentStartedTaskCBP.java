/*
 * Rewrites a task class so that its calls to dependentStarted or dependencyUp go ahead only when
 * the outer controller, cast to JrServiceController, approves the call's target through
 * jrShouldStartDependency. The same editor is applied to run when the class declares it, or else
 * to each declared method named inform.
 */
package org.zeroturnaround.javarebel.jboss.ejb.cbp.service;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;
import org.zeroturnaround.javarebel.jboss.ejb.JBossVersionUtil;

public class ServiceControllerImplDependentStartedTaskCBP extends CacheAwareJavassistClassBytecodeProcessor {
  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // This must run before the edits below compile their source, which names JrServiceController
    // without a package.
    JBossVersionUtil.importEjbPluginPackages(cp);
    ExprEditor dependentStartedEditor = new ExprEditor() {
      public void edit(MethodCall m) throws CannotCompileException {
        if ("dependentStarted".equals(m.getMethodName()) || "dependencyUp".equals(m.getMethodName())) {
          // this$0 is the enclosing controller and $0 is the object the call is made on. When the
          // check fails, the original call is skipped.
          m.replace("if (((JrServiceController)this$0).jrShouldStartDependency($0)) {" +
            "  $_ = $proceed($$);" +
            "}");
        }
      }
    };
    // Only one of the two shapes is edited: a declared run method takes precedence over inform.
    if (JavassistUtil.hasDeclaredMethod(ctClass, "run")) {
      ctClass.getDeclaredMethod("run").instrument(dependentStartedEditor);
    } else {
      for (CtMethod method : ctClass.getDeclaredMethods("inform")) {
        method.instrument(dependentStartedEditor);
      }
    }
  }
}
