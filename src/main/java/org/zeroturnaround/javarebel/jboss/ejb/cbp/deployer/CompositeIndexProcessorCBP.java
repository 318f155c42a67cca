/*
 * Adds an isReloadable method that always returns true to the ResourceRoot class. It then rewrites
 * the deploy method so that, while a reload is in progress for the unit, each call named add whose
 * argument is a ResourceRoot proceeds only if that root reports itself reloadable.
 */
package org.zeroturnaround.javarebel.jboss.ejb.cbp.deployer;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.jboss.reloader.JBossReloader;

/**
 * During reload, adds only resource roots that report themselves as reloadable.
 */
public class CompositeIndexProcessorCBP extends CacheAwareJavassistClassBytecodeProcessor {
    @Override
    public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
        cp.importPackage("org.zeroturnaround.javarebel.integration.util");
        cp.importPackage("org.jboss.as.server.deployment.module");

        CtClass stub = cp.get("org.jboss.as.server.deployment.module.ResourceRoot");
        // This default makes every root pass the filter unless some other code overrides
        // isReloadable.
        stub.addMethod(CtNewMethod.make("public boolean isReloadable() { return true; }", stub));

        ctClass.getDeclaredMethod("deploy").instrument(
                new ExprEditor() {
                    public void edit(MethodCall m) throws CannotCompileException {
                        // The gate lets the call through in three cases: no reload is in progress,
                        // the argument is not a ResourceRoot, or the root is reloadable. In every
                        // other case the add is dropped and $_ keeps its default.
                        if ("add".equals(m.getMethodName())) {
                            m.replace("if (!" + JBossReloader.class.getName() +
                                ".isReloadInProgress(deploymentUnit) || !($1 instanceof ResourceRoot) || " +
                                "((ResourceRoot)$1).isReloadable()) {  $_ = $proceed($$);}");
                        }
                    }   
                });
    }
}
