/*
 * Stops two persistence unit deployment steps from doing their normal work while a reload is in
 * progress for the deployment unit. During a reload, the getPersistenceUnits call in addPuService
 * yields an empty list, and the merged web metadata call in handleWarDeployment yields null.
 * Outside a reload, both calls run as before.
 */
package org.zeroturnaround.javarebel.jboss.ejb.cbp.deployer;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.jboss.reloader.JBossReloader;

/**
 * PersistenceUnitDeploymentProcessor javassist integration.
 */
public class PersistenceUnitDeploymentProcessorCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // Lets the injected source name ArrayList without its package.
    cp.importPackage("java.util");
    CtMethod addPuService = ctClass.getDeclaredMethod("addPuService");
    addPuService.instrument(new ExprEditor() {
      public void edit(MethodCall m) throws CannotCompileException {
        if ("getPersistenceUnits".equals(m.getMethodName())) {
          // deploymentUnit must be a variable visible at the call site, so any code that reads the
          // list sees zero units during a reload.
          m.replace("{  " +
              "if (!" + JBossReloader.class.getName() + ".isReloadInProgress(deploymentUnit))" +
              "     $_ = $proceed($$);" +
              "  else" +
              "     $_ = new ArrayList();" +
              "}");
        }
      }
    });

    CtMethod handleWarDeployment = ctClass.getDeclaredMethod("handleWarDeployment");
    handleWarDeployment.instrument(new ExprEditor() {
      public void edit(MethodCall m) throws CannotCompileException {
        if ("getMergedJBossWebMetaData".equals(m.getMethodName())) {
          m.replace("{" +
              "  if (!" + JBossReloader.class.getName() + ".isReloadInProgress(deploymentUnit))" +
              "     $_ = $proceed($$);" +
              "  else" +
              "     $_ = null;" +
              "}");
        }
      }
    });
  }
}
