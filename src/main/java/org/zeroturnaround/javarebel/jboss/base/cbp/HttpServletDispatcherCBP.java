package org.zeroturnaround.javarebel.jboss.base.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.jboss.reloader.JBossReloader;

/**
 * Hands the RESTEasy servlet dispatcher to the reloader once init has set it up, so the JAX-RS
 * reloader of its deployment can register resources and providers that appear or change later.
 */
public class HttpServletDispatcherCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // Runs only when init returns normally, so a dispatcher whose RESTEasy bootstrap failed is
    // never registered.
    getInit(ctClass).insertAfter(
        JBossReloader.class.getName() + ".registerServletContainerDispatcher($1.getServletContext(), this);");
  }

  /**
   * init(ServletConfig) takes jakarta.servlet in RESTEasy 6 and javax.servlet before it, so it is
   * matched by descriptor ending rather than by parameter type.
   */
  private CtMethod getInit(CtClass ctClass) throws NotFoundException {
    CtMethod[] methods = ctClass.getDeclaredMethods("init");
    for (int i = 0; i < methods.length; i++) {
      if (methods[i].getSignature().endsWith("/ServletConfig;)V")) {
        return methods[i];
      }
    }
    throw new NotFoundException("init(ServletConfig) in " + ctClass.getName());
  }
}
