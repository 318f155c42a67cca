/*
 * Gives each reflection class index created in the processor's deploy method a reference to its
 * deployment unit. Every construction of DeploymentClassIndex is replaced by the same
 * construction, followed by a call to setDeploymentUnit on the new object cast to
 * JrDeploymentUnitHolder. That class must therefore implement the interface at run time.
 */
package org.zeroturnaround.javarebel.jboss.ejb.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.NewExpr;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.jboss.ejb.JBossVersionUtil;

public class InstallReflectionIndexProcessorCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    JBossVersionUtil.importEjbPluginPackages(cp);
    CtMethod deploy = ctClass.getDeclaredMethod("deploy");

    deploy.instrument(new ExprEditor() {
      public void edit(NewExpr e) throws CannotCompileException {
        // Matches by fully qualified class name; other new expressions are left untouched.
        if ("org.jboss.as.server.deployment.reflect.DeploymentClassIndex".equals(e.getClassName())) {
          e.replace(
              "$_ = $proceed($$);" +
              "((JrDeploymentUnitHolder) $_).setDeploymentUnit(deploymentUnit);");
        }
      }
    });
  }
}
