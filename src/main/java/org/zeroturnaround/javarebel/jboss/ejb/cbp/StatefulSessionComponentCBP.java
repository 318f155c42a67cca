/*
 * Lets a stateful session component be started again without rebuilding its cache and stopped
 * without tearing down. When the class has a cacheFactory field, its start method, or init if
 * there is no start, returns at once once cache is set. The stop method, or done if there is no
 * stop, gets an empty body.
 */
package org.zeroturnaround.javarebel.jboss.ejb.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

public class StatefulSessionComponentCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // The guard reads a field named cache, so it is only added to classes that have cacheFactory.
    if (JavassistUtil.hasDeclaredField(ctClass, "cacheFactory")) {
      String methodName = JavassistUtil.hasDeclaredMethod(ctClass, "start")
                          ? "start"
                          : "init";

      CtMethod method = ctClass.getDeclaredMethod(methodName);
      method.insertBefore(
        "if (cache != null) {" +
        "  return;" +
        "}"
      );
    }

    // A class that has no stop must declare done; otherwise getDeclaredMethod throws
    // NotFoundException and processing fails.
    if (JavassistUtil.hasDeclaredMethod(ctClass, "stop")) {
      ctClass.getDeclaredMethod("stop").setBody("{}");
    } else {
      ctClass.getDeclaredMethod("done").setBody("{}");
    }
  }

}
