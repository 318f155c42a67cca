package org.zeroturnaround.javarebel.jboss.base.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.jboss.reloader.JBossReloader;

/**
 * Hands the RESTEasy servlet dispatcher to the reloader once init has set it up, so the JAX-RS
 * reloader of its deployment can register resources and providers that appear or change later.
 */
public class HttpServletDispatcherCBP extends CacheAwareJavassistClassBytecodeProcessor {

  /**
   * $1 is the ServletConfig passed to init, and its servlet context is what the dispatcher is
   * registered under.
   */
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // Runs only when init returns normally, so a dispatcher whose RESTEasy bootstrap failed is
    // never registered.
    ctClass.getDeclaredMethod("init").insertAfter(
        JBossReloader.class.getName() + ".registerServletContainerDispatcher($1.getServletContext(), this);");
  }
}
