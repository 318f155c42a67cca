/*
 * Rewrites the processed class so that its declared isSupported method always returns false.
 */
package org.zeroturnaround.javarebel.jboss.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class UnsafeFieldsManagerCBP extends  CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // If the class declares no isSupported, getDeclaredMethod throws and process fails; setBody
    // replaces the whole original body.
    ctClass.getDeclaredMethod("isSupported").setBody("{" +
            "  return false;" +
            "}");
  }
}
