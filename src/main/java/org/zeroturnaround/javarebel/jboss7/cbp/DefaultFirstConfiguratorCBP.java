/*
 * Gives ViewConfiguration an empty jrAddConf hook. It then rewrites the processed class's
 * configure method so each ViewConfigurator.configure call in it is followed by jrAddConf on that
 * call's fourth argument, passing the configurator and the call's first and third arguments.
 */
package org.zeroturnaround.javarebel.jboss7.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class DefaultFirstConfiguratorCBP extends JavassistClassBytecodeProcessor {
  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // Needed so the hook's simple type names compile.
    cp.importPackage("org.jboss.as.ee.component");
    cp.importPackage("org.jboss.as.server.deployment");
    // Add an empty hook to ViewConfiguration
    CtClass viewConfClass = cp.get("org.jboss.as.ee.component.ViewConfiguration");
    viewConfClass.addMethod(CtNewMethod.make(
        "public void jrAddConf(ViewConfigurator configurator, DeploymentPhaseContext dpc, ViewDescription view) {}", viewConfClass));

    // After each ViewConfigurator.configure call, pass the configurator to the view configuration's hook
    ctClass.getDeclaredMethod("configure").instrument(
        new ExprEditor() {
          public void edit(MethodCall m) throws CannotCompileException {
            // Matching on both method name and declaring class leaves other configure calls
            // untouched.
            if (("configure").equals(m.getMethodName()) && ("org.jboss.as.ee.component.ViewConfigurator").equals(m.getClassName())) {
              // $proceed runs first, so the hook is called only after the configurator has
              // finished its own configure step.
              m.replace("" +
                  "{" +
                    "  $_ = $proceed($$);"+
                    "  $4.jrAddConf($0, $1, $3);"+
                  "}"
              );
            }
          }
        }
    );
  }
}
