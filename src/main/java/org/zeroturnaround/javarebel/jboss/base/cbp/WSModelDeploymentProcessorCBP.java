/*
 * Before the JBoss web-services deploy step handles a deployment unit that is being reloaded,
 * removes the unit's WSAttachmentKeys.DEPLOYMENT_KEY attachment, so internalDeploy does not find
 * one still attached; outside a reload the method runs unchanged.
 */
package org.zeroturnaround.javarebel.jboss.base.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.jboss.reloader.JBossReloader;

public class WSModelDeploymentProcessorCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("org.jboss.as.webservices.util");
    ctClass.getDeclaredMethod("internalDeploy")
      .insertBefore("if (" + JBossReloader.class.getName() + ".isReloadInProgress($1.getDeploymentUnit())) {" +
        "  $1.getDeploymentUnit().removeAttachment(WSAttachmentKeys.DEPLOYMENT_KEY);" +
        "}");
  }
}
