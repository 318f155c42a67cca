/*
 * Patches a processor's deploy method so it returns at once, doing nothing, while a reload of the
 * same deployment unit is in progress.
 */
package org.zeroturnaround.javarebel.jboss.ejb.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.jboss.reloader.JBossReloader;

public class CacheDependenciesProcessorCBP extends CacheAwareJavassistClassBytecodeProcessor {
  
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    
    CtMethod deploy = ctClass.getDeclaredMethod("deploy");
    
    // $1 is deploy's first argument, and its deployment unit is what JBossReloader checks. The
    // lookup is by name only, so if the class has several deploy overloads, Javassist patches the
    // first one it finds.
    deploy.insertBefore("if ("+JBossReloader.class.getName()+".isReloadInProgress($1.getDeploymentUnit())) {"
        + "  return;"
        + "}");

  }
}
