/*
 * Rewrites the deploy method so that, while a reload is in progress, a call named install runs
 * only if the service registry has no control point service under the name built from that call's
 * second and third arguments.
 */
package org.zeroturnaround.javarebel.jboss.ejb.cbp.deployer;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.jboss.reloader.JBossReloader;

/**
 * During reload, skips installing the control point service when it is already registered.
 */
public class EJBComponentSuspendDeploymentUnitProcessorCBP extends CacheAwareJavassistClassBytecodeProcessor {
    @Override
    public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
        // Imported so that ControlPointService resolves in the injected condition.
        cp.importPackage("org.wildfly.extension.requestcontroller");
        
        CtMethod deploy = ctClass.getDeclaredMethod("deploy");
        
        deploy.instrument(new ExprEditor() {
            public void edit(MethodCall m) throws CannotCompileException {
                if ("install".equals(m.getMethodName())) {
                    // Outside a reload, the install always runs. During a reload, it runs only
                    // when getService returns null for that name. The check uses a deploy local
                    // named context, and when the install is skipped, $_ keeps its default.
                    m.replace("{  if (!" + JBossReloader.class.getName() +
                            ".isReloadInProgress(deploymentUnit) || " +
                            "context.getServiceRegistry().getService(ControlPointService.serviceName($2, $3)) == null) {    " +
                            "$_ = $proceed($$);  }}");
                }
            }
        });
    }
}
