/*
 * Adds JrReinitialize to the injection manager with a jrReinitialize that empties its injectors
 * collection.
 */
package org.zeroturnaround.javarebel.jboss.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.jboss.JrReinitialize;

public class DefaultInjectionManagerCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    ctClass.addInterface(cp.get(JrReinitialize.class.getName()));
    // injectors is resolved by name in the processed class, and the generated method needs it to
    // support clear.
    ctClass.addMethod(CtNewMethod.make("public void jrReinitialize() {  injectors.clear();}", ctClass));
  }

}
