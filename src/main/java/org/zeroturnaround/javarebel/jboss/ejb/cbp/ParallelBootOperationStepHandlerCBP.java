/*
 * Instruments a parallel boot step handler with tracing and error logging. Nested execute and
 * await calls inside execute are logged, and getRuntimeStep logs its first argument on entry. The
 * instrumented execute body is then copied to a new method, __execute, and execute is replaced by
 * a wrapper that calls it and logs any failure together with the handler. The copy comes after
 * instrument, so __execute keeps the added logging; copying first would lose it once setBody
 * replaces execute.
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

public class ParallelBootOperationStepHandlerCBP extends CacheAwareJavassistClassBytecodeProcessor {

  private static final String JR_LOG = "LoggerFactory.getLogger(\"JBoss-EJB\")";

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.jboss.as.controller");

    CtMethod execute = ctClass.getDeclaredMethod("execute");
    execute.instrument(new ExprEditor() {
      @Override
      public void edit(MethodCall m) throws CannotCompileException {
        if ("execute".equals(m.getMethodName())) {
          m.replace(
            "{" +
            "  $_ = $proceed($$);" +
            JR_LOG + ".infoEcho(\"Executing ParallelBootTask \" + $1.toString());" +
            "}"
          );
        } else if ("await".equals(m.getMethodName())) {
          m.replace(
               JR_LOG + ".infoEcho(\"calling preparedLatch await in execute method\");" +
               "$_ = $proceed($$);" +
               JR_LOG + ".infoEcho(\"finished calling preparedLatch await in execute method \");"
          );
        }
      }
    });

    CtMethod getRuntimeStep = ctClass.getDeclaredMethod("getRuntimeStep");
    getRuntimeStep.insertBefore(JR_LOG + ".infoEcho($1.toString());");

    // Keep the original body under a new name and wrap it with error logging
    ctClass.addMethod(CtNewMethod.copy(execute, "__" + execute.getName(), ctClass, null));

    // RuntimeException and OperationFailedException are rethrown as they are, and any other
    // Throwable, including an Error, is wrapped in a RuntimeException. RuntimeException is caught
    // before Throwable so it is not wrapped. OperationFailedException resolves through the
    // imported org.jboss.as.controller package.
    execute.setBody(
      "{" +
      "  boolean start = true;" +
      "  try {" +
      "    __" + execute.getName() + "($$);" +
      "    start = false;" +
      "  } catch(RuntimeException e) {" +
      "    " + JR_LOG + ".error(\"We got a problem at Runtime: \" + $0, e);" +
      "    start = false;" +
      "    throw e;" +
      "  } catch(OperationFailedException oe) {" +
      "    " + JR_LOG + ".error(\"We got a problem at Operation: \" + $0, oe);" +
      "    start = false;" +
      "    throw oe;" +
      "  } catch(Throwable t) {" +
      "    " + JR_LOG + ".error(\"We got a problem at Throwable: \" + $0, t);" +
      "    start = false;" +
      "    throw new RuntimeException(t);" +
      "  } finally {" +
      "    if (start)" +
      "      " + JR_LOG + ".error(\"We got a problem at: \" + $0, new RuntimeException());" +
      "  }" +
      "}"
    );
  }

}
