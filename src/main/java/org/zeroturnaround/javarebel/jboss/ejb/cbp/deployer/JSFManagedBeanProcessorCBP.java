/*
 * Prepends a guard to installManagedBeanComponent so that, during a reload, the method returns at
 * once when the second argument already holds a component named managed-bean. followed by the
 * first argument; for example, the name foo becomes managed-bean.foo.
 */
package org.zeroturnaround.javarebel.jboss.ejb.cbp.deployer;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.jboss.reloader.JBossReloader;

/**
 * During reload, skips installing JSF managed bean components that already exist.
 */
public class JSFManagedBeanProcessorCBP extends CacheAwareJavassistClassBytecodeProcessor {
    @Override
    public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
        ctClass.getDeclaredMethod("installManagedBeanComponent")
            .insertBefore(
                    "if (" + JBossReloader.class.getName() +
                    ".isReloadInProgress($3) && $2.hasComponent(\"managed-bean.\" + $1)) {" +
                    "  return;" +
                    "}");
    }
}
