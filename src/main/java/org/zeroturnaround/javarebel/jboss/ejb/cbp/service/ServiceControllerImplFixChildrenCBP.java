/*
 * Rewrites execute so that each read of the children field becomes a call to getChildren on the
 * outer instance this$0.
 */
package org.zeroturnaround.javarebel.jboss.ejb.cbp.service;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.FieldAccess;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class ServiceControllerImplFixChildrenCBP extends CacheAwareJavassistClassBytecodeProcessor{
  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    ctClass.getDeclaredMethod("execute").instrument(new ExprEditor() {
      @Override
      public void edit(FieldAccess f) throws CannotCompileException {
        // Writes to children are left untouched. Only reads are redirected, so the value assigned
        // comes from whatever getChildren returns.
        if ("children".equals(f.getFieldName()) && f.isReader()) {
          f.replace("$_ = this$0.getChildren();");
        }
      }
    });
  }
}
