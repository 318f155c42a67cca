/*
 * Makes a sub-deployment unit service implement JrDeploymentUnitService, adding jrGetValue, which
 * returns whatever getValue returns.
 */
package org.zeroturnaround.javarebel.jboss.base.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.jboss.base.JrDeploymentUnitService;

/**
 * Adds #jrGetValue method
 */
public class SubDeploymentUnitServiceCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader classLoader, CtClass ctClass) throws Exception {
    ctClass.addInterface(cp.get(JrDeploymentUnitService.class.getName()));
    // getValue must resolve on the class or its supertypes when the snippet compiles; otherwise
    // CtMethod.make throws.
    ctClass.addMethod(CtMethod.make("public Object jrGetValue() { " +
        " return getValue();" +
        "}", ctClass));
  }
}
