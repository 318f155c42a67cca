/*
 * Makes the given class a class event listener with default priority whose handler removes the
 * reloaded class's entry from its proxyInfoValue field.
 */
package org.zeroturnaround.javarebel.jboss.ejb.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.integration.support.CBPs;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class EJBClientContextCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // The chain starts with skipIfNoField because the handler text refers to proxyInfoValue and
    // would not compile on a class without that field.
    CBPs.process(cp, ctClass)
      .skipIfNoField("proxyInfoValue")
      .importClass(ClassEventListener.class)
      .addInterface(ClassEventListener.class)
      .addMethod("public int priority() { "
        + " return ClassEventListener.PRIORITY_DEFAULT;"
        + "}")
      .addMethod("public void onClassEvent(int eventType, Class klass) { "
        + " proxyInfoValue.remove(klass);"
        + "}");
  }

 }
