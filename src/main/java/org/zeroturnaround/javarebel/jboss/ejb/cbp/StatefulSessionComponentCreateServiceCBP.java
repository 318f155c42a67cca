/*
 * Rewrites the start method of the class being loaded so that a state cleaner is registered with
 * JBossReloader each time a call named install inside start returns, but only when the reloading
 * system reports the component class as reloadable. The value returned by install stays the value
 * of the call and is also handed to the cleaner, together with the deployment unit taken from the
 * injector.
 */
package org.zeroturnaround.javarebel.jboss.ejb.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.jboss.reloader.JBossReloader;

public class StatefulSessionComponentCreateServiceCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // Lets the injected snippet refer to ReloaderFactory without its package.
    cp.importPackage("org.zeroturnaround.javarebel");

    try {
      // getDeclaredMethod throws NotFoundException when start is not declared, and the catch below
      // handles that case.
      ctClass.getDeclaredMethod("start").instrument(new ExprEditor() {
        public void edit(MethodCall m) throws CannotCompileException {
          // The match is by method name only, so every call named install inside start is
          // rewritten, whatever its owner or signature.
          if ("install".equals(m.getMethodName())) {
            // after install, register a state cleaner for reloadable component classes
            m.replace("$_ = $proceed($$);" +
                    "if (ReloaderFactory.getInstance().isReloadableClass(getComponentClass())) {  " +
                    JBossReloader.class.getName() + ".registerStateCleaner(getDeploymentUnitInjector().getValue(), getComponentClass(), $_);" +
                  "}");
          }
        }
      });
    } catch (NotFoundException e) {
      // The class is then loaded without any cleaner registration.
      LoggerFactory.getLogger("JBoss-EJB").info("Older JBoss, StatefulSessionComponentCreateServiceCBP skipped");
    }
  }

}
