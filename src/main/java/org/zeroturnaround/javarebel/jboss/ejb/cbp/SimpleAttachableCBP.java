/*
 * Adds a public removeAttachment method that removes a key from the class's attachments field and
 * returns whatever that remove call returns.
 */
package org.zeroturnaround.javarebel.jboss.ejb.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class SimpleAttachableCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    ctClass.addMethod(CtMethod.make(
      "public Object removeAttachment(Object key) {" +
      "  return attachments.remove(key);" +
      "}"
    , ctClass));
  }

}
