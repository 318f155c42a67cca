/*
 * Loads and initializes the return type of each caseClass method through the loader of the class
 * being processed. No bytecode is changed.
 */
package org.zeroturnaround.javarebel.jboss.base.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

/**
 * Eagerly loads and initializes the return types of all declared caseClass methods.
 */
public class JdkTrackingTypeSwitchCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    for (CtMethod m : ctClass.getDeclaredMethods("caseClass")) {
      Class.forName(m.getReturnType().getName(), true, cl);
    }
  }

  @Override
  protected CachingPolicy getCachingPolicy(ClassPool cp, ClassLoader cl) {
    // NEVER is returned for every loader, so the loading step is not replaced by a cached result.
    return CachingPolicy.NEVER;
  }
    
}
