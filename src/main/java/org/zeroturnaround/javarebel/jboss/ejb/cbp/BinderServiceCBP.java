/*
 * Patches a class to implement JrReRegister by adding a private boolean field plus a setter and a
 * getter over it, so plugin code can flag one instance for registration and read the flag back
 * later.
 */
package org.zeroturnaround.javarebel.jboss.ejb.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.jboss.ejb.JrReRegister;

public class BinderServiceCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {

    ctClass.addInterface(cp.get(JrReRegister.class.getName()));
    // Starts false, so shouldRegister returns false on each instance until setRegister(true) is
    // called on that same instance.
    ctClass.addField(CtField.make("private boolean __jrRegister = false;", ctClass));

    ctClass.addMethod(CtNewMethod.make("public void setRegister(boolean register) {"
        + "  __jrRegister = register;"
        + "}", ctClass));

    ctClass.addMethod(CtNewMethod.make("public boolean shouldRegister() {"
        + "  return __jrRegister;"
        + "}", ctClass));
  }
}
