/*
 * Uses Javassist to rewrite the server's deploy method so that a repeated deployment of the same
 * unit reuses the application description and component registry already attached to that unit,
 * instead of building new ones. While a reload is in progress for the unit, every call named
 * install in deploy is skipped. A call is also prepended that registers the deploy method's first
 * argument as the phase context of its deployment unit. The injected source uses a local named
 * deploymentUnit, so deploy must declare one under that name.
 */
package org.zeroturnaround.javarebel.jboss.ejb.cbp.deployer;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.bundled.javassist.expr.NewExpr;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.jboss.ejb.JBossVersionUtil;
import org.zeroturnaround.javarebel.jboss.reloader.JBossReloader;

/**
 * Reuses the application description and component registry already attached
 * to the deployment unit, and skips service installation during reload.
 */
public class ComponentAggregationProcessorCBP extends CacheAwareJavassistClassBytecodeProcessor {
    @Override
    public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
        // Imports resolve the short names used in the injected source strings, such as
        // EEApplicationDescription, Attachments and JrDeploymentUnitHolder. Without them the
        // replacement code would not compile.
        JBossVersionUtil.importEjbPluginPackages(cp);
        cp.importPackage("org.jboss.as.ee.component");

        // getDeclaredMethod throws if deploy is absent, and that makes the whole processing fail.
        CtMethod deploy = ctClass.getDeclaredMethod("deploy");

        deploy.instrument(new ExprEditor() {
            public void edit(NewExpr e) throws CannotCompileException {
                // On a first deployment the attachment is null, so the object is constructed
                // normally and linked to its unit. The cast means the constructed class must
                // implement JrDeploymentUnitHolder. On later deployments the stored instance is
                // returned and the constructor never runs.
                if ("org.jboss.as.ee.component.EEApplicationDescription".equals(e.getClassName())) {
                    e.replace(
                            "EEApplicationDescription appDescr = (EEApplicationDescription) " +
                            "deploymentUnit.getAttachment(Attachments.EE_APPLICATION_DESCRIPTION);" +
                            "if (appDescr == null) {  $_ = $proceed($$);" +
                            "  ((JrDeploymentUnitHolder) $_).setDeploymentUnit(deploymentUnit);} else {  $_ = appDescr;}"
                    );
                } else if ("org.jboss.as.ee.component.ComponentRegistry".equals(e.getClassName())) {
                    // Same reuse rule as above but without the holder cast: a registry already
                    // attached to the unit replaces the new one.
                    e.replace(
                            "ComponentRegistry compReg = (ComponentRegistry) " +
                            "deploymentUnit.getAttachment(Attachments.COMPONENT_REGISTRY);" +
                            "if (compReg == null) {  $_ = $proceed($$);} else {  $_ = compReg;}"
                    );
                }
            }

            public void edit(MethodCall m) throws CannotCompileException {
                if ("install".equals(m.getMethodName())) {
                    // When the install is skipped, $_ keeps its default value, so the caller sees
                    // null instead of the installed result.
                    m.replace("{  if (!" + JBossReloader.class.getName() +
                            ".isReloadInProgress(deploymentUnit)) " +
                            "    $_ = $proceed($$);}");
                }
            }
        });
        
        // insertBefore places this ahead of everything in deploy, so the context is registered
        // before any reused attachment is looked up. $1 must expose getDeploymentUnit.
        deploy.insertBefore(JBossReloader.class.getName() +
            ".registerDeploymentPhaseContext($1.getDeploymentUnit(), $1);");
    }
}
