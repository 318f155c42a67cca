/*
 * Rewrites an EJB container class with Javassist so it rebuilds its configuration when the
 * reloader reports a class change. The class gains ClassEventListener, a jrStopping flag cleared
 * at the end of start and set at the start of stop, and a registration in start that binds it to
 * the bean class's reload hierarchy. The generated onClassEvent then scans for new beans,
 * reprocesses metadata, reruns the ENC injectors and reinjects a JrPool, all between
 * pushEnc/popEnc and a named monitor. A JBoss 4 path is chosen by the AOP ClassContainer
 * superclass, and otherwise a later path adds JBoss 6 steps when JndiEnvironmentProcessor is
 * present.
 */
package org.zeroturnaround.javarebel.jboss.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.bytecode.AnnotationsAttribute;
import org.zeroturnaround.bundled.javassist.bytecode.ConstPool;
import org.zeroturnaround.bundled.javassist.bytecode.annotation.Annotation;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.ClassEventListenerUtil;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;
import org.zeroturnaround.javarebel.integration.util.MonitorUtil;
import org.zeroturnaround.javarebel.jboss.JrEjb3Deployment;
import org.zeroturnaround.javarebel.jboss.JrJbossEjb3Deployment;
import org.zeroturnaround.javarebel.jboss.JrPool;
import org.zeroturnaround.javarebel.jboss.JrReinitialize;
import org.zeroturnaround.javarebel.jboss.util.JNDIEnvironmentProcessorUtil;
import org.zeroturnaround.javarebel.jboss.util.NoInterfaceProxyReloader;

public class EJBContainerCBP extends CacheAwareJavassistClassBytecodeProcessor {
  static final String MONITOR_NAME = "jboss-ejb-monitor";

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // The Javassist compiler resolves unqualified names only through imported packages, so these
    // imports let the source strings below write ReloaderFactory, ArrayList, EncInjector and
    // similar without full names.
    cp.importPackage("java.lang.reflect");
    cp.importPackage("java.lang.ref");
    cp.importPackage("java.util");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.jboss");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");
    cp.importPackage("org.jboss.injection");
    cp.importPackage("org.jboss.ejb3");

    // Any superclass other than org.jboss.aop.ClassContainer sends the class down the
    // processJboss5 path, including JBoss 6.
    boolean isJboss4 = "org.jboss.aop.ClassContainer".equals(ctClass.getSuperclass().getName());

    ctClass.addInterface(cp.get(ClassEventListener.class.getName()));
    // The generated onClassEvent does nothing while this is true, so a reload arriving during stop
    // does not reconfigure a container being torn down.
    ctClass.addField(CtField.make("boolean jrStopping = false;", ctClass));

    // let's bind current context class loader to reload hierarchy
    String beanClassField = JavassistUtil.hasDeclaredField(ctClass, "beanClass") ? "beanClass" : "clazz";
    // insertAfter code runs only when start returns normally, so a failed start neither registers
    // the listener nor clears jrStopping; $0 is the container itself.
    ctClass.getDeclaredMethod("start").insertAfter(
        "ReloaderFactory.getInstance().addHierarchyReloadListener(" + beanClassField + ", " + ClassEventListenerUtil.class.getName()
        + ".bindContextClassLoader($0));" + "jrStopping = false;"
      );

    // Set before the original stop body runs, so any event arriving during shutdown is ignored.
    ctClass.getDeclaredMethod("stop").insertBefore("jrStopping = true;");

    CtMethod priorityMethod = CtNewMethod.make("public int priority() {" +
        "    return PRIORITY_DEFAULT + 99;" +
        "  }", ctClass);
    ctClass.addMethod(priorityMethod);

    if (isJboss4) {
      processJboss4(cp, ctClass);
    } else {
      processJboss5(cp, ctClass);
    }

  }

  /**
   * Adds the JBoss 4 onClassEvent and the pushEnc/popEnc helpers it needs, adapting to which
   * members the container declares.
   */
  private void processJboss4(ClassPool cp, CtClass ctClass) throws CannotCompileException, NotFoundException {
    cp.importPackage("gnu.trove");

    // lets recompile methods, fields, properties
    try {
      // Reloading the bean class before method info is looked up makes lookups see current
      // methods; containers without getMethodInfo are left as they are.
      ctClass.getDeclaredMethod("getMethodInfo")
          .insertBefore("ReloaderFactory.getInstance().checkAndReload(clazz);");
    } catch (NotFoundException e) {
      // ignore
    }

    // without encInjectors, bindings are not reloaded
    try {
      ctClass.getDeclaredField("encInjectors");
    } catch (NotFoundException e) {
      // Without encInjectors the listener method is still required by the added interface, so an
      // empty one is added and the method returns before any helpers are generated.
      ctClass.addMethod(CtNewMethod.make("public void onClassEvent(int eventType, Class klass) {}", ctClass));
      return;
    }

    try {
      // pushEnc and popEnc are generated only where absent, because the onClassEvent body calls
      // both unconditionally.
      ctClass.getDeclaredMethod("pushEnc");
    } catch (NotFoundException e) {
      ctClass.addMethod(CtNewMethod.make("public void pushEnc() {" +
                                         "  ThreadLocalENCFactory.push(this.enc);}", ctClass));
    }

    try {
      ctClass.getDeclaredMethod("popEnc");
    } catch (NotFoundException e) {
      ctClass.addMethod(CtNewMethod.make("public void popEnc() {" +
                                         "  ThreadLocalENCFactory.pop();}", ctClass));
    }

    // Order of the generated body: scan for new beans, log, reset advisedMethods and injectors,
    // call create(), push the ENC, then enter the monitor before the try block.
    String methodBody = " public void onClassEvent(int eventType, Class klass) {" +
      "   if (!jrStopping) {" +
        "     if (deployment instanceof org.zeroturnaround.javarebel.jboss.JrJbossEjb3Deployment) " +
        "       ((org.zeroturnaround.javarebel.jboss.JrJbossEjb3Deployment) deployment).jrScanForNewEjbs(); " +

        "     LoggerFactory.getInstance().productPrefix(\"JBoss\").echo(\"Reconfiguring EJB '\" + name + \"' [\" + clazz.getName() +\"]\");" +
        "     advisedMethods = new TLongObjectHashMap();" +
        "     injectors = new ArrayList();" +
        "     create();" +
        "     pushEnc();" +
          "     " + MonitorUtil.class.getName()+ ".enter(\"" + MONITOR_NAME + "\");" +
          "     try {";

    try {
      // When a processMetadata taking a DependencyPolicy is declared, the field dependencyPolicy
      // is passed; otherwise the no-argument form is called.
      JavassistUtil.getDeclaredMethodByDescriptor(ctClass, "processMetadata", "(Lorg/jboss/ejb3/DependencyPolicy;)");
      methodBody += "processMetadata(dependencyPolicy);";
    } catch (NotFoundException e) {
      methodBody += "processMetadata();";
    }

    // When start calls initializeClassContainer, the reload repeats it and then picks the first
    // constructor with no parameters; for constructors taking 2, 0 and 1 arguments,
    // defaultConstructorIndex becomes 1.
    if (startCallsInitializeClassContainer(ctClass)) {
      methodBody += "     initializeClassContainer();" +
          "     for (int i = 0; i < this.constructors.length; ++i) {" +
          "       if (this.constructors[i].getParameterTypes().length != 0) continue;" +
          "       this.defaultConstructorIndex = i;" +
          "       break;" +
          "     }";
    }

        // The finally block pops the ENC and exits the monitor even if injection throws, keeping
        // push/pop and enter/exit balanced.
        methodBody +=
          "       for (Iterator i = encInjectors.values().iterator(); i.hasNext(); ) {" +
          "         EncInjector injector = (EncInjector) i.next();" +
          "          injector.inject(this);" +
          "       }" +

          "       if (this.pool instanceof " + JrPool.class.getName() + ") {" +
          "         this.pool.setInjectors((Injector[])this.injectors.toArray(new Injector[this.injectors.size()]));" +
          "         ((" + JrPool.class.getName() + ")this.pool).jrReinject();" +
          "       }" +
        "     } finally {" +
          "       popEnc();" +
          "       " + MonitorUtil.class.getName() + ".exit(\"" + MONITOR_NAME + "\");" +
          "     }" +
        "   }" +
    " }";

    // The source is compiled against ctClass here; a compile error surfaces as
    // CannotCompileException out of process.
    CtMethod onClassEventMethod = CtNewMethod.make(methodBody, ctClass);

    ctClass.addMethod(onClassEventMethod);

  }

  /**
   * Builds the onClassEvent for the non-JBoss-4 containers, with extra steps when the JBoss 6
   * switchboard class can be loaded from the pool.
   */
  private void processJboss5(ClassPool cp, CtClass ctClass) throws CannotCompileException, NotFoundException {
    cp.importPackage("org.jboss.ejb3.interceptors.container");
    cp.importPackage("org.jboss.ejb3.interceptors.registry");
    cp.importPackage("org.jboss.aop.annotation");

    boolean isJboss6 = false;
    try {
      // Only the class's presence matters; a NotFoundException simply leaves isJboss6 false.
      cp.get("org.jboss.switchboard.mc.JndiEnvironmentProcessor");
      isJboss6 = true;
    } catch (NotFoundException e) {
    }

    if (isJboss6) {
      // The processor is kept in this field for the jrFixMetadata call in onClassEvent, and the
      // setter also hands it to JNDIEnvironmentProcessorUtil.
      ctClass.addField(CtField.make("public org.jboss.switchboard.mc.JndiEnvironmentProcessor __jndiEnvironmentProcessor;", ctClass));
      CtMethod m = CtNewMethod.make(
          "public void setJndiEnvironmentProcessor(org.jboss.switchboard.mc.JndiEnvironmentProcessor jep) {" +
          "  __jndiEnvironmentProcessor = jep;" +
          "  " + JNDIEnvironmentProcessorUtil.class.getName() + ".setInstance(jep);" +
          "}", ctClass);

      ConstPool constpool = ctClass.getClassFile().getConstPool();
      // The annotation is built on the class's own constant pool because its entries are indexed
      // there, and it is runtime-visible so the JBoss Inject annotation can be read when the
      // container is configured.
      AnnotationsAttribute attr = new AnnotationsAttribute(constpool, AnnotationsAttribute.visibleTag);
      Annotation annot = new Annotation("org.jboss.beans.metadata.api.annotations.Inject", constpool);
      attr.addAnnotation(annot);
      m.getMethodInfo().addAttribute(attr);
      ctClass.addMethod(m);
    }

    // The bean hierarchy is reloaded before the advisor, annotation repository and interceptor
    // registry are reinitialized, so they see current classes; each reinit runs only if the object
    // implements JrReinitialize.
    String methodBody = " public void onClassEvent(int eventType, Class klass) {" +
      "   if (!jrStopping) {" +
        "     ReloaderUtil.checkAndReloadHierarchy(beanClass);" +
        "     if (deployment instanceof " + JrJbossEjb3Deployment.class.getName() + ") " +
        "       ((" + JrJbossEjb3Deployment.class.getName() + ") deployment).jrScanForNewEjbs(); " +

        "     LoggerFactory.getInstance().productPrefix(\"JBoss\").echo(\"Reconfiguring EJB '\" + ejbName + \"' [\" + beanClassName +\"]\");" +

        "     beanContainer.reinitializeAdvisor();" +
        "     AnnotationRepository ar = getAnnotations();" +
      "     if (ar instanceof " + JrReinitialize.class.getName() + ") {" +
      "       ((" + JrReinitialize.class.getName() + ")ar).jrReinitialize();" +
      "     }" +
      "     InterceptorRegistry ir = beanContainer.getInterceptorRegistry();" +
      "     if (ir instanceof " + JrReinitialize.class.getName() + ") {" +
      "       ((" + JrReinitialize.class.getName() + ")ir).jrReinitialize();" +
      "     }";
    // JBoss 6 only, before metadata is reprocessed: reset the injection manager, fix the
    // deployment's metadata with the stored processor, and rebuild the no-interface proxy for the
    // bean class.
    if (isJboss6) {
      methodBody +=
        "     if (this.injectionManager instanceof " + JrReinitialize.class.getName() + ") {" +
        "       ((" + JrReinitialize.class.getName() + ")this.injectionManager).jrReinitialize();" +
        "     }" +
        "     if (this.deployment instanceof " + JrEjb3Deployment.class.getName() + ") {" +
        "       ((" + JrEjb3Deployment.class.getName() + ")this.deployment).jrFixMetadata(this, __jndiEnvironmentProcessor);" +
        "     }" + NoInterfaceProxyReloader.class.getName() + ".recreateProxy(beanClass);";
    }
        methodBody +=
          "     injectors = new ArrayList();" +
          "     pushEnc();" +
          "     " + MonitorUtil.class.getName()+ ".enter(\"" + MONITOR_NAME + "\");" +
          "     try {" +
          "       processMetadata();";
    // JBoss 6 only: the deployment is reinitialized for this container after processMetadata and
    // before injectors run.
    if (isJboss6) {
      methodBody +=
        "       if (this.deployment instanceof " + JrEjb3Deployment.class.getName() + ") {" +
        "         ((" + JrEjb3Deployment.class.getName() + ")this.deployment).jrReinitialize(this);" +
        "       }";
    }

    // Same injection and pool steps as the JBoss 4 body, plus a final self-reinit when the
    // container implements JrReinitialize.
    methodBody +=
          "       for (Iterator i = encInjectors.values().iterator(); i.hasNext(); ) {" +
          "         EncInjector injector = (EncInjector) i.next();" +
          "          injector.inject(this);" +
          "       }" +

          "       if (this.pool instanceof " + JrPool.class.getName() + ") {" +
          "         this.pool.setInjectors((Injector[])this.injectors.toArray(new Injector[this.injectors.size()]));" +
          "         ((" + JrPool.class.getName() + ")this.pool).jrReinject();" +
          "       }" +
          "       if (this instanceof " + JrReinitialize.class.getName() + ") {" +
          "       ((" + JrReinitialize.class.getName() + ")this).jrReinitialize();" +
          "       }" +
        "     } finally {" +
          "       popEnc();" +
          "       " + MonitorUtil.class.getName() + ".exit(\"" + MONITOR_NAME + "\");" +
          "     }" +
        "   }" +
    " }";

    CtMethod onClassEventMethod = CtNewMethod.make(methodBody, ctClass);

    ctClass.addMethod(onClassEventMethod);
  }

  /**
   * instrument with an editor that replaces nothing leaves start unchanged and only visits each
   * call in it; matching is by method name alone, whatever the owner or signature.
   */
  private boolean startCallsInitializeClassContainer(CtClass ctClass) throws CannotCompileException, NotFoundException {
    MethodCallFinder mf = new MethodCallFinder("initializeClassContainer");
    ctClass.getDeclaredMethod("start").instrument(mf);
    return mf.isMethodCalled();
  }

  /**
   * Read-only ExprEditor that records whether any visited call has the given name.
   */
  private static class MethodCallFinder extends ExprEditor {
    private final String methodName;
    private boolean isMethodCalled;

    public MethodCallFinder(String methodName) {
      this.methodName = methodName;
    }

    public void edit(MethodCall m) throws CannotCompileException {
      // The flag is only ever set, never cleared, so one matching call anywhere in the method is
      // enough.
      if (m.getMethodName().equals(methodName)) {
        isMethodCalled = true;
        return;
      }
    }

    public boolean isMethodCalled() {
      return isMethodCalled;
    }
  }

  @Override
  protected CachingPolicy getCachingPolicy(ClassPool cp, ClassLoader cl) {
    // The generated code differs with the presence of the JBoss 6 switchboard class, so cached
    // output is keyed on it.
    return CachingPolicy.keyOnClasses(cp, new String[] {"org.jboss.switchboard.mc.JndiEnvironmentProcessor"});
  }
}
