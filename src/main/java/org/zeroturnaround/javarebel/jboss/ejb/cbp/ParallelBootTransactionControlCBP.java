/*
 * Adds tracing to a parallel boot transaction control object. It adds a toString listing the three
 * latches and logs the first operationFailed call. Inside operationPrepared it logs after the
 * countDown, await and transactionInterrupted calls, and it logs after operationCompleted returns.
 * Each log line concatenates this, so it goes through the added toString.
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

public class ParallelBootTransactionControlCBP extends CacheAwareJavassistClassBytecodeProcessor {

  private static final String JR_LOG = "LoggerFactory.getLogger(\"JBoss-EJB\")";

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("org.zeroturnaround.javarebel");

    // Each latch is printed with its own toString.
    ctClass.addMethod(CtNewMethod.make(
      "public String toString() {" + 
      "   return \"preparedLatch=\"+preparedLatch+\", committedLatch=\"+committedLatch+\", completeLatch=\"+completeLatch; " + 
      "}"
    , ctClass));

    // Logs the first failure signal only: signalled is still false before the original body runs.
    ctClass.getDeclaredMethod("operationFailed").insertBefore(
      "if (!signalled) {" +
      JR_LOG + ".infoEcho(\"operationFailed on ParallelBootTransactionControl\" + this + \", \" +  $1);" +
      "}"
    );

    // Each log follows the matched call, so nothing is logged when that call throws; the
    // transactionInterrupted message appears only if that call returns.
    CtMethod operationPrepared = ctClass.getDeclaredMethod("operationPrepared");
    operationPrepared.instrument(new ExprEditor() {
      @Override
      public void edit(MethodCall m) throws CannotCompileException {
        if ("countDown".equals(m.getMethodName())) {
          m.replace(
            "$_ = $proceed($$);" + 
            JR_LOG + ".infoEcho(\"operationPrepared called on ParallelBootTransactionControl \" + this );"
          );
        } else if ("await".equals(m.getMethodName())) {
          m.replace(
            "$_ = $proceed($$);" + 
            JR_LOG + ".infoEcho(\"operationPrepared ended on ParallelBootTransactionControl \" + this );"
          );
        } else if ("transactionInterrupted".equals(m.getMethodName())) {
          m.replace(
            "$_ = $proceed($$);" + 
            JR_LOG + ".infoEcho(\"operationPrepared ended with an ERROR on ParallelBootTransactionControl \" + this );"
          );
        }
      }
    });

    // This log runs only when operationCompleted returns normally; $1 is its first argument.
    ctClass.getDeclaredMethod("operationCompleted").insertAfter(
      JR_LOG + ".infoEcho(\"operationCompleted on ParallelBootTransactionControl \" + this + \", \" +  $1);"
    );
  }

}
