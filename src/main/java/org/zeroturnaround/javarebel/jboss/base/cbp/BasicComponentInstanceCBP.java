/*
 * Rewrites the JBoss component instance class so that it can refresh itself after its component
 * class changes. The constructor leaves the method map modifiable and registers the instance as a
 * class reload listener. onClassEvent marks the instance dirty unless the change touches only
 * method bodies. Before getInterceptor runs, optional EJB reloading happens first; then a dirty
 * instance reruns post-construct interception through reinject and rebuilds methodMap from the
 * component's interceptor factories, using the stored initial context. setInstanceData treats
 * construction as unfinished while a reinjection is in progress.
 */
package org.zeroturnaround.javarebel.jboss.base.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.FieldAccess;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.jboss.JbossPlugin;
import org.zeroturnaround.javarebel.jboss.base.JrDeploymentUnit;
import org.zeroturnaround.javarebel.jboss.base.JrDeploymentUnitHolder;
import org.zeroturnaround.javarebel.jboss.base.JrInitialContextHolder;
import org.zeroturnaround.javarebel.jboss.ejb.JBossVersionUtil;
import org.zeroturnaround.javarebel.jboss.reloader.JBossReloader;

public class BasicComponentInstanceCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {

    cp.importPackage("java.io");
    cp.importPackage("java.lang.reflect");
    cp.importPackage("java.util");
    cp.importPackage("java.util.concurrent.atomic");

    cp.importPackage("org.jboss.invocation");
    cp.importPackage("org.jboss.as.ee.component");
    cp.importPackage("org.jboss.as.ee.component.interceptors");

    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");

    cp.importPackage("org.jboss.as.naming");
    cp.importPackage("org.jboss.msc.value");

    cp.importPackage(JrDeploymentUnitHolder.class.getName());
    cp.importPackage(JBossReloader.class.getName());

    // The priority and onClassEvent methods added below implement this interface.
    ctClass.addInterface(cp.get(ClassEventListener.class.getName()));
    CtConstructor constructor = getConstructor(cp, ctClass);
    // This must run before the constructor code is used at run time, because reinject puts new
    // interceptors into methodMap, and a put on the unmodifiable wrapper would throw
    // UnsupportedOperationException.
    makeMethodMapWritable(constructor);
    // Registration is skipped while the monitor keyed by "once-" plus the component's identity
    // string is active.
    constructor.insertAfter(
        "if (!MonitorUtil.isActive(\"once-\" + MiscUtil.identityToString(component))) {" +
        "  ReloaderFactory.getInstance().addClassReloadListener(this.component.getComponentClass(), WeakUtil.weakCEL(this));" +
        "}");

    ctClass.addMethod(CtNewMethod.make(
      "public int priority() {" +
      "  return 0;" +
      "}", ctClass));

    // The field is volatile because getInterceptor reads it without holding the lock, while
    // onClassEvent sets it from the thread that delivers the class event.
    ctClass.addField(CtField.make("private volatile boolean __dirty;", ctClass));
    // A change set that lacks ONLY_BODY, including an empty one, sets the flag; a body-only change
    // leaves the instance as it is.
    ctClass.addMethod(CtNewMethod.make(
        "public void onClassEvent(int eventType, Class clazz, Collection changeTypes) {" +
        "  if (!changeTypes.contains(ClassEventListener.ChangeType.ONLY_BODY)) {" +
        "    __dirty = true;" +
        "  }" +
      "}", ctClass));

    // reinject passes the stored context to every interceptor factory create call, so it must have
    // been set through jrSetInitialContext before reinjection; otherwise null is passed.
    ctClass.addInterface(cp.get(JrInitialContextHolder.class.getName()));
    ctClass.addField(CtField.make("private volatile org.jboss.invocation.InterceptorFactoryContext __initialContext;", ctClass));

    ctClass.addMethod(CtNewMethod.make(
      "public void jrSetInitialContext(Object o) {" +
      "  __initialContext = (org.jboss.invocation.InterceptorFactoryContext) o;" +
      "}", ctClass));

    // On WildFly 8 and newer, BasicComponent gets a getPostConstruct so the helper below
    // compiles; like the one BasicComponentCBP adds, it returns the post-construct factory.
    if (JBossVersionUtil.isWildFly8orNewer(cp)) {
      CtClass basicComponentClass = cp.get("org.jboss.as.ee.component.BasicComponent");
      basicComponentClass.addMethod(CtNewMethod.make(
          "public InterceptorFactory getPostConstruct() {" +
          "  return postConstruct;" +
          "}", basicComponentClass));
    }

    // Calling through this helper keeps the reinject source independent of how BasicComponent
    // exposes its post-construct factory.
    String getPostConstructMethod =
        "public InterceptorFactory getPostConstruct(BasicComponent component) {" +
        "  return component.getPostConstruct();" +
        "}";
    ctClass.addMethod(CtNewMethod.make(getPostConstructMethod, ctClass));
    
    // InvocationType is not available on every version
    boolean hasInvocationType = cp.getOrNull("org.jboss.as.ee.component.interceptors.InvocationType") != null;
    
    // An exception from the post-construct chain is logged and not rethrown, and exitReinject sits
    // in finally, so isReinjecting cannot stay true after a failure. After that, every method in
    // the component's interceptor factory map gets a freshly created interceptor in methodMap.
    ctClass.addMethod(CtNewMethod.make(
        "public void reinject() {" +
        "  Logger log = LoggerFactory.getInstance().productPrefix(\"JBoss\");" +
        "  if (log.isEnabled())" +
        "    log.log(\"Refresh component instance '\" + MiscUtil.identityToString(this.component.getComponentClass()) + \"'.\");" +

        "  Interceptor componentInstancePostConstructInterceptor = getPostConstruct(component).create(__initialContext);" +

        "  InterceptorContext interceptorContext = new InterceptorContext();" +
        "  interceptorContext.putPrivateData(Component.class, this.component);" +
        "  interceptorContext.putPrivateData(ComponentInstance.class, this);" +
        (hasInvocationType ? 
        "  interceptorContext.putPrivateData(InvocationType.class, InvocationType.POST_CONSTRUCT);" : "") +
        "  interceptorContext.setContextData(new HashMap());" +
        "  interceptorContext.setTarget(getInstance());" +

        "  " + JBossReloader.class.getName() + ".enterReinject();" +
        "  try {" +
        "    componentInstancePostConstructInterceptor.processInvocation(interceptorContext);" +
        "  }" +
        "  catch (Exception e) {" +
        "    Logger log = LoggerFactory.getInstance().productPrefix(\"JBoss\");" +
        "    log.error(e);" +
        "  } finally {" +
        "    " + JBossReloader.class.getName() + ".exitReinject();" +
        "  }" +

        "  Map interceptorFactoryMap = component.getInterceptorFactoryMap();" +
        "  for (Iterator i = interceptorFactoryMap.keySet().iterator(); i.hasNext(); ) {" +
        "    Method method = (Method) i.next();" +
        "    this.methodMap.put(method, ((InterceptorFactory)interceptorFactoryMap.get(method)).create(__initialContext));" +
        "  }" +
      "}", ctClass));

    // With EJB reloading off, mayReloadNow always returns true; otherwise it returns whatever
    // reloadDone reports for this component's deployment unit, so reinjection waits until that
    // returns true.
    String mayReload = JbossPlugin.EJB_RELOADING_ENABLED ?
          JBossReloader.class.getName() + ".reloadDone(((" + JrDeploymentUnitHolder.class.getName() + ") this.component).getDeploymentUnit());" :
          "true;";

    ctClass.addMethod(CtNewMethod.make(
        "private boolean mayReloadNow() {" +
        "  return " + mayReload +
      "}", ctClass));

    // The snippet stays empty when EJB reloading is off; otherwise it runs on every getInterceptor
    // call and is skipped when the deployment unit is null.
    String reloadEjbs = "";
    if(JbossPlugin.EJB_RELOADING_ENABLED) {
      reloadEjbs = 
        "org.jboss.as.server.deployment.DeploymentUnit du = ((" + JrDeploymentUnitHolder.class.getName() + ") component).getDeploymentUnit();" +
        "if (du != null) {" +
          "  " + JBossReloader.class.getName() + ".reloadEJB((" + JrDeploymentUnit.class.getName() + ")du);" +
        "}";
    }

    // EJB reloading runs before the dirty check. One caller at a time reinjects, and __dirty is
    // cleared before reinject, so a class event that arrives during reinjection marks the instance
    // dirty again.
    ctClass.getDeclaredMethod("getInterceptor").insertBefore(
        "{" + reloadEjbs + 
        "  if (__dirty && mayReloadNow()) {" +
        "    synchronized (this) {" +
        "    if (__dirty) {" +
        "    __dirty = false;" +
        "    reinject();" +
        "    }" +
        "    }" +
        "  }" +
        "}");

    // while reinjecting, construction is treated as not finished
    try {
      // Versions without setInstanceData throw NotFoundException here, which is ignored, and those
      // versions are left unchanged.
      ctClass.getDeclaredMethod("setInstanceData").instrument(new ExprEditor() {
        public void edit(FieldAccess f) throws CannotCompileException {
          // Only reads of constructionFinished are replaced, so writes to it keep their original
          // behavior.
          if (!f.getFieldName().equals("constructionFinished") || !f.isReader()) {
            return;
          }
          f.replace("if (" + JBossReloader.class.getName() + ".isReinjecting()) {" +
              "  $_ = false;" +
            "} else {" +
              "  $_ = $proceed($$);" +
            "}");
        }
      });
    } catch (NotFoundException ignored) {
    }

  }

  /**
   * If the class has no constructor taking (BasicComponent, Interceptor, Map), this throws
   * NotFoundException, and process stops before any method is added.
   */
  private CtConstructor getConstructor(ClassPool cp, CtClass ctClass) throws NotFoundException {
    String[] args = new String[] {
      "org.jboss.as.ee.component.BasicComponent",
      "org.jboss.invocation.Interceptor",
      "java.util.Map"
    };
    return ctClass.getDeclaredConstructor(cp.get(args));
  }

  private void makeMethodMapWritable(CtConstructor constructor) throws CannotCompileException {
    constructor.instrument(new ExprEditor() {

      public void edit(MethodCall m) throws CannotCompileException {
        if ("unmodifiableMap".equals(m.getMethodName())) {
          // The call now returns its first argument, so the field holds the map that was passed in
          // rather than a read-only view of it.
          m.replace("$_ = $1;");
        }
      }
    });
  }

  /**
   * Cached output is keyed on the EJB flag and on whether InvocationType exists, because each of
   * these changes the generated mayReloadNow, getInterceptor or reinject source.
   */
  @Override
  protected CachingPolicy getCachingPolicy(ClassPool cp, ClassLoader cl) {
    return CachingPolicy.keyOnFlags(new boolean[] {
        JbossPlugin.EJB_RELOADING_ENABLED,
        cp.getOrNull("org.jboss.as.ee.component.interceptors.InvocationType") != null
    });
  }

}
