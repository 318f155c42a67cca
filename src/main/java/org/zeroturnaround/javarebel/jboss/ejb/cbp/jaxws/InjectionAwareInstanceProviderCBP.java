/*
 * Makes the instance provider implement CachingEndpointInstanceProvider by adding invalidate,
 * which removes the given class name's entry from the class's cache field. The servlet reload path
 * uses it to drop cached bean and handler instances before rebuilding.
 */
package org.zeroturnaround.javarebel.jboss.ejb.cbp.jaxws;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.jboss.ejb.CachingEndpointInstanceProvider;

public class InjectionAwareInstanceProviderCBP extends CacheAwareJavassistClassBytecodeProcessor {
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    ctClass.addInterface(cp.get(CachingEndpointInstanceProvider.class.getName()));

    ctClass.addMethod(CtMethod.make(
        "public void invalidate(String className) {"
        + "  cache.remove(className);"
        + "}",
        ctClass));
  }
}
