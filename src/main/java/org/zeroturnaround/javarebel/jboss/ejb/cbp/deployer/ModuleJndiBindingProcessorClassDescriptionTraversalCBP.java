/*
 * Gives ModuleJndiBindingProcessor a copy of its addJndiBinding method, named __jrAddJndiBinding,
 * with one extra trailing Class parameter. It then rewrites the handle method of the processed
 * inner class, reached through this$0, so each addJndiBinding call there goes to the copy with
 * currentClass appended. The copy is added to the pool's class so that the rewritten call compiles
 * against it.
 */
package org.zeroturnaround.javarebel.jboss.ejb.cbp.deployer;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

/**
 * {@link org.jboss.as.ee.component.deployers.ModuleJndiBindingProcessor} javassist integration.
 */
public class ModuleJndiBindingProcessorClassDescriptionTraversalCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    CtClass moduleJndiBindingProcessor = cp.get("org.jboss.as.ee.component.deployers.ModuleJndiBindingProcessor");
    CtMethod addJndiBinding = moduleJndiBindingProcessor.getDeclaredMethod("addJndiBinding");
    // A null map leaves the copied body unchanged, and the new parameter is appended last, so $$
    // followed by currentClass matches the copy's signature.
    CtMethod jrAddJndiBinding = CtNewMethod.copy(addJndiBinding, "__jrAddJndiBinding", moduleJndiBindingProcessor, null);
    jrAddJndiBinding.addParameter(cp.get(Class.class.getName()));
    moduleJndiBindingProcessor.addMethod(jrAddJndiBinding);

    CtMethod handle = ctClass.getDeclaredMethod("handle");
    handle.instrument(new ExprEditor() {
      public void edit(MethodCall m) throws CannotCompileException {
        if ("addJndiBinding".equals(m.getMethodName())) {
          m.replace("this$0.__jrAddJndiBinding($$, currentClass);");
        }
      }
    });
  }
}
