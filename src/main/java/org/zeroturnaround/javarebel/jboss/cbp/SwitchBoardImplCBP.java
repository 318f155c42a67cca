/*
 * Lets the switchboard be reset on reload. jrReinitialize clears contextPopulated, and while a
 * redeploy is active addENCBinding sees the context as unpopulated.
 */
package org.zeroturnaround.javarebel.jboss.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.FieldAccess;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.jboss.JrReinitialize;
import org.zeroturnaround.javarebel.jboss.util.RedeployMonitor;

public class SwitchBoardImplCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    ctClass.addInterface(cp.get(JrReinitialize.class.getName()));
    // Resetting the flag makes the next ENC population run again instead of being skipped.
    ctClass.addMethod(CtNewMethod.make("public void jrReinitialize() {" +
        "   contextPopulated = false;" +
        "}", ctClass));

    CtMethod addENCBinding = ctClass.getDeclaredMethod("addENCBinding");
    // Only contextPopulated accesses inside addENCBinding are rewritten. While
    // RedeployMonitor.isActive() is true the access yields false; otherwise the original access
    // runs through $proceed().
    addENCBinding.instrument(new ExprEditor() {
      public void edit(FieldAccess f) throws CannotCompileException {
        if ("contextPopulated".equals(f.getFieldName())) {
          f.replace("{  if (" + RedeployMonitor.class.getName() + ".isActive())" +
                    "    $_ = false;" +
                    "  else" +
                    "    $_ = $proceed();" +
                    "}");
        }
      }
    });
  }

}
