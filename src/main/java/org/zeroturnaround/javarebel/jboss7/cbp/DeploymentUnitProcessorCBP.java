package org.zeroturnaround.javarebel.jboss7.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.jboss.ejb.JBossVersionUtil;

public class DeploymentUnitProcessorCBP extends JavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // The return happens on WildFly 8 or newer, so only older servers get the empty body.
    boolean olderThanWildFly8 = !JBossVersionUtil.isWildFly8orNewer(cp);
    if (!olderThanWildFly8) {
      return;
    }
    // Disable the deployment step
    CtMethod deploy = ctClass.getDeclaredMethod("deploy");
    // With an empty body, deploy has no effect for every deployment unit on those versions.
    deploy.setBody("{}");
  }

}
