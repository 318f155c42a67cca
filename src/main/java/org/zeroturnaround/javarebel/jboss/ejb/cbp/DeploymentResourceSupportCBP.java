/*
 * Rewrites the register calls in registerDeploymentSubResource so that, during a reload, each one
 * first removes the child named by its second argument from its first argument; outside a reload
 * the calls are unchanged.
 */
package org.zeroturnaround.javarebel.jboss.ejb.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.jboss.reloader.JBossReloader;

public class DeploymentResourceSupportCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    CtMethod registerDeploymentSubResource = ctClass.getDeclaredMethod("registerDeploymentSubResource");
    registerDeploymentSubResource.instrument(new ExprEditor() {

      public void edit(MethodCall m) throws CannotCompileException {
        if ("register".equals(m.getMethodName())) {
          // $1 and $2 are the register call's own arguments. The removal happens under a lock on
          // $1, and then $proceed repeats the original call with all of its arguments.
          // deploymentUnit must be a variable or field that registerDeploymentSubResource can see.
          m.replace("if (" + JBossReloader.class.getName() + ".isReloadInProgress(deploymentUnit)) {"
              + "  synchronized ($1) {"
              + "    $1.removeChild($2);"
              + "  }"
              + "}"
              + "$_ = $proceed($$);");
        }
      }
    });
  }
}
