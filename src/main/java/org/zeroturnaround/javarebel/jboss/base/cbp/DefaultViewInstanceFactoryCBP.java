/*
 * Rewrites a JBoss view instance factory with Javassist so that each client entry point map built
 * by createViewInstance is remembered with the interceptor factory context in use when it was
 * built, and so those maps can later be refilled with new interceptors. process adds a holder
 * interface, a weak synchronized table from entry point map to context, a fallback context field
 * and its setter, and then edits createViewInstance to fill the table. implementReload adds
 * jrReload, which walks the table. jrReload reaches interceptor factories through
 * this$0.getClientInterceptorFactories, which addStubToViewService declares on ViewService.
 */
package org.zeroturnaround.javarebel.jboss.base.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.NewExpr;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.jboss.base.JrDefaultViewInstanceFactory;
import org.zeroturnaround.javarebel.jboss.base.JrInitialContextHolder;

public class DefaultViewInstanceFactoryCBP extends CacheAwareJavassistClassBytecodeProcessor {
  private static final String log = "LoggerFactory.getInstance().productPrefix(\"JBoss-EJB\")";

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // imports
    cp.importPackage("java.util");
    // These imports let the injected source strings use short names such as Map, Method,
    // InterceptorFactory, SimpleInterceptorFactoryContext, LoggerFactory and MiscUtil when
    // Javassist compiles them.
    cp.importPackage("java.lang.reflect");
    cp.importPackage("org.jboss.invocation");
    cp.importPackage("org.jboss.as.ee.component");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");

    // The JrInitialContextHolder interface lets other code hand this factory a fallback context
    // through jrSetInitialContext.
    ctClass.addInterface(cp.get(JrInitialContextHolder.class.getName()));

    // fields
    ctClass.addField(CtField.make("private final Map _data = Collections.synchronizedMap(new WeakHashMap());", ctClass));
    // _data, declared above, is keyed weakly, so an entry point map dropped elsewhere leaves the
    // table without any removal here. __initialContext is volatile so a value set by
    // jrSetInitialContext is visible to jrReload on another thread. jrReload uses it only for maps
    // recorded with a null context.
    ctClass.addField(CtField.make("private volatile org.jboss.invocation.SimpleInterceptorFactoryContext __initialContext;", ctClass));

    // The argument is cast without a check, so passing anything other than a
    // SimpleInterceptorFactoryContext throws ClassCastException.
    ctClass.addMethod(CtNewMethod.make("public void jrSetInitialContext(Object o) {" + " __initialContext = (org.jboss.invocation.SimpleInterceptorFactoryContext) o;}", ctClass));

    // method hooks
    CtMethod createViewInstanceMethod = ctClass.getDeclaredMethod("createViewInstance");

    // A local variable declared through Javassist lets the code from insertBefore and from each
    // expression replacement share one slot across the whole method body.
    createViewInstanceMethod.addLocalVariable("_currentInitialContext", cp.get(Object.class.getName()));

    // Resetting at entry means a handler built before any context is created in this call is
    // recorded with null, which jrReload then replaces with __initialContext.
    createViewInstanceMethod.insertBefore("{" + " _currentInitialContext = null;}");
    // The editor visits every object construction in createViewInstance and leaves all but two
    // class names untouched.
    createViewInstanceMethod.instrument(new ExprEditor() {
      public void edit(NewExpr e) throws CannotCompileException {
        String className = e.getClassName();
        if ("org.jboss.invocation.SimpleInterceptorFactoryContext".equals(className)) {
          // The new context is stored as current after it is built; if the method creates several,
          // later handlers are recorded with the latest one.
          e.replace("{" + "  $_ = $proceed($$);" + "  _currentInitialContext = $_;" + "}");
        } else if ("org.jboss.as.ee.component.ProxyInvocationHandler".equals(className)) {
          // The handler's first constructor argument becomes the table key with the current
          // context as value; jrReload casts that key to Map, so the first argument must be the
          // entry point map.
          e.replace("{" + "  $_ = $proceed($$);" + "  _data.put($1, _currentInitialContext);" + "}");
        }
      }
    });

    // The ViewService stub is added before jrReload because CtNewMethod.make compiles jrReload's
    // source at once, and the call to getClientInterceptorFactories must resolve then.
    addStubToViewService(cp);
    implementReload(cp, ctClass);
  }

  private void implementReload(ClassPool cp, CtClass ctClass) throws NotFoundException, CannotCompileException {
    ctClass.addInterface(cp.get(JrDefaultViewInstanceFactory.class.getName()));
    // For each tracked entry point map, recreates every client interceptor from its factory using
    // the context recorded with that map, or __initialContext where none was, and overwrites the
    // map entry; when both are null the map is skipped and logged.
    ctClass.addMethod(CtNewMethod.make("public void jrReload(Class clazz) {"
            + "  if (LoggerFactory.getInstance().productPrefix(\"JBoss-EJB\").isEnabled())" + "    LoggerFactory.getInstance().productPrefix(\"JBoss-EJB\").info(\"refreshing interceptors '{}'\", MiscUtil.identityToString(clazz));" + "  Map clientInterceptorFactories = this$0.getClientInterceptorFactories();" + "  for (Iterator outer = _data.entrySet().iterator(); outer.hasNext(); ) {" + "     Map$Entry entry = (Map$Entry) outer.next();" + "     Map clientEntryPoints = (Map) entry.getKey();" + "     Object recorded = entry.getValue();" + "     SimpleInterceptorFactoryContext factoryContext = recorded != null ? (SimpleInterceptorFactoryContext) recorded : " + "__initialContext;" + "     if (factoryContext == null) {" + "       LoggerFactory.getInstance().productPrefix(\"JBoss-EJB\").info(\"factoryContext is null on '{}' skip for now\", MiscUtil.identityToString($0));" + "       continue;" + "     }" + "    for (Iterator i = clientInterceptorFactories.keySet().iterator(); i.hasNext(); ) {"     + "      Method m = (Method) i.next();"     + "      InterceptorFactory interceptorFactory = (InterceptorFactory)clientInterceptorFactories.get(m);"     + "       Interceptor interceptor = interceptorFactory.create(factoryContext);"     + "      clientEntryPoints.put(m, interceptor);"     + "    }" + "  }" + "}", ctClass)     );
  }
  
  private void addStubToViewService(ClassPool cp) throws NotFoundException, CannotCompileException {
    // Adds a getClientInterceptorFactories stub to ViewService so the reload code above compiles
    CtClass viewServiceClass = cp.get("org.jboss.as.ee.component.ViewService");
    viewServiceClass.addMethod(CtNewMethod.make("public Map getClientInterceptorFactories() {"
            + "  return null;" + "}", viewServiceClass));
  }
}
