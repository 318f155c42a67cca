/*
 * Adds boot-time tracing to an operation step handler's execute method. After each nested execute
 * call it logs that call's first argument, and it logs before and after each await call. The log
 * text names getRuntimeStep.
 */
package org.zeroturnaround.javarebel.jboss.ejb.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class OperationStepHandlerCBP extends CacheAwareJavassistClassBytecodeProcessor {

  /**
   * This is source text, not a logger object. It is spliced into each injected statement and
   * compiles only because org.zeroturnaround.javarebel is imported into the pool.
   */
  private static final String JR_LOG = "LoggerFactory.getLogger(\"JBoss-EJB\")";

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("org.zeroturnaround.javarebel");

    CtMethod m = ctClass.getDeclaredMethod("execute");
    m.instrument(new ExprEditor() {
      @Override
      public void edit(MethodCall m) throws CannotCompileException {
        if ("execute".equals(m.getMethodName())) {
          m.replace(
            "{" +
            "  $_ = $proceed($$);" +
            JR_LOG + ".infoEcho(\"Executing ParallelBootTask in getRuntimeStep \" + $1.toString());" +
            "}"
          );
        } else if ("await".equals(m.getMethodName())) {
          m.replace(
               JR_LOG + ".infoEcho(\"calling preparedLatch await in getRuntimeStep method \");" +
               "$_ = $proceed($$);" +
               JR_LOG + ".infoEcho(\"finished calling preparedLatch await in getRuntimeStep method \");"
          );
        }
      }
    });
  }

}
