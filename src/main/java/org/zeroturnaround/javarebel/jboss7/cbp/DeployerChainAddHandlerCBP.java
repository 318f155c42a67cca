/*
 * Rewrites the class that declares addDeploymentProcessor so that the method returns early,
 * skipping its original body, when given a reflection index cleanup processor or, where that class
 * exists in the pool, an annotation index cleanup processor. process finds the method by its exact
 * four-parameter signature and leaves the class untouched if it is absent.
 */
package org.zeroturnaround.javarebel.jboss7.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class DeployerChainAddHandlerCBP extends JavassistClassBytecodeProcessor {
  /**
   * Javassist source text for a logger call, built from LoggerFactory's class name;
   * loggerFactoryClass is still null during this initializer, so loadClass runs.
   */
  private static final String LOGGER = new StringBuffer().append((DeployerChainAddHandlerCBP.loggerFactoryClass == null ? (DeployerChainAddHandlerCBP.loggerFactoryClass = loadClass("org.zeroturnaround.javarebel.LoggerFactory")) : DeployerChainAddHandlerCBP.loggerFactoryClass).getName()).append(".getLogger(\"JBoss\")").toString();
  static Class loggerFactoryClass;
  static Class stringClass;
  
  public void process (final ClassPool cp, final ClassLoader cl, CtClass ctClass)
    throws Exception {
    // Lets the injected source name the cleanup processors and LoggerFactory's package
    // unqualified.
    cp.importPackage("org.jboss.as.server.deployment.reflect");
    cp.importPackage("org.jboss.as.server.deployment.annotation");
    cp.importPackage("org.zeroturnaround.javarebel");
    CtMethod addDeploymentProcessor = null;
    try {
      CtClass[] params = {
                         cp.get(( stringClass == null ? (stringClass = loadClass("java.lang.String")) : stringClass).getName()),
                         cp.get("org.jboss.as.server.deployment.Phase"),
                         cp.get(int.class.getName()),
                         cp.get("org.jboss.as.server.deployment.DeploymentUnitProcessor")
      };
      // Any lookup failure, such as a missing parameter class, leaves the method null.
      addDeploymentProcessor = ctClass.getDeclaredMethod("addDeploymentProcessor", params);
    } catch (Exception e) {}
    if (addDeploymentProcessor != null) {
      // Versions without CleanupAnnotationIndexProcessor only skip the reflection index cleanup
      boolean isJboss60e = true;
      try {
        cp.get("org.jboss.as.server.deployment.annotation.CleanupAnnotationIndexProcessor");
        isJboss60e = false;
      } catch (Exception e) {}
      // $4 is the DeploymentUnitProcessor argument.
      addDeploymentProcessor.insertBefore("{" +
      		"if($4 instanceof CleanupReflectionIndexProcessor " + (isJboss60e ? "" : "|| $4 instanceof CleanupAnnotationIndexProcessor") +
      		"){" +
          " " + LOGGER + ".debug(\"skipping cleanup\");" +
      		"     return;" +
      		"}" +
      		"}");
    }
    
  }
  
  static Class loadClass(String className) {
    try {
      return Class.forName(className);
    } catch (ClassNotFoundException exception) {
      // Turns the checked exception into an Error, keeping the cause.
      throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(exception);
    }
  }
  
}
