/*
 * Rewrites the JBoss component view-instance class so that, after a reload in its view class
 * hierarchy, every proxy it has created gets fresh client interceptors. createProxy is
 * instrumented to record each new proxy invocation handler with the entry-point map given to it.
 * Each constructor registers the instance as a reload listener. onClassEvent rebuilds interceptors
 * from the enclosing service's factory maps and writes them into every recorded map. Missing view
 * entry points are built with the context stored by jrSetViewFactoryContext.
 */
package org.zeroturnaround.javarebel.jboss7.cbp;

import java.util.Map;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.NewExpr;
import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class ViewInstanceCBP extends JavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("java.util");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");
    // Keys are proxy handlers compared by identity and values are their entry-point maps.
    // onClassEvent also locks this synchronized map while iterating, because iterating a
    // synchronized map is not atomic by itself.
    ctClass.addField(new CtField(cp.get(Map.class.getName()), "_proxyToEndpointsMap", ctClass), "Collections.synchronizedMap(new IdentityHashMap())");
    ctClass.addField(new CtField(cp.get(Map.class.getName()), "_contextData", ctClass));
    ctClass.addField(new CtField(cp.get("org.jboss.invocation.SimpleInterceptorFactoryContext"), "_viewFactoryContext", ctClass));
    final CtMethod createProxyMethod = ctClass.getDeclaredMethod("createProxy");
    createProxyMethod.instrument(new ExprEditor() {
      public void edit(NewExpr e) throws CannotCompileException {
        if ("org.jboss.as.ee.component.ProxyInvocationHandler".equals(e.getClassName())) {
          // In a NewExpr replacement, $_ is the handler just created and $1 is its first
          // constructor argument. onClassEvent casts that argument to Map and treats it as that
          // proxy's client entry points.
          e.replace("{" +
              "  $_ = $proceed($$);" +
              "  _proxyToEndpointsMap.put($_, $1);" +
              "}");
        }
      }
    });
    // Create JR ClassEventListener and register to it in each constructor
    cp.importPackage("java.util");
    cp.importPackage("java.lang.reflect");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.jboss.invocation");
    cp.importPackage("org.jboss.as.ee.component");
    // onClassEvent and priority, added below, complete the ClassEventListener contract. priority
    // returns one less than the PRIORITY_DEFAULT that ViewServiceCBP gives the service.
    ctClass.addInterface(cp.get(ClassEventListener.class.getName()));
    CtConstructor[] constructors = ctClass.getDeclaredConstructors();
    for (int i = 0; i < constructors.length; i++) {
      CtConstructor constructor = constructors[i];
      // A constructor that delegates with this(...) ends up in a super-calling constructor, so
      // patching only those registers each instance exactly once.
      if (constructor.callsSuper()) {
        constructor.insertAfter(
            "{" +
                "  ReloaderFactory.getInstance().addHierarchyReloadListener(getViewClass(), WeakUtil.weakCEL(this));" +
                "}");
      }
    }
    // add setter for SimpleInterceptorFactoryContext
    ctClass.addMethod(CtNewMethod.make(
        "public void jrSetViewFactoryContext(org.jboss.invocation.SimpleInterceptorFactoryContext factoryContext) {" +
            "  _viewFactoryContext = factoryContext;" +
            "}",
        ctClass));
    // add priority method
    ctClass.addMethod(CtNewMethod.make(
        "public int priority() {" +
            "  return ClassEventListener.PRIORITY_DEFAULT - 1;" +
            "}",
        ctClass));
    // Stub accessors on ViewService so the listener body below can refer to them
    CtClass viewServiceClass = cp.get("org.jboss.as.ee.component.ViewService");
    // These stubs return null and only give onClassEvent something to compile against.
    // ViewServiceCBP adds methods with the same signatures that return the service's real maps.
    viewServiceClass.addMethod(CtNewMethod.make(
        "public Map getClientInterceptorFactories() {" +
            "  return null;" +
            "}",
        viewServiceClass));
    // onClassEvent reads these through this$1.this$0. For each method it adds a view entry point
    // only if one is missing. It creates one client interceptor per method and puts that same
    // instance into every recorded proxy's map, replacing the old one.
    viewServiceClass.addMethod(CtNewMethod.make(
        "public Map getViewInterceptorFactories() {" +
            "  return null;" +
            "}",
        viewServiceClass));
    // On class change recreate the view entry points and the client interceptors of every proxy
    ctClass.addMethod(CtNewMethod.make(
        "public void onClassEvent(int eventType, Class clazz) {" +
            "  Logger log = LoggerFactory.getInstance().productPrefix(\"JBoss\");" +
            "  if (log.isEnabled())" +
            "    log.log(\"Refresh view instance '\" + MiscUtil.identityToString(getViewClass()) + \"'.\");" +
            "  SimpleInterceptorFactoryContext factoryContext = new SimpleInterceptorFactoryContext();" +
            "  factoryContext.getContextData().put(Component.class, getComponent());" +
            "  factoryContext.getContextData().put(ComponentView.class, this$1);" +
            "  factoryContext.getContextData().put(ComponentViewInstance.class, this);" +
            "  Map clientInterceptorFactories = this$1.this$0.getClientInterceptorFactories();" +
            "  for (Iterator i = clientInterceptorFactories.keySet().iterator(); i.hasNext();) {" +
            "    Method m = (Method) i.next();" +
            "    if (!viewEntryPoints.containsKey(m)) {" +
            "      viewEntryPoints.put(m, ((InterceptorFactory)this$1.this$0.getViewInterceptorFactories().get(m)).create(_viewFactoryContext) );" +
            "    }" +
            "    Interceptor interceptor = ((InterceptorFactory)clientInterceptorFactories.get(m)).create(factoryContext);" +
            "    synchronized (_proxyToEndpointsMap) {" +
            "    for (Iterator i2 = _proxyToEndpointsMap.values().iterator(); i2.hasNext();) {" +
            "      Map clientEntryPoints = (Map) i2.next();" +
            "      clientEntryPoints.put(m, interceptor);" +
            "    }" +
            "    }" +
            "  }" +
            "}",
        ctClass));
  }
}
