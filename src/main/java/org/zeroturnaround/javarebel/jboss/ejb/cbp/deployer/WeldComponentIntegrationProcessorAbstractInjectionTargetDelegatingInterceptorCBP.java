/*
 * Prepends a check to processInvocation. While a reload is in progress for the component's
 * deployment unit, it logs the skip and hands straight on to the next interceptor, so the method's
 * own postConstruct work does not run.
 */
package org.zeroturnaround.javarebel.jboss.ejb.cbp.deployer;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.jboss.base.JrDeploymentUnitHolder;
import org.zeroturnaround.javarebel.jboss.reloader.JBossReloader;

/**
 * WeldComponentIntegrationProcessor.AbstractInjectionTargetDelegatingInterceptor javassist integration.
 */
public class WeldComponentIntegrationProcessorAbstractInjectionTargetDelegatingInterceptorCBP extends CacheAwareJavassistClassBytecodeProcessor {

  /**
   * The deployment unit comes from the Component stored as the invocation's private data, which is
   * cast to JrDeploymentUnitHolder. A null unit falls through to the original body.
   */
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // Both imports let the injected source name DeploymentUnit and Component without their
    // packages.
    cp.importPackage("org.jboss.as.server.deployment");
    cp.importPackage("org.jboss.as.ee.component");
    // skip postConstruct if reload is in progress.
    ctClass.getDeclaredMethod("processInvocation").insertBefore(
        "DeploymentUnit deploymentUnit = ((" + JrDeploymentUnitHolder.class.getName() + ")$1.getPrivateData(Component.class)).getDeploymentUnit();" +
        "if (deploymentUnit != null && " + JBossReloader.class.getName() + ".isReloadInProgress(deploymentUnit)) {" +
        "  " + LoggerFactory.class.getName() + ".getLogger(\"" + "JBoss-EJB" + "\").info(\"Skip postConstruct for {}\", $1.getPrivateData(Component.class));" +
        "  return $1.proceed();" +
        "}");
  }
}
