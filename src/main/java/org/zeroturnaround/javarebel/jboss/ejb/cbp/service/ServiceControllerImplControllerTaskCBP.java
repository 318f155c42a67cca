/*
 * Adds trace logging to the run method of a controller task class: calls that run makes to
 * execute, doExecute and internalServiceError are rewritten to log through a static logger field,
 * jrLogger, which is added to the same class.
 */
package org.zeroturnaround.javarebel.jboss.ejb.cbp.service;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class ServiceControllerImplControllerTaskCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, final CtClass ctClass) throws Exception {
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");

    ctClass.addField(CtField.make("private static final Logger jrLogger = LoggerFactory.getLogger(\"JBoss\");", ctClass));

    CtMethod run = ctClass.getDeclaredMethod("run");
    run.instrument(new ExprEditor() {
      @Override
      public void edit(MethodCall m) throws CannotCompileException {
        // For execute the original call runs first so its result in $_ can be printed; the other
        // two cases log before proceeding, so their message appears even if the call throws.
        if ("execute".equals(m.getMethodName())) {
          m.replace(
            "$_ = $proceed($$);" +
              "jrLogger.trace(MiscUtil.identityToString(this$0) + \" called " + m.getMethodName() + " with \" + $_ + \" from \" + getClass().getSimpleName());"
          );
        } else if ("doExecute".equals(m.getMethodName())) {
          m.replace(
            "jrLogger.trace(MiscUtil.identityToString(this$0) + \" calles " + m.getMethodName() + " with \" + $1.size() + \" from \" + getClass().getSimpleName());" +
              "$_ = $proceed($$);"
          );
        } else if ("internalServiceError".equals(m.getMethodName())) {
          // The first argument goes to trace as a separate parameter rather than being
          // concatenated into the message.
          m.replace(
            "jrLogger.trace(MiscUtil.identityToString(this$0) + \" failed from \" + getClass().getSimpleName(), $1);" +
              "$_ = $proceed($$);"
          );
        }
      }
    });
  }

}
