/*
 * Makes the application description accept a component again during a reload. The class first
 * receives the deployment-unit holder implementation, which supplies getDeploymentUnit.
 * addComponent is then prefixed so that, while a reload of that unit is in progress, the
 * component's name entry and the entry for each of its view class names are removed before the
 * original code registers it.
 */
package org.zeroturnaround.javarebel.jboss.ejb.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.jboss.base.JrDeploymentUnitHolder;
import org.zeroturnaround.javarebel.jboss.reloader.JBossReloader;

public class EEApplicationDescriptionCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("java.util");
    cp.importPackage("org.jboss.as.server.deployment");
    cp.importPackage("org.jboss.as.ee.component");

    JrDeploymentUnitHolder.IMPLEMENT.process(cp, cl, ctClass);

    CtMethod addComponent = ctClass.getDeclaredMethod("addComponent");
    // Entries are dropped before the original body runs, so it finds no earlier entry under these
    // keys; outside a reload nothing changes.
    addComponent.insertBefore(
        "if (" + JBossReloader.class.getName() + ".isReloadInProgress(getDeploymentUnit())) {" +
        "  componentsByName.remove($1.getComponentName());" +
        "  Set set = description.getViews();" +
        "  Iterator it = set.iterator();" +
        "  while (it.hasNext()) {" +
        "    ViewDescription viewDescription = (ViewDescription) it.next();" +
        "    componentsByViewName.remove(viewDescription.getViewClassName());" +
        "  }" +
        "}"
    );
  }
}
