/*
 * Wraps the configure method of the component configurator so that, during each call,
 * WeldComponentIntegrationProcessor's static thread-local holds a weak reference to the deployment
 * unit taken from configure's first argument. The value is cleared once the call returns.
 */
package org.zeroturnaround.javarebel.jboss.ejb.cbp.deployer;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

/**
 * Component configurator of {@link org.jboss.as.weld.deployment.processors.WeldComponentIntegrationProcessor} javassist integration.
 */
public class WeldComponentIntegrationProcessorComponentConfiguratorCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("java.lang.ref");
    CtClass enclosingClass = cp.get("org.jboss.as.weld.deployment.processors.WeldComponentIntegrationProcessor");
    enclosingClass.addField(CtField.make("public static final ThreadLocal jrDeploymentUnit = new ThreadLocal();", enclosingClass));

    CtMethod configure = ctClass.getDeclaredMethod("configure");
    // The weak reference keeps the thread-local from holding the deployment unit strongly, and
    // removing it after the call stops the value from lingering on the thread.
    configure.insertBefore("this$0.jrDeploymentUnit.set(new WeakReference($1.getDeploymentUnit()));");
    configure.insertAfter("this$0.jrDeploymentUnit.remove();");
  }
}
