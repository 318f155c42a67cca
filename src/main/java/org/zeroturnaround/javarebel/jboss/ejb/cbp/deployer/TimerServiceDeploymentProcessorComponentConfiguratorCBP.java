/*
 * Rewrites the configure method of a JBoss component configurator at load time so that each
 * install or setTimerService call inside it is followed by registering a state cleaner for the
 * component class, when that class is reloadable. Classes that do not directly implement
 * ComponentConfigurator are left unchanged.
 */
package org.zeroturnaround.javarebel.jboss.ejb.cbp.deployer;

import java.util.Arrays;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.jboss.reloader.JBossReloader;

public class TimerServiceDeploymentProcessorComponentConfiguratorCBP extends CacheAwareJavassistClassBytecodeProcessor {

	@Override
	public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
		// Lets the injected snippets name ReloaderFactory without its package.
		cp.importPackage("org.zeroturnaround.javarebel");
		
		// Only directly declared interfaces are checked, so a configurator inheriting the
		// interface from a superclass is skipped.
		if (Arrays.stream(ctClass.getInterfaces()).noneMatch(iface -> "org.jboss.as.ee.component.ComponentConfigurator".equals(iface.getName()))) {
			return;
		}
		
		ctClass.getDeclaredMethod("configure").instrument(new ExprEditor() {
            public void edit(MethodCall m) throws CannotCompileException {
            	// Register a state cleaner for reloadable component classes once the timer service is installed or set.
                if ("install".equals(m.getMethodName())) {
                	// The installed result is kept in $_ and returned unchanged; a null result
                	// skips registration. The snippet compiles only where configure has
                	// configuration and context in scope.
                	m.replace("$_ = $proceed($$);"
                			+ "if ($_ != null && ReloaderFactory.getInstance().isReloadableClass(configuration.getComponentClass())) {"
                			+ "  " + JBossReloader.class.getName() + ".registerStateCleaner(context.getDeploymentUnit(), configuration.getComponentClass(), $_);"
                			+ "}");
                } else if ("setTimerService".equals(m.getMethodName())) {
                	// Here the cleaner receives the call's first argument, with no null check.
                	m.replace("$_ = $proceed($$);"
                			+ "if (ReloaderFactory.getInstance().isReloadableClass(configuration.getComponentClass())) {"
                			+ "  " + JBossReloader.class.getName() + ".registerStateCleaner(context.getDeploymentUnit(), configuration.getComponentClass(), $1);"
                			+ "}");
                }
            }
        });
	}
	
}
