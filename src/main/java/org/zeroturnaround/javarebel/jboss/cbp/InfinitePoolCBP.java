/*
 * Makes the pool implement JrPool and adds a no-argument jrReinject. It passes the pool's active
 * field to the jrReinject(Collection) overload, reached through a cast to the interface, so
 * outside callers can reinject whatever active holds.
 */
package org.zeroturnaround.javarebel.jboss.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.jboss.JrPool;

public class InfinitePoolCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader loader, CtClass ctClass) throws Exception {
    ctClass.addInterface(cp.get(JrPool.class.getName()));
    
    ctClass.addMethod(CtNewMethod.make("public void jrReinject() { " +
        " ((" + JrPool.class.getName() + ")this).jrReinject(active);" +
        "}", ctClass));
  }

}
