/*
 * Gives a class a getter and setter for a JBoss DeploymentUnit, and provides IMPLEMENT, a
 * Javassist processor that adds both to an existing class at load time. The injected methods
 * declare no field of their own. They hand the unit to JBossReloader and read it back, keyed by
 * the instance itself ($0).
 */
package org.zeroturnaround.javarebel.jboss.base;

import org.jboss.as.server.deployment.DeploymentUnit;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.jboss.reloader.JBossReloader;

public interface JrDeploymentUnitHolder {

  /**
   * The imports let the source strings below use short names such as DeploymentUnit and
   * JrDeploymentUnit.
   */
  public static final JavassistClassBytecodeProcessor IMPLEMENT = new CacheAwareJavassistClassBytecodeProcessor() {
    public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
      cp.importPackage("org.jboss.as.server.deployment");
      cp.importPackage("org.zeroturnaround.javarebel");
      cp.importPackage("org.zeroturnaround.javarebel.integration.util");
      cp.importPackage("org.zeroturnaround.javarebel.jboss.ejb");
      cp.importPackage(JrDeploymentUnitHolder.class.getName());
      cp.importPackage(JrDeploymentUnit.class.getName());

      ctClass.addInterface(cp.get(JrDeploymentUnitHolder.class.getName()));
      // The setter casts its argument to JrDeploymentUnit, so passing a DeploymentUnit that does
      // not implement that interface throws ClassCastException inside the patched class.
      ctClass.addMethod(CtMethod.make("public void setDeploymentUnit(DeploymentUnit deploymentUnit) {  " +
          JBossReloader.class.getName() + ".setDeploymentUnit($0, (JrDeploymentUnit)deploymentUnit);" +
          "}", ctClass));
      // The getter returns whatever JBossReloader holds for this instance, cast back to
      // DeploymentUnit.
      ctClass.addMethod(CtMethod.make("public DeploymentUnit getDeploymentUnit() {  " +
          " return (DeploymentUnit)" + JBossReloader.class.getName() + ".getDeploymentUnit($0);" +
          "}", ctClass));
    }
  };

  void setDeploymentUnit(DeploymentUnit deploymentUnit);

  DeploymentUnit getDeploymentUnit();
}
