/*
 * Rewrites the processInvocation method of a field-injection interceptor so that a field already
 * holding a non-null object is left alone while a reinjection or a reload of the deployment unit
 * is under way. Each getReference call inside processInvocation is swapped for a guarded block.
 * The block casts the invocation context's private data for Component to JrDeploymentUnitHolder to
 * find the deployment unit, then asks JBossReloader whether to skip injection.
 */
package org.zeroturnaround.javarebel.jboss.ejb.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.jboss.base.JrDeploymentUnitHolder;
import org.zeroturnaround.javarebel.jboss.reloader.JBossReloader;

public class ManagedReferenceFieldInjectionInterceptorCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // These imports let the injected source name Component, the deployment types and the
    // reflection types without package prefixes.
    cp.importPackage("java.lang.reflect");
    cp.importPackage("org.jboss.as.server.deployment");
    cp.importPackage("org.jboss.as.ee.component");
    
    CtMethod m = ctClass.getDeclaredMethod("processInvocation");

    m.instrument(new ExprEditor() {
      @Override
      public void edit(MethodCall m) throws CannotCompileException {
        // The replacement relies on variables named context, field and target being visible in
        // processInvocation. Returning context.proceed() leaves processInvocation at once, so
        // getReference and the new assignment are skipped. A primitive or null field still goes
        // through getReference as usual.
        if ("getReference".equals(m.getMethodName())) {
            // While reloading, keep an already injected non-primitive field instead of injecting again
            m.replace("Object deploymentUnit = ((" + JrDeploymentUnitHolder.class.getName() + ") context.getPrivateData(Component.class)).getDeploymentUnit();" +

                      "if (" + JBossReloader.class.getName() + ".isReinjecting() || " +
                             JBossReloader.class.getName() + ".isReloadInProgress(deploymentUnit)) {" +
                      "  Object existingInjection = field.get(target);" +
                      "  if (!field.getType().isPrimitive() && existingInjection != null) {" +
                      "    return context.proceed();" +
                      "  }" +
                      "}" + 
                      "$_ = $proceed($$);");
        }
      }
    });
  }

}
