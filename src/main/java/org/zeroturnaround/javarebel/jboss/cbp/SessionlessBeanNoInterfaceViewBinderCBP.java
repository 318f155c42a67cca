/*
 * Makes the no-interface view binder register each new instance with NoInterfaceProxyReloader,
 * passing the constructor's third argument.
 */
package org.zeroturnaround.javarebel.jboss.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.jboss.util.NoInterfaceProxyReloader;

public class SessionlessBeanNoInterfaceViewBinderCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass)
      throws Exception {

    // This relies on the first declared constructor taking at least three parameters; $3 is the
    // third one.
    CtConstructor c = ctClass.getDeclaredConstructors()[0];
    c.insertAfter(NoInterfaceProxyReloader.class.getName() + ".register($3, this);");
  }
}
