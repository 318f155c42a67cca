/*
 * Hooks the deployer chain's addDeploymentProcessor so that every processor added outside the
 * CLEANUP phase is also reported to JBossReloader, with its subsystem name, phase, phase ordinal,
 * priority and processor. Two shapes of the method are handled, and the inserted code picks
 * argument positions according to the shape that was found.
 */
package org.zeroturnaround.javarebel.jboss.ejb.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.jboss.ejb.JBossVersionUtil;
import org.zeroturnaround.javarebel.jboss.reloader.JBossReloader;

public class DeployerChainAddHandlerCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    JBossVersionUtil.importEjbPluginPackages(cp);
    cp.importPackage("org.jboss.as.server.deployment.reflect");
    cp.importPackage("org.jboss.as.server.deployment.annotation");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.jboss.as.server.deployment");

    CtMethod addDeploymentProcessor = null;
    // True when the four-argument overload, which takes a subsystem name first, exists; that name
    // moves each later argument one position to the right.
    boolean isJboss610e = false;
    try {

      CtClass[] params = new CtClass[] {
          cp.get(String.class.getName()), // ssName
          cp.get("org.jboss.as.server.deployment.Phase"), // phase
          cp.get(int.class.getName()), // priority
          cp.get("org.jboss.as.server.deployment.DeploymentUnitProcessor") // processor
      };

      addDeploymentProcessor = ctClass.getDeclaredMethod("addDeploymentProcessor", params);
      isJboss610e = true;
    } catch (NotFoundException e) {
      // old version
      addDeploymentProcessor = ctClass.getDeclaredMethod("addDeploymentProcessor");
    }

    // Example: in the four-argument form the call becomes registerProcessor($1, $2, $2.ordinal(),
    // $3, $4); in the old form it becomes registerProcessor(null, $1, $1.ordinal(), $2, $3).
    // CLEANUP-phase processors are skipped here but are still added, because the original body
    // runs after this code.
    addDeploymentProcessor.insertBefore("Phase p = $" + (isJboss610e ? "2" : "1") + ";"
        + "if (!Phase.CLEANUP.equals(p)) {"
        + "  String ssName = " + (isJboss610e ? "$1" : "null") + ";"
        + "  " + JBossReloader.class.getName() + ".registerProcessor(ssName, p, p.ordinal(), $"
        + (isJboss610e ? "3" : "2") + ", (DeploymentUnitProcessor) $" + (isJboss610e ? "4" : "3") + ");"
        + "}");
  }
}
