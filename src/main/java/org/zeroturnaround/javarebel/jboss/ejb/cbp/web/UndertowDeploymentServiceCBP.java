/*
 * Rewrites a deployment service class so that its startContext reports to JBossReloader. The
 * deployment unit handed to setDeploymentUnit is copied into an added volatile field. Each deploy
 * call inside startContext is followed by registering the deployment's servlet context. After
 * startContext returns, the deployment is registered too. Both registrations read what
 * setDeploymentUnit last stored, so they see null if it has not run yet.
 */
package org.zeroturnaround.javarebel.jboss.ejb.cbp.web;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.jboss.base.JrDeploymentUnit;
import org.zeroturnaround.javarebel.jboss.base.JrDeploymentUnitHolder;
import org.zeroturnaround.javarebel.jboss.ejb.JBossVersionUtil;
import org.zeroturnaround.javarebel.jboss.reloader.JBossReloader;

public class UndertowDeploymentServiceCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    JBossVersionUtil.importEjbPluginPackages(cp);
    cp.importPackage("org.jboss.as.server.deployment");
    cp.importPackage("org.zeroturnaround.javarebel.jboss.ejb.jaxws");
    cp.importPackage("io.undertow.servlet.api");

    // Applied before the edits below, because the code injected into startContext calls
    // getDeploymentUnit() on this class.
    JrDeploymentUnitHolder.IMPLEMENT.process(cp, cl, ctClass);
    // Volatile so that a unit stored by one thread is visible to startContext running on another.
    ctClass.addField(CtField.make("private volatile DeploymentUnit deploymentUnit = null;", ctClass));
    ctClass.getDeclaredMethod("setDeploymentUnit").insertAfter("deploymentUnit = $1;");

    CtMethod startContext = ctClass.getDeclaredMethod("startContext");
    startContext.instrument(new ExprEditor() {
      @Override
      public void edit(MethodCall m) throws CannotCompileException {
        if ("deploy".equals(m.getMethodName())) {
          // $_ = $proceed($$) keeps deploy's own arguments and return value, and registration runs
          // only once deploy has returned without throwing.
          m.replace("$_ = $proceed($$);" + JBossReloader.class.getName() + ".registerWebContext(deploymentManager.getDeployment().getServletContext(), getDeploymentUnit());");
        }
      }
    });

    // A plain insertAfter runs only on normal return, so a startContext that throws registers no
    // deployment.
    startContext.insertAfter("" + JBossReloader.class.getName() + ".registerDeployment("
                             + "  (" + JrDeploymentUnit.class.getName() + ") deploymentUnit, "
                             + "  getDeployment());");
  }


}
