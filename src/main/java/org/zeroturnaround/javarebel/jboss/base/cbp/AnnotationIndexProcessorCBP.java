/*
 * Rewrites the deploy method so that the first argument of each indexResourceRoot call is tagged
 * with the current deployment unit before that call runs. The unit is read from deploy's first
 * argument through getDeploymentUnit() into a new local _du at method entry. Each
 * indexResourceRoot call inside deploy then casts its own first argument to
 * JrDeploymentUnitHolder, stores _du on it, and proceeds.
 */
package org.zeroturnaround.javarebel.jboss.base.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.jboss.base.JrDeploymentUnitHolder;

public class AnnotationIndexProcessorCBP extends CacheAwareJavassistClassBytecodeProcessor {
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage(JrDeploymentUnitHolder.class.getName());
    final CtMethod deploy = ctClass.getDeclaredMethod("deploy");
    deploy.addLocalVariable("_du", cp.get("org.jboss.as.server.deployment.DeploymentUnit"));
    // This must run at method entry, because the rewritten calls below read _du and would
    // otherwise see it unset.
    deploy.insertBefore("{ _du = $1.getDeploymentUnit(); }");

    deploy.instrument(new ExprEditor() {
      public void edit(MethodCall m) throws CannotCompileException {
        if ("indexResourceRoot".equals(m.getMethodName())) {
          // The cast requires the argument's class to implement JrDeploymentUnitHolder, or it
          // throws ClassCastException. $proceed($$) keeps the original call and its result.
          m.replace("{  ((JrDeploymentUnitHolder) $1).setDeploymentUnit(_du);" +
              "  $_ = $proceed($$); }");
        }
      }
    });
  }
}
