/*
 * Changes how installManagementResource registers management sub-models. Only the second
 * createDeploymentSubModel call in the method is rewritten. That call proceeds when its third
 * argument is null and a reload of the deployment unit is in progress; otherwise it logs a warning
 * naming its second argument and yields null.
 */
package org.zeroturnaround.javarebel.jboss.ejb.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.jboss.ejb.JBossVersionUtil;
import org.zeroturnaround.javarebel.jboss.reloader.JBossReloader;

public class EjbManagementDeploymentUnitProcessorCBP extends CacheAwareJavassistClassBytecodeProcessor {

  private static final String LOG_EJB = new StringBuilder().append(LoggerFactory.class.getName())
      .append(".getLogger(\"").append("JBoss-EJB").append("\")").toString();

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    JBossVersionUtil.importEjbPluginPackages(cp);
    CtMethod m = ctClass.getDeclaredMethod("installManagementResource");
    m.instrument(new ExprEditor() {
      // Counts createDeploymentSubModel calls in source order, so the first is 0 and num == 1
      // selects the second. The other calls are left as they are.
      int num;
      
      public void edit(MethodCall m) throws CannotCompileException{
        if ("createDeploymentSubModel".equals(m.getMethodName())) {
          if (num == 1) {
            m.replace(
              "if($3 == null && " + JBossReloader.class.getName() + ".isReloadInProgress(deploymentUnit)) {" + 
              "  $_ = $proceed($$);" +
              "} else{  " + LOG_EJB + ".warn(\"JR-3816 : skipping registration of {}\", $2); $_ = null;" +
              "}");
          }
          num++;
        }
      }
    });
  }
}
