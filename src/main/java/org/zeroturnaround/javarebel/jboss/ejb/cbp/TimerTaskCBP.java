/*
 * Makes the timer task's run method tolerate a failing timeout callback once the timer is no
 * longer active. A copy of callTimeout named __callTimeout is added, and its body is replaced with
 * a try/catch that calls the original and rethrows only while the timer argument is still active.
 * run is then rewritten to call the copy instead of the original.
 */
package org.zeroturnaround.javarebel.jboss.ejb.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

public class TimerTaskCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // The descriptor prefix selects the overload taking a TimerImpl, which is what gives $1 an
    // isActive method in the body below.
    CtMethod callTimeout = JavassistUtil.getDeclaredMethodByDescriptor(ctClass, "callTimeout", "(Lorg/jboss/as/ejb3/timerservice/TimerImpl;)");

    // The copy keeps the parameters and return type of callTimeout, and only its body is replaced
    // next.
    CtMethod copyMethod = CtNewMethod.copy(callTimeout, "__callTimeout", ctClass, null);
    ctClass.addMethod(copyMethod);

    copyMethod.setBody("{" +
            "  try {" +
            "    callTimeout($$);" +
            "  } catch (Exception e) {" +
            "    if ($1.isActive()) throw e;" +
            "  }" +
            "}");

    // Only run is instrumented, so the callTimeout call inside __callTimeout still reaches the
    // original method rather than calling itself.
    ctClass.getDeclaredMethod("run").instrument(new ExprEditor() {
      public void edit(MethodCall m) throws CannotCompileException {
        if ("callTimeout".equals(m.getMethodName())) {
          m.replace("__callTimeout($$);");
        }
      }
    });
  }

}
