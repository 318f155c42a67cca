/*
 * Makes the module configuration a Cleaner whose jrClean method empties componentConfigurations,
 * so component configurations can be collected again from an empty state.
 */
package org.zeroturnaround.javarebel.jboss.ejb.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.generic.Cleaner;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class EEModuleConfigurationCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    ctClass.addInterface(cp.get(Cleaner.class.getName()));
    // jrClean only clears the collection; the collection object itself is kept.
    ctClass.addMethod(CtMethod.make(
      "public void jrClean() {" +
      "  componentConfigurations.clear();" +
      "}", ctClass
    ));
  }
}
