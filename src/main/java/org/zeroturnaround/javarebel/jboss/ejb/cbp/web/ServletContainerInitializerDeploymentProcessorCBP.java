/*
 * Rewrites a deploy method so that a deployment being reloaded does not repopulate its servlet
 * container initializer set. It also stops that deployment from importing services again. The
 * rewritten calls share the jrScis local, which is captured from getHandlesTypes's target during a
 * reload. After deploy, the code either asks the application to rerun its initializers on a reload
 * or records the handles types on a first deploy.
 */
package org.zeroturnaround.javarebel.jboss.ejb.cbp.web;

import java.util.Set;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.jboss.ejb.JBossVersionUtil;
import org.zeroturnaround.javarebel.jboss.reloader.JBossReloader;

public class ServletContainerInitializerDeploymentProcessorCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass)
      throws Exception {
    cp.importPackage("java.util");
    cp.importPackage("org.jboss.as.server.deployment");
    cp.importPackage("org.wildfly.extension.undertow.deployment");
    cp.importPackage("org.jboss.as.web.deployment");
    JBossVersionUtil.importEjbPluginPackages(cp);

    CtMethod ctMethod = ctClass.getDeclaredMethod("deploy");
    // jrScis is set to null at the start of deploy, so add and addAll calls proceed normally
    // unless a reload has captured a set.
    ctMethod.addLocalVariable("jrScis", cp.get(Set.class.getName()));
    ctMethod.insertBefore("jrScis = null;");
    ctMethod.instrument(new ExprEditor() {
      @Override
      public void edit(MethodCall m) throws CannotCompileException {
        // The original getHandlesTypes result is kept in $_, and the same target object ($0) must
        // also provide getScis for the capture.
        if ("getHandlesTypes".equals(m.getMethodName())) {
          m.replace("$_ = $proceed($$);" +
              "if (" + JBossReloader.class.getName() + ".isReloadInProgress(deploymentUnit)) {" +
              "  jrScis = $0.getScis();" +
              "}");
        } else if ("addAll".equals(m.getMethodName())) {
          // Only calls whose target is the captured set are skipped; addAll on any other
          // collection still runs.
          m.replace("if (jrScis != $0) {" +
              "  $_ = $proceed($$);" +
              "}");
        } else if ("add".equals(m.getMethodName())) {
          // The same rule applies to single add calls, so nothing is appended to the captured set
          // during a reload.
          m.replace("if (jrScis != $0) {" +
              "  $_ = $proceed($$);" +
              "}");
        } else if ("isImportServices".equals(m.getMethodName())) {
          // During a reload, isImportServices reports false regardless of the real value;
          // otherwise the original call decides.
          m.replace("if (" + JBossReloader.class.getName() + ".isReloadInProgress(deploymentUnit)) {" +
              "  $_ = false;" +
              "} else {" +
              "  $_ = $proceed($$);" +
              "}");
        }
      }
    });

    // The code runs when deploy returns normally. If the deployment has no ScisMetaData
    // attachment, it does nothing.
    ctMethod.insertAfter("DeploymentUnit deploymentUnit = $1.getDeploymentUnit();" +
        "ScisMetaData scisMetaData = (ScisMetaData)deploymentUnit.getAttachment(ScisMetaData.ATTACHMENT_KEY);" +
        "if (scisMetaData != null) {" +
        "  DeployedApplication app = JBossReloader.getApplication(deploymentUnit);" +
        "  if (" + JBossReloader.class.getName() + ".isReloadInProgress(deploymentUnit)) {" +
        "    app.notifyRerunServletContainerInitializers();" +
        "  } else {" +
        "    app.setRebelServletContainerInitializers(scisMetaData.getHandlesTypes());" +
        "  }" +
        "}");
  }
}
