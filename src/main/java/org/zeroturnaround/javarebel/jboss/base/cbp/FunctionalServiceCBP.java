/*
 * Makes the processed class implement JrDeploymentUnitService and adds jrGetValue, which returns
 * the instance's value field through that interface.
 */
package org.zeroturnaround.javarebel.jboss.base.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.jboss.base.JrDeploymentUnitService;

/**
 * Adds #jrGetValue method returning the service's value field.
 */
public class FunctionalServiceCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader classLoader, CtClass ctClass) throws Exception {
    ctClass.addInterface(cp.get(JrDeploymentUnitService.class.getName()));
    // The body is compiled against ctClass, so a field named value must be visible there, or
    // CtMethod.make throws and processing fails.
    ctClass.addMethod(CtMethod.make("public Object jrGetValue() { " +
        " return this.value;" +
        "}", ctClass));
  }
}
