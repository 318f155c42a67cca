/*
 * Records, for each view instance the processed factory creates, the
 * SimpleInterceptorFactoryContext and the client entry point map given to ProxyInvocationHandler.
 * createViewInstance gets a fresh map per call, and hooks on those two constructions fill it and
 * add it to the shared _data set. Each constructor that calls super registers the factory for the
 * view class hierarchy of its enclosing ViewService. On a class event, the injected onClassEvent
 * creates a new interceptor from every client interceptor factory and puts it into each recorded
 * entry map under its method.
 */
package org.zeroturnaround.javarebel.jboss7.cbp;

import java.util.Set;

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
import org.zeroturnaround.javarebel.jboss.ejb.JBossVersionUtil;
import org.zeroturnaround.javarebel.jboss7.JrInitialContextHolder;

public class DefaultViewInstanceFactoryCBP extends JavassistClassBytecodeProcessor {


  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // Source text of a logger lookup, evaluated again at each place it is spliced into
    // onClassEvent.
    final String log = "LoggerFactory.getInstance().productPrefix(\"JBoss\")";
    cp.importPackage("java.util");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");

    ctClass.addInterface(cp.get(JrInitialContextHolder.class.getName()));

    // Data of every created view instance
    ctClass.addField(new CtField(cp.get(Set.class.getName()),
        "_data", ctClass), "Collections.synchronizedSet(new HashSet())");

    // This context is used by onClassEvent on WildFly 8 or newer instead of the per-instance one;
    // it stays null until jrSetInitialContext is called.
    ctClass.addField(new CtField(
        cp.get("org.jboss.invocation.SimpleInterceptorFactoryContext"), "__initialContext", ctClass));

    ctClass.addMethod(CtNewMethod.make(
        "public void jrSetInitialContext(Object o) {"+
            "  __initialContext = (org.jboss.invocation.SimpleInterceptorFactoryContext) o;"+
        "}", ctClass));

    // Remember the factory context and client entry points of each created view instance
    CtMethod createViewInstanceMethod = ctClass.getDeclaredMethod("createViewInstance");
    // Declared as a method-wide local so insertBefore and the construction hooks below share one
    // map per createViewInstance call.
    createViewInstanceMethod.addLocalVariable("_currentData", cp.get(java.util.Map.class.getName()));
    // The map goes into _data once its client entry points are recorded, so a failed creation
    // leaves no partial entry behind.
    createViewInstanceMethod.insertBefore("{"+
        "  _currentData = new HashMap();"+
      "}"
    );
    createViewInstanceMethod.instrument(
        new ExprEditor() {
          // For example, a call that builds one context and one ProxyInvocationHandler leaves in
          // _data a map with the keys factoryContext and clientEntryPoints.
          public void edit(NewExpr e) throws CannotCompileException {
            String className = e.getClassName();
            if ("org.jboss.invocation.SimpleInterceptorFactoryContext".equals(className)) {
              e.replace(""+
                  "{"+
                    "  $_ = $proceed($$);"+
                    "  _currentData.put(\"factoryContext\", $_);"+
                  "}"
              );
            } else if ("org.jboss.as.ee.component.ProxyInvocationHandler".equals(className)) {
              // $1 is the handler's first constructor argument, which is the map whose entries
              // onClassEvent later overwrites.
              e.replace(""+
                  "{"+
                    "  $_ = $proceed($$);"+
                    "  _currentData.put(\"clientEntryPoints\", $1);"+
                    "  _data.add(_currentData);"+
                  "}"
              );
            }
          }
        }
    );

    // The factory becomes a class event listener for the view class hierarchy
    cp.importPackage("java.util");
    // These packages supply onClassEvent's simple names such as Method, Iterator,
    // InterceptorFactory and Interceptor.
    cp.importPackage("java.lang.reflect");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.jboss.invocation");
    cp.importPackage("org.jboss.as.ee.component");

    ctClass.addInterface(cp.get(ClassEventListener.class.getName()));

    // onClassEvent reaches these methods through this$0, the factory's enclosing ViewService; the
    // stubs added here return null.
    CtClass viewSClass = cp.get("org.jboss.as.ee.component.ViewService");
    viewSClass.addMethod(CtNewMethod.make(
        "public Map getClientInterceptorFactories() {"+
            "  return null;"+
        "}", viewSClass));
    viewSClass.addMethod(CtNewMethod.make(
        "public Class getViewClass() {"+
            "  return null;"+
        "}", viewSClass));


    CtConstructor[] declaredConstructors = ctClass.getDeclaredConstructors();
    for (int i = 0; i < declaredConstructors.length; i++) {
      CtConstructor c = declaredConstructors[i];
      if (c.callsSuper()) {
        // Only super-calling constructors register, so a constructor chain registers each factory
        // once, as a weak wrapper for the view class hierarchy.
        c.insertAfter("{  ReloaderFactory.getInstance().addHierarchyReloadListener(this$0.getViewClass(), WeakUtil.weakCEL(this));}");
      }
    }

    // PRIORITY_DEFAULT - 2, which is below the component configuration's PRIORITY_DEFAULT + 10.
    ctClass.addMethod(CtNewMethod.make(
        "public int priority() {"+
            "  return ClassEventListener.PRIORITY_DEFAULT - 2;"+
        "}", ctClass));

    // Picks the context that onClassEvent passes to InterceptorFactory.create: __initialContext on
    // WildFly 8 or newer, otherwise the context recorded for that instance. For example, two
    // recorded instances and three methods make six create calls and six puts.
    boolean isWildfly = JBossVersionUtil.isWildFly8orNewer(cp);

    // On a class event, recreate the client interceptors of every view instance
    ctClass.addMethod(CtNewMethod.make(
        "public void onClassEvent(int eventType, Class clazz) {"+
            "  if (" + log + ".isEnabled())"+
                      log + ".log(\"refreshing interceptors '\" + MiscUtil.identityToString(clazz) + \"'.\");"+
            "  Map clientInterceptorFactories = this$0.getClientInterceptorFactories();"+
            "  for (Iterator outer = _data.iterator(); outer.hasNext(); ) {" +
            "     Map currentData = (Map) outer.next();" +
            "     " + (isWildfly ?
                      "     SimpleInterceptorFactoryContext factoryContext = __initialContext;"
                      : "     SimpleInterceptorFactoryContext factoryContext = (SimpleInterceptorFactoryContext) currentData.get(\"factoryContext\");")+
            "     Map clientEntryPoints = (Map) currentData.get(\"clientEntryPoints\");"+
            "    for (Iterator i = clientInterceptorFactories.keySet().iterator(); i.hasNext(); ) {"+
            "      Method m = (Method) i.next();"+
            "      InterceptorFactory interceptorFactory = (InterceptorFactory)clientInterceptorFactories.get(m); "+
            "      Interceptor interceptor = interceptorFactory.create(factoryContext);" +
            "      clientEntryPoints.put(m, interceptor);" +
            "    }"+
            "  }"+
        "}", ctClass));

  }
}
