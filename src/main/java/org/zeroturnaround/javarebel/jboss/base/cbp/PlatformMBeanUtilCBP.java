package org.zeroturnaround.javarebel.jboss.base.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

/**
 * Replaces a null stack trace element file name with "unknown".
 */
public class PlatformMBeanUtilCBP extends CacheAwareJavassistClassBytecodeProcessor {

  /**
   * Keeps a detyped stack trace element from carrying a null file name.
   */
  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    CtMethod mth = ctClass.getDeclaredMethod("getDetypedStackTraceElement");

    /**
     * $_ = $proceed($$). Evaluate the parameters of the method call,
     * call the method, and store the value returned by the method in $_.
     */
    mth.instrument(new ExprEditor() {
      public void edit(MethodCall m) throws CannotCompileException {
        // Only getFileName calls are rewritten; every other call in the method is untouched.
        if ("getFileName".equals(m.getMethodName())) {
          m.replace("$_ = $proceed($$);"
              + "if ($_ == null) {"
              + "  $_ = \"unknown\";"
              + "}");
        }
      }
    });
  }
}
