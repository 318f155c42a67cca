/*
 * Rewrites the deploy method so that every call named install is skipped while a reload is in
 * progress for the deploymentUnit local.
 */
package org.zeroturnaround.javarebel.jboss.ejb.cbp.deployer;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.jboss.reloader.JBossReloader;

/**
 * Skips service installation while a reload is in progress.
 */
public class EJBDefaultSecurityDomainProcessorCBP extends CacheAwareJavassistClassBytecodeProcessor {
    @Override
    public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
        ctClass.getDeclaredMethod("deploy").instrument(
                new ExprEditor() {
                    public void edit(MethodCall m) throws CannotCompileException {
                        if ("install".equals(m.getMethodName())) {
                            // Skipping leaves $_ at its default, so any code using the install
                            // result sees null.
                            m.replace("{  if (!" + JBossReloader.class.getName() + 
                            ".isReloadInProgress(deploymentUnit)) {  " +
                            "  $_ = $proceed($$);  }}");
                        }
                    }
                });
    }
}
