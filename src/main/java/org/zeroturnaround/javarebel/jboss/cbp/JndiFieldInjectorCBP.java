/*
 * Instruments the target's inject(Object) so each call named set inside it is guarded by the
 * jboss-ejb-monitor. While the monitor is active, a field that already holds a non-null value on
 * the target is left unchanged and the skip may be logged; only null fields are written. While it
 * is inactive, the original call runs. A class without inject(Object) is left unchanged, with no
 * logger field added.
 */
package org.zeroturnaround.javarebel.jboss.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.MiscUtil;
import org.zeroturnaround.javarebel.integration.util.MonitorUtil;

public class JndiFieldInjectorCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader loader, CtClass ctClass) throws Exception {
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("java.lang.reflect");

    CtMethod m;
    try {
      // The parameter list must be exactly one java.lang.Object. An inject with any other
      // signature leads to the early return below.
      m = ctClass.getDeclaredMethod("inject", new CtClass[] { cp.get(Object.class.getName()) });
    } catch (NotFoundException ex) {
      // no inject(Object) method, nothing to instrument
      return;
    }

    // Added only after the method is found. The replacement code reads this instance field, so it
    // must exist before instrument compiles that code.
    ctClass.addField(CtField.make("Logger jrLogger = LoggerFactory.getLogger(\"JBoss\");", ctClass));

    m.instrument(new ExprEditor() {
      public void edit(MethodCall m) throws CannotCompileException {
        if ("set".equals(m.getMethodName())) {
          // In the monitored branch, any exception from reading or writing the field is caught and
          // dropped, so that field is skipped and inject continues. For example, a field holding
          // "x" makes f.get return non-null, so set is not called; a null field is written through
          // $proceed.
          m.replace("if (" + MonitorUtil.class.getName() + ".isActive(\"" + "jboss-ejb-monitor"
              + "\")) {" +
              "  try {" +
              "    Field f = $0;" +
              "    Object o = f.get($1);" +
              "    if (o == null) {" +
              "      $_ = $proceed($$);" +
              "    } else if (jrLogger.isEnabled()) {" +
              "      jrLogger.log(\"Skiping injection of \"+ f.getName() + \" on \" + " + MiscUtil.class.getName() + ".identityToString($1));" +
              "    }" +
              "  } catch (Exception e) {" +
              "  }" +
              "} else {" +
              "  $_ = $proceed($$);" +
              "}"
          );
        }
      }
    });
  }

}
