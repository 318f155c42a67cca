/*
 * Adds trace logging before each inform call made by the execute method of a dependencies
 * controller task, naming the enclosing controller via this$0 and the target. The editor sees
 * calls in bytecode order and keeps one flag: the first inform found is logged as a call into a
 * dependency, and every later one as a call into a parent.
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

public class ServiceControllerImplDependenciesControllerTaskCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, final CtClass ctClass) throws Exception {
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");

    ctClass.addField(CtField.make("private static final Logger jrLogger = LoggerFactory.getLogger(\"JBoss\");", ctClass));

    CtMethod execute = ctClass.getDeclaredMethod("execute");
    execute.instrument(new ExprEditor() {
      // Shared across all edit callbacks of this editor and never reset, so only one call site per
      // instrumentation gets the dependency message.
      boolean isFirst = true;
      public void edit(MethodCall m) throws CannotCompileException {
        if ("inform".equals(m.getMethodName())) {
          if (isFirst) {
            isFirst = false;
            // Reads getDependencyController() from the first argument, which must declare that
            // method for this snippet to compile.
            m.replace(
              "jrLogger.trace(\"Calling from \" + MiscUtil.identityToString(this$0) + \" into dependency \" + MiscUtil.identityToString($1.getDependencyController()) + \" with \" + getClass().getSimpleName());" +
                "$_ = $proceed($$);"
            );
          } else {
            m.replace(
              "jrLogger.trace(\"Calling from \" + MiscUtil.identityToString(this$0) + \" into parent \" + MiscUtil.identityToString($1) + \" with \" + getClass().getSimpleName());" +
                "$_ = $proceed($$);"
            );
          }
        }
      }
    });
  }

}
