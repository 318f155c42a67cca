/*
 * Rewrites a CXF servlet class so it rebuilds its endpoint after reloaded classes change. The
 * servlet becomes a class event listener, and init registers the listener from WeakUtil.weak(this)
 * for the endpoint's target bean class and for each handler in the JAX-WS handler chain. An event
 * only sets the volatile dirty flag. Each invoke checks that flag first, so the rebuild runs on
 * the next request thread, not on the event thread.
 */
package org.zeroturnaround.javarebel.jboss.ejb.cbp.jaxws;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.jboss.ejb.CachingEndpointInstanceProvider;

public class CXFServletExtCBP extends CacheAwareJavassistClassBytecodeProcessor {
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("java.util");
    cp.importPackage("org.apache.cxf.frontend");
    cp.importPackage("org.apache.cxf.jaxws.support");
    cp.importPackage("org.jboss.ws.common.deployment");
    cp.importPackage("org.jboss.wsf.stack.cxf.transport");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");
    cp.importPackage(CachingEndpointInstanceProvider.class.getName());

    ctClass.addField(CtField.make(
        "private static final Logger jrlog = LoggerFactory.getLogger(\"JBoss7\");",
        ctClass));
    // Volatile so a flag set by the event thread is seen by request threads that read it outside
    // the lock in jrReinitEndpoint.
    ctClass.addField(CtField.make("private volatile boolean dirty;", ctClass));
    // Adds weakCel before the init code below is compiled, since that inserted code refers to it.
    implementCEL(cp, ctClass);

    // Reads the CXF endpoint attachment first and falls back to the server factory's server
    // endpoint. Both init and the reload path use this to reach the handler instances.
    ctClass.addMethod(CtMethod.make(
        "private List jrGetHandlerChain() {"
        + "  JaxWsEndpointImpl impl = (JaxWsEndpointImpl) endpoint.getAttachment(org.apache.cxf.endpoint.Endpoint.class);"
        + "  if (impl == null) {"
        + "    ServerFactoryBean factory = (ServerFactoryBean) endpoint.getAttachment(ServerFactoryBean.class);"
        + "    impl = (JaxWsEndpointImpl) factory.getServer().getEndpoint();"
        + "  }"
        + "  return impl.getJaxwsBinding().getHandlerChain();" +
        "}",
        ctClass));

    // Inserted after the body, so registration happens only when init returns normally.
    // Registering handler classes too means a change to a handler also marks the servlet dirty.
    ctClass.getDeclaredMethod("init")
      .insertAfter("ReloaderFactory.getInstance().addHierarchyReloadListener(endpoint.getTargetBeanClass(), weakCel);"
        + "for (Iterator it = jrGetHandlerChain().iterator(); it.hasNext(); ) {"
        + "  Object handler = it.next();"
        + "  ReloaderFactory.getInstance().addHierarchyReloadListener(handler.getClass(), weakCel);"
        + "}");

    // Does nothing unless a class event marked the servlet dirty. One request at a time rebuilds,
    // and dirty is cleared before it does, so an event during the rebuild marks it dirty again.
    // Cached bean and handler instances are dropped before the endpoint is rebuilt. A
    // RuntimeException is logged and the old endpoint stays; a failed reload is not retried until
    // the next class event.
    ctClass.addMethod(CtMethod.make(
        "private void jrReinitEndpoint() {"
        + "  if (!dirty) {"
        + "    return;"
        + "  }"
        + "  synchronized (this) {"
        + "  if (!dirty) {"
        + "    return;"
        + "  }"
        + "  dirty = false;"
        + "  StopWatch sw = jrlog.createStopWatch(\"CXFServletExt#jrReinitEndpoint\");"
        + "  try {"
        + "    jrlog.info(\"reloading endpoint \" + endpoint.getTargetBeanName());"
        + "    Object provider = endpoint.getInstanceProvider();"
        + "    if (provider instanceof CachingEndpointInstanceProvider) {"
        + "      CachingEndpointInstanceProvider cachingProvider = (CachingEndpointInstanceProvider) provider;"
        + "      cachingProvider.invalidate(endpoint.getTargetBeanName());"
        + "      for (Iterator it = jrGetHandlerChain().iterator(); it.hasNext(); ) {"
        + "        Object handler = it.next();"
        + "        cachingProvider.invalidate(handler.getClass().getName());"
        + "      }"
        + "    }"
        + "    endpoint = ServletHelper.initEndpoint(getServletConfig(), getServletName());"
        + "  } catch (RuntimeException e) {"
        + "    jrlog.warn(\"Issues with reloading endpoint \" + endpoint.getTargetBeanName() + \": \" + e, e);"
        + "  } finally {"
        + "    sw.stop();"
        + "  }"
        + "  }"
        + "}",
        ctClass));
    // The request that performs the rebuild runs against the new endpoint; requests arriving
    // meanwhile see dirty already cleared and keep using the previous one.
    ctClass.getDeclaredMethod("invoke").insertBefore("jrReinitEndpoint();");
  }

  /**
   * Adds the ClassEventListener interface, a final weakCel field holding the listener from
   * WeakUtil.weak(this), and the two listener methods with priority 0.
   */
  private void implementCEL(ClassPool cp, CtClass ctClass) throws NotFoundException, CannotCompileException {
    ctClass.addInterface(cp.get(ClassEventListener.class.getName()));
    ctClass.addField(CtField.make(
        "private final ClassEventListener weakCel = WeakUtil.weak(this);",
        ctClass));

    // Every event type and every class only sets dirty; the rebuild itself waits for the next
    // invoke.
    ctClass.addMethod(CtMethod.make(
        "public void onClassEvent(int type, Class klass) {"
        + "  dirty = true;"
        + "}",
       ctClass));

    ctClass.addMethod(CtMethod.make(
        "public int priority() {"
        + "  return 0;"
        + "}",
      ctClass));
  }
}
