/*
 * Instruments the target's set method so each call named set inside it is guarded by the
 * jboss-ejb-monitor. While the monitor is active, the field is written only if its current value
 * on the target object is null, so an existing value is kept and the skip may be logged. While it
 * is inactive, the original call runs unchanged.
 */
package org.zeroturnaround.javarebel.jboss.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.MiscUtil;
import org.zeroturnaround.javarebel.integration.util.MonitorUtil;

public class FieldBeanPropertyCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader loader, CtClass ctClass) throws Exception {
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("java.lang.reflect");
        
    // An instance field, not a static one. The replacement code reads it, so it must exist before
    // instrument compiles that code.
    ctClass.addField(CtField.make("Logger jrLogger = LoggerFactory.getLogger(\"JBoss\");", ctClass));

    ctClass.getDeclaredMethod("set").instrument(new ExprEditor() {
      public void edit(MethodCall m) throws CannotCompileException {
        // $0 is the Field receiving the call, $1 the object written to, and $_ the call's result.
        if ("set".equals(m.getMethodName())) {
          m.replace("if (" + MonitorUtil.class.getName() + ".isActive(\"" + "jboss-ejb-monitor"
              + "\")) {" +
              "  Field f = $0;" +
              "  Object o = f.get($1);" +
              "  if (o == null) {" +
              "    $_ = $proceed($$);" +
              "  } else if (jrLogger.isEnabled()) {" +
              "    jrLogger.log(\"Skiping injection of \"+ f.getName() + \" on \" + " + MiscUtil.class.getName() + ".identityToString($1));" +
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
