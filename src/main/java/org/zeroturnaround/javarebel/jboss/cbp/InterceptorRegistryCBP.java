/*
 * Makes the interceptor registry implement JrReinitialize and adds jrReinitialize. That method
 * empties the three interceptor class collections and then calls initialize() to rebuild them.
 */
package org.zeroturnaround.javarebel.jboss.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.jboss.JrReinitialize;

public class InterceptorRegistryCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader loader, CtClass ctClass) throws Exception {
    ctClass.addInterface(cp.get(JrReinitialize.class.getName()));
    
    // The clears run before initialize(), so the rebuild starts from empty collections rather than
    // adding to the previous contents.
    ctClass.addMethod(CtNewMethod.make("public void jrReinitialize() { " +
        " interceptorClasses.clear();" +
        " lifecycleInterceptorClasses.clear();" +
        " applicableInterceptorClasses.clear();" + 
        " initialize();" +
        "}", ctClass));
  }

}
