/*
 * Adds to the module class description an implementation of JrEEModuleClassDescription: a method
 * that removes every annotationInformation entry whose annotation class has the given name.
 */
package org.zeroturnaround.javarebel.jboss.ejb.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.jboss.ejb.JrEEModuleClassDescription;

public class EEModuleClassDescriptionCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("java.util");

    ctClass.addInterface(cp.get(JrEEModuleClassDescription.class.getName()));
    // Keys are copied into a new list before iterating, so removing from the map inside the loop
    // does not disturb the iteration. Names are compared with Class.getName, so a name with no
    // match removes nothing.
    ctClass.addMethod(CtMethod.make(
      "public void removeAnnotationInformation(String annotationName) {" +
      "  for (Iterator iterator = new ArrayList(annotationInformation.keySet()).iterator(); iterator.hasNext();) {" +
      "     Class annotation = (Class) iterator.next();" +
      "     if (annotationName.equals(annotation.getName())) {" +
      "       annotationInformation.remove(annotation);" +
      "     }" +
      "  }" +
      "}", ctClass
    ));
  }
}
