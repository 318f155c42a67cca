/*
 * Hooks the construct method so that, when its second argument is a class event listener, it is
 * weakly registered for dependency reloads of the first argument's whole reloadable class
 * hierarchy.
 */
package org.zeroturnaround.javarebel.jboss.ejb.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.javarebel.integration.support.CBPs;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class EJBProxyInterceptorInformationCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // The weak synchronized set lets each class register at most once while it stays reachable.
    // add returns false for a class already present, so the listener is then skipped.
    CBPs.process(cp, ctClass)
      .importPackage("org.zeroturnaround.javarebel")
      .importPackage("org.zeroturnaround.javarebel.integration.util")
      .importPackage("java.util")
      .addField("private static final Set registeredListeners = Collections.synchronizedSet(WeakUtil.createWeakHashSet());")
      .insertAfter("construct", ""
        + "if ($2 instanceof ClassEventListener && registeredListeners.add($1)) { "
        + " Set allClasses = ReloaderUtil.getReloadableClassHierarchy($1);"
        + " ReloaderFactory.getInstance().addDependencyReloadListener($1, (Class[])allClasses.toArray(new Class[0]), WeakUtil.weak((ClassEventListener) $2));"
        + "}");
  }

}
