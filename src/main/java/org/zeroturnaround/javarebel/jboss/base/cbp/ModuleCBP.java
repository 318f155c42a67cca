/*
 * Gives a module class a JrModule view: a volatile Object field plus a setter and a getter for the
 * deployment unit. ModuleLoadServiceCBP sets the unit when the module's load service starts and
 * resets it to null on stop.
 */
package org.zeroturnaround.javarebel.jboss.base.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.jboss.base.JrModule;

public class ModuleCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    ctClass.addInterface(cp.get(JrModule.class.getName()));

    // Volatile so a unit set by the thread that starts the service is visible to other threads
    // calling getDeploymentUnit without a lock; it is null until set and again after stop.
    ctClass.addField(CtField.make("private volatile Object jrDeploymentUnit;", ctClass));

    ctClass.addMethod(CtMethod.make("public void setDeploymentUnit(Object unit) { " +
        " this.jrDeploymentUnit = unit;" +
        "}", ctClass));

    ctClass.addMethod(CtMethod.make("public Object getDeploymentUnit() { " +
        " return this.jrDeploymentUnit;" +
        "}", ctClass));
  }
}
