/*
 * Lets integration code reach a stability monitor through JrStabilityMonitor. addJrController
 * casts a JrServiceController to ServiceController and passes it to the existing addController.
 * Three getters expose the problems set, the failed set and the unstableServices count. The
 * getters return the monitor's own set references, so callers see later changes.
 */
package org.zeroturnaround.javarebel.jboss.base.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.jboss.ejb.JrServiceController;
import org.zeroturnaround.javarebel.jboss.reloader.service.JrStabilityMonitor;

/**
 * Adds #addJrController, which adds a JrServiceController as a ServiceController,
 * and accessors for the monitor's problems, failed services and unstable service count.
 */
public class StabilityMonitorCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("java.util");
    cp.importPackage("org.jboss.msc.service");
    cp.importPackage(JrServiceController.class.getName());
    ctClass.addInterface(cp.get(JrStabilityMonitor.class.getName()));

    // The cast compiles against the imported ServiceController; at run time it throws
    // ClassCastException unless the object also implements ServiceController.
    ctClass.addMethod(CtMethod.make("public void addJrController(JrServiceController controller) " +
        "throws Exception {" +
        "  addController((ServiceController) controller);" +
        "}", ctClass));

    ctClass.addMethod(CtMethod.make("public Set getProblems() {" +
        "  return problems;" +
        "}", ctClass));

    // Like getProblems, this returns the field itself rather than a snapshot.
    ctClass.addMethod(CtMethod.make("public Set getFailed() {  return failed;  }", ctClass));

    ctClass.addMethod(CtMethod.make("public int getUnstableServices() {" +
        "  return unstableServices;" +
        "}", ctClass));
  }
}
