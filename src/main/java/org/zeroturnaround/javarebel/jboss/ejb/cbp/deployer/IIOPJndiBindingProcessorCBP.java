/*
 * Rewrites the deploy method so that, during a reload, bindService runs only when no service is
 * registered under its second argument's name with an ORB segment appended.
 */
package org.zeroturnaround.javarebel.jboss.ejb.cbp.deployer;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.jboss.ejb.JBossVersionUtil;
import org.zeroturnaround.javarebel.jboss.reloader.JBossReloader;

/**
 * During reload, skips binding the ORB service when it is already registered.
 */
public class IIOPJndiBindingProcessorCBP extends CacheAwareJavassistClassBytecodeProcessor {
    @Override
    public void process(ClassPool cp, ClassLoader cl,  CtClass ctClass) throws Exception {
        JBossVersionUtil.importEjbPluginPackages(cp);
        // The imports let names in the injected source resolve.
        cp.importPackage("org.jboss.as.ee.component");

        ctClass.getDeclaredMethod("deploy").instrument(
                new ExprEditor() {
                    public void edit(MethodCall m) throws CannotCompileException {
                        if ("bindService".equals(m.getMethodName())) {
                            // The second argument is used as a service name, and appending ORB
                            // gives its child name for the lookup. $proceed is called without
                            // storing a result, so this assumes bindService returns void. Outside
                            // a reload, the binding always happens.
                            m.replace("if (!" + JBossReloader.class.getName() + 
                            ".isReloadInProgress(deploymentUnit) || " +
                            "phaseContext.getServiceRegistry().getService($2.append(new String[] { \"ORB\" })) == null" +
                            ") {  $proceed($$);}");
                        }
                    }
                });
    }
}
