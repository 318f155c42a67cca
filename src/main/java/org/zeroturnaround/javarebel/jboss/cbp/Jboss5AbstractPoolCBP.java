/*
 * Adds reinjection to an EJB pool: the class gets JrPool, an empty jrReinject() and a
 * jrReinject(Collection) whose body depends on the container API in the pool. Each bean context is
 * pushed on the container before work and popped in a finally, so the context stack stays balanced
 * when injection throws. If Container declares injectBeanContext, that method injects, followed by
 * optional interceptor initialisation and, for EJBContainer, invokePostConstruct. Otherwise the
 * pool's own injectors run and interceptors are initialised. getCachingPolicy keys on the probes
 * that shape the output.
 */
package org.zeroturnaround.javarebel.jboss.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;
import org.zeroturnaround.javarebel.jboss.JrPool;
import org.zeroturnaround.javarebel.jboss.util.JbossVersionUtil;

public class Jboss5AbstractPoolCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader loader, CtClass clazz) throws Exception {
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("java.util");
    cp.importPackage("org.jboss.ejb3");

    // without a BeanContext class the pool is left untouched
    try {
      cp.get("org.jboss.ejb3.BeanContext");
    } catch (NotFoundException e) {
      return;
    }

    clazz.addInterface(cp.get(JrPool.class.getName()));

    clazz.addMethod(CtNewMethod.make("public void jrReinject() { " +
        "}", clazz));

    String containerClassName = "org.jboss.ejb3.Container";
    String methodName = "injectBeanContext";
    // Only the method lookup below is caught; a missing Container class makes process throw.
    CtClass containerClass = cp.get(containerClassName);

    try {
      // The lookup is by name only, so any declared injectBeanContext overload selects this body.
      containerClass.getDeclaredMethod(methodName);
      clazz.addMethod(CtNewMethod.make("public void jrReinject(Collection beanContexts) { " +
          " for (Iterator i = beanContexts.iterator(); i.hasNext();) {" +
          "   BeanContext ctx = (BeanContext)i.next();" +
          "   this.container.pushContext(ctx);" +
          "   try {" +
          "     this.container.injectBeanContext(ctx);" +
          // interceptor instances are initialised here only before JBoss 6 and when interceptors are not injected
          (JbossVersionUtil.isJBoss6orNewer(cp) || areInterceptorInjected(cp) ? "" : "ctx.initialiseInterceptorInstances();") +
          "     if (this.container instanceof EJBContainer) {" +
          "       ((EJBContainer)this.container).invokePostConstruct(ctx);" +
          "     }" +
          "   } finally {" +
          "     this.container.popContext();" +
          "   }" +
          " }" +
          "}", clazz));
    } catch (NotFoundException e) {
      // After the log entry, the fallback body is added.
      LoggerFactory.getInstance().log("Method " + methodName + " not found in " + containerClassName);
      // fall back to running the injectors directly
      clazz.addMethod(CtNewMethod.make("public void jrReinject(Collection beanContexts) { " +
          " for (Iterator i = beanContexts.iterator(); i.hasNext();) {" +
          "   BeanContext ctx = (BeanContext)i.next();" +
          "   this.container.pushContext(ctx);" +
          "   try {" +
          "     if (this.injectors != null) {" +
          "       for (int i = 0; i < this.injectors.length; i++) {" +
          "         this.injectors[i].inject(ctx);" +
          "       }" +
          "     }" +
          "     ctx.initialiseInterceptorInstances();" +
          "   } finally {" +
          "     this.container.popContext();" +
          "   }" +
          " }" +
          "}", clazz));
    }
  }

  /**
   * The presence of CurrentInvocationContextInterceptor in the pool is read as interceptors being
   * injected. Any exception from the lookup, not only NotFoundException, counts as absent.
   */
  private boolean areInterceptorInjected(ClassPool cp) {
    try {
      cp.get("org.jboss.ejb3.core.context.CurrentInvocationContextInterceptor");
      return true;
    } catch (Exception e) {
      return false;
    }
  }

  /**
   * Three flags feed the cache key: JBoss 6 or newer, interceptor injection, and whether
   * BeanContext exists.
   */
  @Override
  protected CachingPolicy getCachingPolicy(ClassPool cp, ClassLoader loader) {
    return CachingPolicy.keyOnFlags(
        JbossVersionUtil.isJBoss6orNewer(cp),
        areInterceptorInjected(cp),
        JavassistUtil.hasClass(cp, "org.jboss.ejb3.BeanContext"));
  }

}
