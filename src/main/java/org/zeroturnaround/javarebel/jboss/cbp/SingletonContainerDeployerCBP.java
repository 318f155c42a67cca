/*
 * Makes the singleton container deployer implement JrSingletonContainerDeployer, so that injectors
 * for a container can be set up again from outside. The added method finds the injection manager
 * and switchboard barrier attached to the deployment unit, then calls the deployer's own
 * setupInjectors.
 */
package org.zeroturnaround.javarebel.jboss.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.jboss.JrSingletonContainerDeployer;

public class SingletonContainerDeployerCBP extends CacheAwareJavassistClassBytecodeProcessor {

	public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
		// The interface must be added before jrSetupInjectors, so that the method implements it.
		ctClass.addInterface(cp.get(JrSingletonContainerDeployer.class.getName()));
		// Parameters are typed Object so callers need no JBoss types. Wrong argument types fail
		// with ClassCastException. Missing attachments are passed on as null.
		CtMethod jrSetupInjectors = CtNewMethod.make("public void jrSetupInjectors(Object container, Object deploymentUnit) {" +
		   "  org.jboss.ejb3.singleton.aop.impl.AOPBasedSingletonContainer aopc = (org.jboss.ejb3.singleton.aop.impl.AOPBasedSingletonContainer)container;" +
		   "  org.jboss.deployers.structure.spi.DeploymentUnit unit = (org.jboss.deployers.structure.spi.DeploymentUnit)deploymentUnit;" +
		   "  org.jboss.injection.manager.spi.InjectionManager injectionManager = " +
		   "    (org.jboss.injection.manager.spi.InjectionManager)unit.getAttachment(org.jboss.injection.manager.spi.InjectionManager.class);" +
		   "  org.jboss.switchboard.spi.Barrier switchBoard = (org.jboss.switchboard.spi.Barrier)unit.getAttachment(org.jboss.switchboard.spi.Barrier.class);" +
		   "  setupInjectors(unit, aopc, injectionManager, switchBoard);" +
		   "}", ctClass);
		ctClass.addMethod(jrSetupInjectors);
	}
}
