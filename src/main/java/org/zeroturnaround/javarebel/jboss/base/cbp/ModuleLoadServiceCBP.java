/*
 * Links a module load service to its deployment unit. After start returns, it finds the unit
 * through the start context's controller and stores it on the module via JrModule. Before the body
 * of stop runs, it clears that reference and unregisters the module's class loader. The module
 * therefore holds a unit only between a completed start and the next stop.
 */
package org.zeroturnaround.javarebel.jboss.base.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.jboss.base.JrModule;
import org.zeroturnaround.javarebel.jboss.ejb.JrServiceController;

public class ModuleLoadServiceCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("org.jboss.as.server.deployment.DeploymentUnit");
    cp.importPackage("org.jboss.as.server.deployment.RootDeploymentUnitService");
    cp.importPackage("org.jboss.msc.service.ServiceController");

    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage(JrModule.class.getName());

    // Logger and LoggerFactory resolve through the org.zeroturnaround.javarebel import above.
    ctClass.addField(CtField.make("private static final Logger jrLog = LoggerFactory.getLogger(\"JBoss-EJB\");", ctClass));

    // Returns null for any controller that does not implement JrServiceController; the start hook
    // logs that case as an error.
    CtMethod findDeploymentUnit = CtMethod.make("private Object findDeploymentUnit(ServiceController ctl) { " +
        " if (ctl instanceof " + JrServiceController.class.getName() + ") {" +
        "   return ((" + JrServiceController.class.getName() + ") ctl).getDeploymentUnit();" +
        " }" +
        " return null;" +
        "}", ctClass);
    ctClass.addMethod(findDeploymentUnit);

    // $1 is the first argument of start. A null unit is logged but still stored. When module is
    // not a JrModule, nothing is looked up into it and nothing is logged.
    ctClass.getDeclaredMethod("start").insertAfter(
        "Object deploymentUnit = findDeploymentUnit($1.getController());" +
            "if (module instanceof JrModule) {" +
            "  if (deploymentUnit == null) {" +
            "    jrLog.error(\"Failed to find deployment unit for ModuleLoadService\");" +
            "  }" +
            "  ((JrModule) this.module).setDeploymentUnit(deploymentUnit);" +
            "}");

    // The class loader is unregistered for every module, whether or not it implements JrModule.
    ctClass.getDeclaredMethod("stop").insertBefore(
        "if (module instanceof JrModule) {" +
            "  ((JrModule) this.module).setDeploymentUnit(null);" +
            "}" +
            "IntegrationFactory.getInstance().unregisterClassLoader(module.getClassLoader());");
  }
}
