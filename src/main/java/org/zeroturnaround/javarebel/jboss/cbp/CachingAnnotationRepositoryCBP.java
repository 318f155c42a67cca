/*
 * Adds JrReinitialize to the annotation repository with a jrReinitialize that empties its
 * class-annotation and member caches.
 */
package org.zeroturnaround.javarebel.jboss.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.jboss.JrReinitialize;

/**
 * Resets caches in the annotation repository.
 */
public class CachingAnnotationRepositoryCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    ctClass.addInterface(cp.get(JrReinitialize.class.getName()));
    // Both caches are resolved by name in the processed class, so it must declare
    // classAnnotationsCache and memberCache with a clear method, or compiling this method fails.
    ctClass.addMethod(CtNewMethod.make("public void jrReinitialize() {"
        + "  classAnnotationsCache.clear();"
        + "  memberCache.clear();"
        + "}", ctClass));
  }

}
