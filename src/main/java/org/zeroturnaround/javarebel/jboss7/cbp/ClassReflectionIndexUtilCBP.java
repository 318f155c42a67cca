/*
 * Wraps each getClassIndex call inside the processed class's findMethod with debug logging on the
 * JRebel "JBoss" logger. Before the call it logs deploymentReflectionIndex, clazz,
 * methodIdentifier and the call target ($0). It then runs the original call through $proceed($$)
 * with the same arguments, keeps the result in $_, and logs that result afterwards.
 */
package org.zeroturnaround.javarebel.jboss7.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class ClassReflectionIndexUtilCBP extends JavassistClassBytecodeProcessor {

  /**
   * Java source text, not a logger: it is spliced into the injected code, so each log line there
   * runs getLogger again.
   */
  private static final String LOGGER_STR = LoggerFactory.class.getName() + ".getLogger(\"JBoss\")";

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    org.zeroturnaround.bundled.javassist.CtMethod findMethod = ctClass.getDeclaredMethod("findMethod");
    findMethod.instrument(
      new ExprEditor() {
        public void edit(MethodCall m) throws CannotCompileException {
          if (("getClassIndex").equals(m.getMethodName())) {
            m.replace(
                "{" +
                    (LOGGER_STR + ".debug(\"before ClassReflectionIndexUtilCBP > \"+deploymentReflectionIndex+\" > \"+ clazz +\" > \"+methodIdentifier+\" this: \"+$0);") +
                    "   $_ = $proceed($$);"+
                    (LOGGER_STR + ".debug(\"after ClassReflectionIndexUtilCBP >\"+$_);") +
                    "}");
          }
        }
      }
    );

  }

}
