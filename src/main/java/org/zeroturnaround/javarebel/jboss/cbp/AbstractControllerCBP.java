/*
 * Patches dependency controllers so that, while a redeploy is being monitored, install returns
 * early for a context whose name already has a registered context, keeping the existing
 * registration instead of installing another.
 */
package org.zeroturnaround.javarebel.jboss.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.jboss.util.RedeployMonitor;

public class AbstractControllerCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // Only controllers that have getRegisteredControllerContext are patched
    try {
      // The inserted check calls this method, so classes lacking it are returned unchanged.
      ctClass.getDeclaredMethod("getRegisteredControllerContext");
    } catch (NotFoundException e) {
      return;
    }

    // $1 is the ControllerContext argument; a null context or name falls through to the normal
    // install.
    ctClass.getDeclaredMethod("install", cp.get(new String[] {"org.jboss.dependency.spi.ControllerContext"})).insertBefore(
        "{" +
        "  if (" + RedeployMonitor.class.getName() + ".isActive() && $1 != null && $1.getName() != null " + // (re)deployment in progress
        "      && getRegisteredControllerContext($1.getName(), false) != null)" +
        // controller with this name is already present
        "    return;" +
        "}");
  }

}
