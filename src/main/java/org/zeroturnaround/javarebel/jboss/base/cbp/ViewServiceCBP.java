/*
 * Rewrites the JBoss ViewService class with Javassist so that a running view service can rebuild
 * its interceptors and, when EJB reloading is on, reuse a view that an earlier service left
 * behind. process imports the packages the injected source strings use by short name, then
 * processBase always adds fields, accessors, a reload method and constructor and start hooks.
 * processEjb is added only when JbossPlugin.EJB_RELOADING_ENABLED is set. The constructor hook
 * fills the configuration, reloader and deployment unit fields that the start hooks, reload and
 * the EJB hooks read later, so the injected code expects the constructor to run before start.
 */
package org.zeroturnaround.javarebel.jboss.base.cbp;

import java.lang.ref.WeakReference;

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
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;
import org.zeroturnaround.javarebel.jboss.JbossPlugin;
import org.zeroturnaround.javarebel.jboss.base.JbossUtil;
import org.zeroturnaround.javarebel.jboss.base.JrInitialContextHolder;
import org.zeroturnaround.javarebel.jboss.ejb.JBossVersionUtil;
import org.zeroturnaround.javarebel.jboss.ejb.JrComponentView;
import org.zeroturnaround.javarebel.jboss.ejb.JrViewConfiguration;
import org.zeroturnaround.javarebel.jboss.ejb.JrViewService;
import org.zeroturnaround.javarebel.jboss.reloader.JBossReloader;
import org.zeroturnaround.javarebel.jboss.reloader.ViewServiceReloader;

/**
 * Refreshes org.jboss.as.ee.component.ViewService class
 *
 */
public class ViewServiceCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // Imports go first because every source string compiled below names classes such as Logger,
    // Map, Interceptors or ServiceName without their packages.
    JBossVersionUtil.importEjbPluginPackages(cp);
    cp.importPackage("java.util");
    cp.importPackage("java.lang.reflect");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");
    cp.importPackage("org.jboss.invocation");
    cp.importPackage("org.jboss.as.ee.component");
    cp.importPackage("org.jboss.as.server.deployment");
    cp.importPackage("org.jboss.msc.service");

    // Importing the class name lets the injected code write WeakReference unqualified.
    cp.importPackage(WeakReference.class.getName());

    processBase(cp, ctClass);

    if (JbossPlugin.EJB_RELOADING_ENABLED) {
      processEjb(cp, ctClass);
    }
  }

  private void processBase(ClassPool cp, CtClass ctClass) throws NotFoundException, CannotCompileException {
    cp.importPackage(JrComponentView.class.getName());
    cp.importPackage(JrViewConfiguration.class.getName());
    cp.importPackage(ViewServiceReloader.class.getName());

    ctClass.addField(CtField.make("private static final Logger jrLogger = LoggerFactory.getLogger(\"JBoss-EJB\");", ctClass));
    ctClass.addField(CtField.make("private final ViewConfiguration __viewConfiguration;", ctClass));
    ctClass.addField(CtField.make("private final ViewServiceReloader __viewServiceReloader;", ctClass));
    ctClass.addField(CtField.make("private final DeploymentUnit __deploymentUnit;", ctClass));

    ctClass.addInterface(cp.get(JrViewService.class.getName()));

    // Returns null while __viewConfiguration is unset, which is before the constructor hook has
    // run.
    ctClass.addMethod(CtNewMethod.make(
      "public Class jrGetComponentClass() {" +
        "  if  (__viewConfiguration == null) {" +
        "    return null;" +
        "  } return __viewConfiguration.getComponentConfiguration().getComponentClass();" +
        "}", ctClass));

    ctClass.addMethod(CtNewMethod.make(
      "public Map getViewInterceptorFactories() {" +
        "  return viewInterceptorFactories;" +
        "}", ctClass));

    // Returns null both when view is null and when the view is not a JrComponentView.
    ctClass.addMethod(CtNewMethod.make(
      "public JrComponentView jrGetView() {" +
        "  if (this.view instanceof JrComponentView) {" +
        "    return (JrComponentView) this.view;" +
        "  }" +
        "  return null;" +
        "}", ctClass));

    ctClass.addMethod(CtNewMethod.make(
      "public ViewServiceReloader getViewServiceReloader() {" +
        "  return __viewServiceReloader;" +
        "}", ctClass));

    // The version is picked by whether the field exists, and the flag is used again in the
    // ExprEditor below so that no injected code refers to viewInstanceFactory where the class
    // lacks it.
    final boolean jboss70 = isJBoss70(ctClass);
    if (jboss70) {
      ctClass.addMethod(CtNewMethod.make("public Object jrGetViewInstanceFactory() {" +
        "  return null;" +
        "}", ctClass));
    } else {
      ctClass.addMethod(CtNewMethod.make("public Object jrGetViewInstanceFactory() {" +
        "  return viewInstanceFactory;" +
        "}", ctClass));
    }

    // The hook runs after the original constructor body, so this.viewClass is already set when the
    // reloader is built, and the deployment unit is looked up through the class loader of the view
    // class.
    ctClass.getDeclaredConstructor(cp.get(new String[]{"org.jboss.as.ee.component.ViewConfiguration"}))
      .insertAfter("{" +
        "  __viewConfiguration = $1;" +
        "  __viewServiceReloader = new ViewServiceReloader(this, (JrViewConfiguration) __viewConfiguration, this.viewClass);" +
        "  __deploymentUnit = (DeploymentUnit) "+ JBossReloader.class.getName() +".getDeploymentUnit($1.getViewClass().getClassLoader());" +
        "}");

    // After start, the reloader is registered under this service's deployment unit, which lets a
    // reload of that unit reach this service.
    ctClass.getDeclaredMethod("start")
      .insertAfter("" + JBossReloader.class.getName() +".registerViewReloader(__deploymentUnit, __viewServiceReloader);");

    // Checked once at transform time, and it decides which factory reload maps a no-argument
    // finalize method to.
    boolean hasDestroyInterceptor = JavassistUtil.hasDeclaredField(ctClass, "DESTROY_INTERCEPTOR");

    // Not final, because it is assigned during start rather than in the constructor; it stays null
    // until start creates its context.
    ctClass.addField(new CtField(cp.get("org.jboss.invocation.InterceptorFactoryContext"), "__initialContext", ctClass));

    CtMethod start = ctClass.getDeclaredMethod("start");
    // Keeps the interceptor context that start creates, so reload can rebuild client interceptors
    // with it, and hands the context to the instance factory when that factory can hold one. The
    // JBoss 7.0 class has no instance factory field, so there the context is only kept.
    start.instrument(new ExprEditor() {
      public void edit(NewExpr e) throws CannotCompileException {
        // Only creations of SimpleInterceptorFactoryContext are rewritten, and $proceed still
        // creates the object, so start behaves as before apart from the extra assignments.
        if ("org.jboss.invocation.SimpleInterceptorFactoryContext".equals(e.getClassName())) {
          e.replace("{" +
            "  $_ = $proceed($$);" +
            "  __initialContext = (org.jboss.invocation.InterceptorFactoryContext) $_;" +
            (jboss70 ? "" :
            "  if (viewInstanceFactory instanceof "+ JrInitialContextHolder.class.getName() +") {" +
            "    (("+ JrInitialContextHolder.class.getName() +") viewInstanceFactory).jrSetInitialContext((Object) $_ );" +
            "  }") +
            "}");
        }
      }
    });

    // For each cached proxy method, reload rebuilds the view and client interceptor factories from
    // the current configuration; a no-argument finalize gets only a view entry
    // (DESTROY_INTERCEPTOR or the terminal factory). Client interceptors are recreated only when
    // start has stored a context whose context data is non-null, so before start only the factory
    // maps change.
    ctClass.addMethod(CtNewMethod.make(
      "public void reload() {" +
      "  jrLogger.info(\"Refresh view service '{}'.\", MiscUtil.identityToString(viewClass));" +
      "  Method[] methods = " + JbossUtil.class.getName() + ".toMethodArray(proxyFactory.getCachedMethods());" +
      "  for (int i = 0; i < methods.length; i++) {" +
      "    Method method = methods[i];" +
      "    jrLogger.info(\"view has method '{}'.\", method.getName());" +
      "    if ((method.getName().equals(\"finalize\")) && (method.getParameterTypes().length == 0)) {" +
      "      viewInterceptorFactories.put(method, " + (hasDestroyInterceptor ? "DESTROY_INTERCEPTOR" : "Interceptors.getTerminalInterceptorFactory()") + ");" +
      "    }" +
      "    else {" +
      "      viewInterceptorFactories.put(method, Interceptors.getChainedInterceptorFactory(__viewConfiguration.getViewInterceptors(method)));" +
      "      clientInterceptorFactories.put(method, Interceptors.getChainedInterceptorFactory(__viewConfiguration.getClientInterceptors(method)));" +
      "      if (__initialContext != null && __initialContext.getContextData() != null) " +
      "         clientInterceptors.put(method, ((org.jboss.invocation.InterceptorFactory) clientInterceptorFactories.get(method)).create(__initialContext));" +
      "    }" +
      "  }" +
      "}", ctClass));

      // Exposes the same map that reload writes client factories into.
      ctClass.addMethod(CtNewMethod.make(
        "public Map getClientInterceptorFactories() {" +
        "  return clientInterceptorFactories;" +
        "}", ctClass));

  }

  /**
   * The JBoss 7.0 ViewService has no viewInstanceFactory field.
   */
  private boolean isJBoss70(CtClass ctClass) {
    return !JavassistUtil.hasDeclaredField(ctClass, "viewInstanceFactory");
  }

  public void processEjb(ClassPool cp, CtClass ctClass) throws Exception {
    // Static registry shared by every instance: deployment unit, then view class, then component
    // class, then a synchronized map from service name to a WeakReference of the view; the weak
    // keys let entries for unreachable units or classes be dropped.
    ctClass.addField(CtField.make("private static final Map __views = new WeakHashMap();", ctClass));
    ctClass.addField(CtField.make("private final ServiceName __keyService;", ctClass));
    ctClass.addField(CtField.make("private final Map __beans;", ctClass));

    // Reads __viewConfiguration and __deploymentUnit, so it relies on the processBase constructor
    // hook having set them; the get-or-create steps run under the __views lock so that services
    // with the same unit, view class and component class end up sharing one __beans map.
    ctClass.getDeclaredConstructors()[0].insertAfter(
      "Class keyClass = __viewConfiguration.getComponentConfiguration().getComponentClass();" +
      "__keyService = __viewConfiguration.getViewServiceName();" +
      "synchronized (__views) {" +
        "  if(__views.get(__deploymentUnit) == null) {" +
        "    __views.put(__deploymentUnit, new WeakHashMap());" +
        "  }" +

        "  Map viewComponents = (Map) __views.get(__deploymentUnit);" +
        "  if (viewComponents.get(viewClass) == null) {" +
        "    viewComponents.put(viewClass, new WeakHashMap());" +
        "  }" +

        "  Map m = (Map) viewComponents.get(viewClass);" +
        "  if (m.get(keyClass) == null) {" +
        "    m.put(keyClass, Collections.synchronizedMap(new HashMap()));" +
        "  }" +
        "  __beans = (Map)m.get(keyClass);" +
      "}");

    CtMethod start = ctClass.getDeclaredMethod("start");
    // The view is stored weakly under the service name, so a later service with the same key can
    // pick it up while it is still reachable, and waiters in getValue are woken.
    start.insertAfter(
      "if(jrLogger.isTraceEnabled())" +
      "  jrLogger.trace(\"ViewService record {} > {} > {} > {}\", new Object[]{viewClass, org.zeroturnaround.javarebel.integration.util.MiscUtil.identityToString(view), __keyService, this});" +
      "__beans.put(__keyService, new WeakReference(view));" +
      "synchronized (this) {" +
      "  notifyAll();" +
      "}");

    // Runs before the original start body; when this service has no view yet and the shared map
    // still holds a live view for the same service name, that view's interceptors are updated from
    // this service and the view is adopted. It then returns early without the original body, so it
    // wakes waiters itself.
    start.insertBefore(
      "jrLogger.trace(\"We start {}\", org.zeroturnaround.javarebel.integration.util.MiscUtil.identityToString(this));" +
      "if (view == null) {" +
      "  WeakReference ref = (WeakReference) __beans.get(__keyService);" +
      "  ComponentView v = ref != null ? (ComponentView) ref.get() : null;" +
      "  if (v != null) {" +
      "    if(jrLogger.isTraceEnabled()) {" +
      "      jrLogger.trace(\"ViewService replace {} > {} > {} > {} || > ejb: '{}' == ? view's ejb: '{}'\"," +
      "         new Object[]{viewClass, org.zeroturnaround.javarebel.integration.util.MiscUtil.identityToString(v), __keyService, this, __viewConfiguration.getComponentConfiguration().getComponentClass(), v.getComponent().getComponentClass()});" +
      "    }" +
      "    if (v instanceof "+ JrComponentView.class.getName() +") {" +
      "      (("+ JrComponentView.class.getName() +") v).updateInterceptors(this); " +
      "    }" +
      "    this.view = v;" +
      "    synchronized (this) {" +
      "      notifyAll();" +
      "    }" +
      "    return;" +
      "  }" +
      "}");

    // Waking waiters on stop keeps getValue from sleeping through its full timeouts.
    ctClass.getDeclaredMethod("stop").insertAfter(
      "synchronized (this) {" +
      "  notifyAll();" +
      "}"
    );

    CtMethod getValue = ctClass.getDeclaredMethod("getValue");
    // Only while a reload of this unit is in progress and the view is still null: one 300 ms wait,
    // then up to three 900 ms waits while the view stays null, at most 0.3 + 3 × 0.9 = 3.0 s. The
    // notifyAll calls in start and stop can end a wait early. The original getValue runs
    // afterwards whether or not a view appeared, and the waits sit inside synchronized (this)
    // because wait needs the monitor.
    getValue.insertBefore(
      "if (" + JBossReloader.class.getName() + ".isReloadInProgress(__deploymentUnit) && view == null) {" +
      "  jrLogger.trace(\"waiting ViewService to start {} > {}\", viewClass, view);" +
      "  synchronized (this) {" +
      "    wait(300L);" + // 0.3 second wait
      "    for (int i = 0; view == null && i < 3; i++) {" +
      "      jrLogger.info(\"DUMP_STACK\");" +
      "      wait(900L); " + //.9 second wait
      "      if (view == null)" +
      "        jrLogger.info(\"No view found for: {}\", viewClass);" +
      "    }" +
      "  }" +
      "  jrLogger.trace(\"ViewService is started {} > {}\", viewClass, view);" +
      "}");

  }

  protected CacheAwareJavassistClassBytecodeProcessor.CachingPolicy getCachingPolicy(ClassPool cp, ClassLoader cl) {
    // The cached result depends on whether EJB reloading is enabled.
    return CacheAwareJavassistClassBytecodeProcessor.CachingPolicy.keyOnFlags(JbossPlugin.EJB_RELOADING_ENABLED);
  }
}
