/*
 * Makes the component description implement JrEJBComponentDescription by adding getJrTimerService,
 * which returns getTimerService() when the class declares that method and null otherwise.
 */
package org.zeroturnaround.javarebel.jboss.ejb.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;
import org.zeroturnaround.javarebel.jboss.ejb.JrEJBComponentDescription;

public class EJBComponentDescriptionCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // The check happens at instrumentation time, so the generated body never refers to a method
    // this class lacks.
    String timerServiceMethod = (JavassistUtil.hasDeclaredMethod(ctClass, "getTimerService") ? "getTimerService()" : "null");
    ctClass.addMethod(CtNewMethod.make(
      "public Object getJrTimerService() {" +
      "  return " + timerServiceMethod + ";" +
      "}",
      ctClass)
    );
    ctClass.addInterface(cp.get(JrEJBComponentDescription.class.getName()));
  }
}
