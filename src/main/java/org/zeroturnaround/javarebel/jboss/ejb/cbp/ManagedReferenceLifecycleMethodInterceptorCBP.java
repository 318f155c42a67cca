/*
 * Routes the reflective calls in processInvocation through an added helper, jrInvoke, which logs
 * an IllegalArgumentException with the method name and target identity before rethrowing it. The
 * helper is added first and each invoke call is replaced afterwards. The order matters because the
 * replacement source must resolve jrInvoke when it is compiled.
 */
package org.zeroturnaround.javarebel.jboss.ejb.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class ManagedReferenceLifecycleMethodInterceptorCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("java.lang.reflect");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");

    // In the helper, $1, $2 and $3 are method, target and args. Only IllegalArgumentException is
    // caught; other exceptions, including InvocationTargetException, pass through unchanged.
    ctClass.addMethod(CtMethod.make(
      "public Object jrInvoke(Method method, Object target, Object[] args) " +
                                    "throws IllegalAccessException, IllegalArgumentException, InvocationTargetException {" +
      "  try {" +
      "    return $1.invoke($2,$3);" +
      "  } catch (IllegalArgumentException e) {" +
      "    " + LoggerFactory.class.getName() + ".getLogger(\"" + "JBoss-EJB" + "\").error(\"Problem when invoking \" + $1.getName() + \" on \" + MiscUtil.identityToString($2), e);" +
      "    throw e;" +
      "  }" +
      "}"
    , ctClass));

    CtMethod processInvocation = ctClass.getDeclaredMethod("processInvocation");
    processInvocation.instrument(new ExprEditor() {
      @Override
      public void edit(MethodCall m) throws CannotCompileException {
        // This matches any call named invoke in processInvocation. The replacement assumes the
        // receiver and the two arguments fit jrInvoke's Method, Object and Object[] parameters.
        if ("invoke".equals(m.getMethodName())) {
          m.replace("$_ = jrInvoke($0, $1, $2);");
        }
      }
    });
  }

}
