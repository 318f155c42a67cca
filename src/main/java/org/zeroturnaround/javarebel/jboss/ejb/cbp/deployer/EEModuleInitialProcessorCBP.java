/*
 * Rewrites the deploy method so that each newly constructed EEModuleDescription is first linked to
 * its deployment unit through the JrDeploymentUnitHolder interface. It is then registered as a
 * state cleaner for that same unit.
 */
package org.zeroturnaround.javarebel.jboss.ejb.cbp.deployer;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.NewExpr;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.jboss.ejb.JBossVersionUtil;
import org.zeroturnaround.javarebel.jboss.reloader.JBossReloader;

/**
 * Links a new module description to its deployment unit and registers it for state cleanup.
 */
public class EEModuleInitialProcessorCBP extends CacheAwareJavassistClassBytecodeProcessor {
    @Override
    public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
        JBossVersionUtil.importEjbPluginPackages(cp);
        // Imported so that short names in the injected code resolve.
        cp.importPackage("org.jboss.invocation");
        
        CtMethod deploy = ctClass.getDeclaredMethod("deploy");
        
        deploy.instrument(new ExprEditor() {
            public void edit(NewExpr e) throws CannotCompileException {
                if ("org.jboss.as.ee.component.EEModuleDescription".equals(e.getClassName())) {
                    // Construction runs unchanged; linking comes before registration. If the
                    // constructed class does not implement JrDeploymentUnitHolder, the cast fails
                    // at runtime.
                    e.replace("$_ = $proceed($$);((JrDeploymentUnitHolder) $_).setDeploymentUnit(deploymentUnit);" +
                            JBossReloader.class.getName() +
                            ".registerStateCleaner(deploymentUnit, $_);");
                }
            }
        });
    }
}
