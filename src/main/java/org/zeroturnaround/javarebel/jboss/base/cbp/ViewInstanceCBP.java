/*
 * Instruments a view instance class so it can be refreshed in place. createProxy records each new
 * ProxyInvocationHandler in an identity map, with the handler as key and its first constructor
 * argument as value. Each new instance registers itself with the ViewServiceReloader, which it
 * gets from the owning JrViewService. jrReload builds new client interceptors and puts each one
 * into every recorded endpoint map, adding view entry points for methods not yet present. It
 * relies on a factory context that must first be stored through jrSetViewFactoryContext.
 */
package org.zeroturnaround.javarebel.jboss.base.cbp;

import java.util.Map;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.NewExpr;
import org.zeroturnaround.javarebel.integration.support.CBPs;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.jboss.base.JrViewInstance;
import org.zeroturnaround.javarebel.jboss.ejb.JrViewService;
import org.zeroturnaround.javarebel.jboss.reloader.ViewServiceReloader;

public class ViewInstanceCBP extends CacheAwareJavassistClassBytecodeProcessor
{

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception
  {
    cp.importPackage("java.util");
    cp.importPackage("java.lang.reflect");
    cp.importPackage("org.jboss.invocation");
    cp.importPackage("org.jboss.as.ee.component");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");
    // Passing class names here lets the generated source refer to these types by their simple
    // names.
    cp.importPackage(JrViewInstance.class.getName());
    cp.importPackage(JrViewService.class.getName());
    cp.importPackage(ViewServiceReloader.class.getName());

    // Init proxy->endpoints map. It will be used for reloading.
    ctClass.addField(
            new CtField(cp.get(Map.class.getName()), "_proxyToEndpointsMap", ctClass),
            "Collections.synchronizedMap(new IdentityHashMap())");
    ctClass.addField(new CtField(cp.get(Map.class.getName()), "_contextData", ctClass));
    // This stays null until jrSetViewFactoryContext is called; jrReload passes it to the view
    // interceptor factories.
    ctClass.addField(new CtField(cp.get("org.jboss.invocation.SimpleInterceptorFactoryContext"), "_viewFactoryContext", ctClass));

    ctClass.getDeclaredMethod("createProxy").instrument(new ExprEditor() {
      public void edit(NewExpr e) throws CannotCompileException
      {
        // The identity map keeps handlers apart even when equals would match them; jrReload treats
        // each stored value as a Map from Method to Interceptor.
        if ("org.jboss.as.ee.component.ProxyInvocationHandler".equals(e.getClassName())) {
          e.replace("{" +
                  "  $_ = $proceed($$);" +
                  "  _proxyToEndpointsMap.put($_, $1);" +
                  "}");
        }
      }
    });

    ctClass.addInterface(cp.get(JrViewInstance.class.getName()));
    // Reaches the owning service through this$1.this$0; the cast fails if that object does not
    // implement JrViewService.
    ctClass.addMethod(CtNewMethod.make("private ViewServiceReloader getViewServiceReloader() {" +
            "  JrViewService viewService = (JrViewService) this$1.this$0;" +
            "  return viewService.getViewServiceReloader();" +
            "}", ctClass));

    // Registration is placed at the end of the leaf constructors, after the field initializers,
    // including the map's, have run.
    CBPs.process(cp, ctClass).insertAfterLeafCtors("{" +
            "  getViewServiceReloader().registerViewInstance((JrViewInstance) this);" +
            "}");

    ctClass.addMethod(CtNewMethod.make("public void jrSetViewFactoryContext(org.jboss.invocation.SimpleInterceptorFactoryContext factoryContext) {" +
            "  _viewFactoryContext = factoryContext;" +
            "}", ctClass));
    // The stubs must exist before the next statement compiles jrReload, which calls both getters.
    addStubsToViewService(cp);
    // One client interceptor is created per method and shared by all endpoint maps. For example,
    // with two recorded proxies and three methods, three interceptors are created and six puts are
    // made. A view entry point is created only for a method not yet in viewEntryPoints, so
    // existing ones are kept.
    ctClass.addMethod(CtNewMethod.make("public void jrReload() {" +
            "  Logger log = LoggerFactory.getInstance().productPrefix(\"JBoss\");" +
            "  if (log.isEnabled())" +
            "    log.log(\"Refresh view instance '\" + MiscUtil.identityToString(getViewClass()) + \"'.\");" +
            "  SimpleInterceptorFactoryContext factoryContext = new SimpleInterceptorFactoryContext();" +
            "  factoryContext.getContextData().put(Component.class, getComponent());" +
            "  factoryContext.getContextData().put(ComponentView.class, this$1);" +
            "  factoryContext.getContextData().put(ComponentViewInstance.class, this);" +
            "  Map clientInterceptorFactories = this$1.this$0.getClientInterceptorFactories();" +
            "  for (Iterator i = clientInterceptorFactories.keySet().iterator(); i.hasNext(); ) {" +
            "    Method m = (Method) i.next();" +
            "    if (!viewEntryPoints.containsKey(m)) {" +
            "      viewEntryPoints.put(m, ((InterceptorFactory)this$1.this$0.getViewInterceptorFactories().get(m)).create(_viewFactoryContext) );" +
            "    }" +
            "    Interceptor interceptor = ((InterceptorFactory)clientInterceptorFactories.get(m)).create(factoryContext);" +
            "    for (Iterator i2 = _proxyToEndpointsMap.values().iterator(); i2.hasNext(); ) {" +
            "      Map clientEntryPoints = (Map) i2.next();" +
            "      clientEntryPoints.put(m, interceptor);" +
            "    }" +
            "  }" +
            "}", ctClass));
  }

  // Adds empty stub methods to ViewService so that the code generated in jrReload() compiles against them.
  private void addStubsToViewService(ClassPool cp) throws NotFoundException, CannotCompileException
  {
    // This edits ViewService in the same class pool; get throws NotFoundException if the pool
    // cannot find it.
    CtClass viewServiceClass = cp.get("org.jboss.as.ee.component.ViewService");
    viewServiceClass.addMethod(CtNewMethod.make("public Map getClientInterceptorFactories() {" +
            "  return null;" +
            "}", viewServiceClass));
    viewServiceClass.addMethod(CtNewMethod.make("public Map getViewInterceptorFactories() {" +
            "  return null;" +
            "}", viewServiceClass));
  }
}
