/*
 * Alters a cleanup processor's deploy so that attachments are cleaned in place instead of removed,
 * and afterwards turns on EJB reloading for the deployment unit.
 */
package org.zeroturnaround.javarebel.jboss.ejb.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.jboss.reloader.JBossReloader;

public class CleanupDeploymentUnitProcessorCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // Cleaner in the replacement code below resolves through this import.
    cp.importPackage("org.zeroturnaround.javarebel.integration.generic");

    CtMethod deploy = ctClass.getDeclaredMethod("deploy");
    deploy.instrument(new ExprEditor() {

      public void edit(MethodCall m) throws CannotCompileException {
        // Every removeAttachment call inside deploy is replaced: the attachment stays in place,
        // the call now yields null, and if the stored value is a Cleaner its jrClean runs.
        if ("removeAttachment".equals(m.getMethodName())) {
          m.replace("$_ = null;"
              + "Object o = $0.getAttachment($1);"
              + "if (o != null && o instanceof Cleaner) {"
              + "  ((Cleaner)o).jrClean();"
              + "}");
        }
      }
    });
    // insertAfter runs only when deploy returns normally, after the edited body; $1 here is still
    // deploy's first argument.
    deploy.insertAfter(JBossReloader.class.getName() + ".enableEjbReloading($1.getDeploymentUnit());");
  }
}
