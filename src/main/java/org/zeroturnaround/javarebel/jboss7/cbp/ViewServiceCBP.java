/*
 * Rewrites the JBoss view service so it rebuilds its per-method interceptor factories when a class
 * in its view hierarchy is reloaded. The ViewConfiguration constructor keeps its argument and
 * registers the service as a listener. onClassEvent later walks the proxy factory's cached methods
 * and recomputes the factories from that configuration. Whether DESTROY_INTERCEPTOR exists and
 * whether the pool is WildFly 8 or newer are checked once at transform time, and the results are
 * baked into the generated source.
 */
package org.zeroturnaround.javarebel.jboss7.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.NewExpr;
import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.jboss.ejb.JBossVersionUtil;
import org.zeroturnaround.javarebel.jboss7.Jboss7Util;
import org.zeroturnaround.javarebel.jboss7.JrInitialContextHolder;

public class ViewServiceCBP extends JavassistClassBytecodeProcessor {

  public void process(final ClassPool cp, ClassLoader cl, final CtClass ctClass) throws Exception {
    cp.importPackage("java.lang.reflect");
    cp.importPackage("java.util");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");
    cp.importPackage("org.jboss.invocation");
    cp.importPackage("org.jboss.as.ee.component");
    // Create JR ClassEventListener and register to it in each constructor
    ctClass.addInterface(cp.get(ClassEventListener.class.getName()));
    ctClass.addField(new CtField(cp.get("org.jboss.as.ee.component.ViewConfiguration"), "__viewConfiguration", ctClass));
    // Only the single-ViewConfiguration constructor is patched, and getDeclaredConstructor throws
    // if it is absent. The configuration is stored before registering, so any event delivered
    // afterwards finds it set.
    ctClass.getDeclaredConstructor(
            cp.get(new String[]{"org.jboss.as.ee.component.ViewConfiguration"})
    ).insertAfter(
            "{" +
                    "  __viewConfiguration = $1;" +
                    "  ReloaderFactory.getInstance().addHierarchyReloadListener(this.viewClass, WeakUtil.weakCEL(this));" +
                    "}");
    // ViewInstanceCBP gives instance listeners one less than this value.
    ctClass.addMethod(CtNewMethod.make(
            "public int priority() {" +
                    "  return ClassEventListener.PRIORITY_DEFAULT;" +
                    "}",
            ctClass));
    // getDeclaredField signals absence by throwing NotFoundException, so the flag starts true and
    // is cleared in the catch.
    boolean hasDestroyInterceptor = true;
    try {
      ctClass.getDeclaredField("DESTROY_INTERCEPTOR");
    } catch (NotFoundException nff) {
      hasDestroyInterceptor = false;
    }
    // This one check decides both whether start() is instrumented and whether onClassEvent also
    // recreates live client interceptors.
    boolean isWildFly8 = JBossVersionUtil.isWildFly8orNewer(cp);
    if (isWildFly8) {
      // add field __initialContext to class
      ctClass.addField(new CtField(cp.get("org.jboss.invocation.InterceptorFactoryContext"), "__initialContext", ctClass));
      // keep the SimpleInterceptorFactoryContext created in start() and pass it to the view instance factory
      final CtMethod start = ctClass.getDeclaredMethod("start");
      // Each SimpleInterceptorFactoryContext built in start() is stored in __initialContext, so
      // the last one built wins. It is also passed to viewInstanceFactory when that factory
      // implements JrInitialContextHolder.
      start.instrument(new ExprEditor() {
        public void edit(NewExpr e) throws CannotCompileException {
          if ("org.jboss.invocation.SimpleInterceptorFactoryContext".equals(e.getClassName())) {
            e.replace("{" +
                    "  $_ = $proceed($$);" +
                    "  __initialContext = (org.jboss.invocation.InterceptorFactoryContext) $_;" +
                    "  if(viewInstanceFactory instanceof " + JrInitialContextHolder.class.getName() + "){" +
                    "    ((" + JrInitialContextHolder.class.getName() + ") viewInstanceFactory).jrSetInitialContext((Object) $_ );" +
                    "  }" +
                    "}");
          }
        }
      });
    }

    // A parameterless finalize gets only a view factory: DESTROY_INTERCEPTOR if that field exists,
    // otherwise the terminal factory. Every other method gets chained view and client factories;
    // on WildFly 8 or newer its clientInterceptors entry is also rebuilt from __initialContext.
    // For example, with both flags false, the finalize branch compiles to the terminal factory and
    // the clientInterceptors line is empty.
    ctClass.addMethod(CtNewMethod.make(
            "public void onClassEvent(int eventType, Class clazz) {" +
                    "  Logger log = LoggerFactory.getInstance().productPrefix(\"JBoss\");" +
                    "  if (log.isEnabled()) log.log(\"Refresh view service '\" + MiscUtil.identityToString(viewClass) + \"'.\");" +
                    "  Method[] methods = " + Jboss7Util.class.getName() + ".toMethodArray(proxyFactory.getCachedMethods());" +
                    "  for (int i=0; i<methods.length; i++) {" +
                    "    Method method = methods[i];" +
                    "    if (method.getName().equals(\"finalize\") && method.getParameterTypes().length == 0) {" +
                    "      viewInterceptorFactories.put(method, " + (hasDestroyInterceptor ? "DESTROY_INTERCEPTOR" : "Interceptors.getTerminalInterceptorFactory()") + ");" +
                    "    }" +
                    "    else {" +
                    "      viewInterceptorFactories.put(method, Interceptors.getChainedInterceptorFactory(__viewConfiguration.getViewInterceptors(method)));" +
                    "      clientInterceptorFactories.put(method, Interceptors.getChainedInterceptorFactory(__viewConfiguration.getClientInterceptors(method)));" +
                    (isWildFly8 ? "      clientInterceptors.put(method, ((org.jboss.invocation.InterceptorFactory) clientInterceptorFactories.get(method)).create(__initialContext));" : "") +
                    "    }" +
                    "  }" +
                    "}"
            , ctClass));
    // The view-instance listener calls this and iterates its keys to choose which methods to
    // refresh.
    ctClass.addMethod(CtNewMethod.make(
            "public Map getClientInterceptorFactories() {" +
                    "  return clientInterceptorFactories;" +
                    "}",
            ctClass));
    ctClass.addMethod(CtNewMethod.make(
            "public Map getViewInterceptorFactories() {" +
                    "  return viewInterceptorFactories;" +
                    "}",
            ctClass));
    ctClass.addMethod(CtNewMethod.make(
            "public Class getViewClass() {" +
                    "  return viewClass;" +
                    "}",
            ctClass));
    // getViewInstanceFactory is added only when viewInstanceFactory is declared. Otherwise the
    // NotFoundException is swallowed and no accessor is added.
    try {
      ctClass.getDeclaredField("viewInstanceFactory");
      ctClass.addMethod(CtNewMethod.make(
              "public org.jboss.as.ee.component.ViewInstanceFactory getViewInstanceFactory() {" +
                      "  return viewInstanceFactory;" +
                      "}",
              ctClass));
    } catch (NotFoundException nff) {
      // Ignore
    }
  }
}
