/*
 * Instruments the root deployment unit service. It implements JrDeploymentUnitService, with
 * jrGetValue delegating to getValue. After createAndInitializeDeploymentUnit returns, the hook
 * passes the new unit and a fresh ServiceInstallListener to JBossReloader.onUnitStarting.
 */
package org.zeroturnaround.javarebel.jboss.base.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.jboss.base.JrDeploymentUnitService;
import org.zeroturnaround.javarebel.jboss.ejb.JBossVersionUtil;
import org.zeroturnaround.javarebel.jboss.reloader.JBossReloader;

/**
 * Adds #jrGetValue method and notifies JBossReloader with a service install
 * listener when a deployment unit is created.
 */
public class RootDeploymentUnitServiceCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // These imports let short names in the snippets, such as ServiceInstallListener and
    // JrDeploymentUnit, resolve at compile time.
    JBossVersionUtil.importEjbPluginPackages(cp);
    cp.importPackage("org.jboss.as.controller");
    cp.importPackage("org.jboss.msc.service");

    ctClass.addInterface(cp.get(JrDeploymentUnitService.class.getName()));

    // Each call builds a new monitor; the cast succeeds only if StabilityMonitor has been
    // rewritten to implement JrStabilityMonitor, as StabilityMonitorCBP does, and otherwise throws
    // ClassCastException.
    ctClass.addMethod(CtMethod.make("private ServiceInstallListener createListener() { " +
        " JrStabilityMonitor monitor = (JrStabilityMonitor) new org.jboss.msc.service.StabilityMonitor();" +
        " return new ServiceInstallListener(monitor);" +
        "}", ctClass));

    // $_ holds the method's return value, the created unit, which is cast to JrDeploymentUnit
    // before it is handed over.
    ctClass.getDeclaredMethod("createAndInitializeDeploymentUnit").insertAfter("" +
        JBossReloader.class.getName() + ".onUnitStarting((JrDeploymentUnit) $_, createListener());");

    ctClass.addMethod(CtMethod.make("public Object jrGetValue() { " +
        " return getValue();" +
        "}", ctClass));
  }
}
