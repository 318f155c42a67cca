/*
 * Wraps each install call in the processor's deploy method in a reload check. The check uses the
 * name deploymentUnit, which must resolve when Javassist compiles the replacement.
 */
package org.zeroturnaround.javarebel.jboss.base.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.jboss.reloader.JBossReloader;

/**
 * Skips the install call in deploy while a reload is in progress for the deployment unit.
 */
public class DiscoveryRegistrationProcessorCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool classPool, ClassLoader classLoader, CtClass ctClass) throws Exception {
    ctClass.getDeclaredMethod("deploy").instrument(new ExprEditor() {
        public void edit(MethodCall m) throws CannotCompileException {
            if ("install".equals(m.getMethodName())) {
              // When the call is skipped, $_ keeps its default value (null or zero), so deploy
              // goes on with that as the result of install.
              m.replace(
                      "if (!" + JBossReloader.class.getName() + ".isReloadInProgress(deploymentUnit)) {" +
                      "  $_ = $proceed($$);" +
                      "}");
            }
        }
    });
  }
}
