/*
 * Rewrites the JBoss component create-service class with Javassist so that a reloaded component
 * class can rebuild its per-method interceptor factories. process first applies the
 * deployment-unit holder processing and then processBase. processBase adds a saved-interceptors
 * field that the constructor fills, a getComponentConfiguration method whose form depends on which
 * source compiles, and a reload method that refills componentInterceptors from that configuration.
 * When EJB reloading is on, processEjb also records started component instances by deployment
 * unit, class and service name, lets start reuse a live recorded instance, and calls notifyAll
 * after start and stop.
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
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.jboss.JbossPlugin;
import org.zeroturnaround.javarebel.jboss.base.JrDeploymentUnitHolder;
import org.zeroturnaround.javarebel.jboss.ejb.JBossVersionUtil;
import org.zeroturnaround.javarebel.util.ConstantFrameworkVersion;
import org.zeroturnaround.javarebel.util.VersionStats;

public class BasicComponentCreateServiceCBP extends CacheAwareJavassistClassBytecodeProcessor {

  /**
   * LOG is a Java source expression, not a logger: it is spliced into the generated code, so each
   * trace call there looks up the logger by name at run time.
   */
  private static final String LOG = LoggerFactory.class.getName() + ".getLogger(\"" + "JBoss-EJB" + "-BasicComponentCreateServiceCBP\")";

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // Runs before the rest because the constructor and start code added in processEjb call
    // setDeploymentUnit and getDeploymentUnit on this class.
    JrDeploymentUnitHolder.IMPLEMENT.process(cp, cl, ctClass);
    processBase(cp, ctClass);

    if (JbossPlugin.EJB_RELOADING_ENABLED) {
      processEjb(cp, ctClass);
    }

  }

  private void processBase(ClassPool cp, CtClass ctClass) throws CannotCompileException, NotFoundException {
    // These imports let the Javassist source strings below use short names such as Map, Method,
    // ComponentConfiguration, ClassIndex and ModuleLoader.
    cp.importPackage("java.lang.ref");
    cp.importPackage("java.lang.reflect");
    cp.importPackage("java.util");

    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.jboss.invocation");
    cp.importPackage("org.jboss.as.server.deployment");
    cp.importPackage("org.jboss.as.server.deployment.reflect");
    cp.importPackage("org.jboss.as.ee.component");
    cp.importPackage("org.jboss.as.ee.naming");
    cp.importPackage("org.jboss.msc.service");
    cp.importPackage("org.jboss.modules");

    // Stays null unless the constructor finds a reloadable component class, and reload only pushes
    // it back into the configuration when it is non-null.
    ctClass.addField(CtField.make(
      "private Map __jrComponentInterceptors = null;",
      ctClass));

    // As written, the getter returns null and the setter ignores its argument; they are added so
    // the constructor and reload source below compile against ComponentConfiguration.
    CtClass cc = cp.get("org.jboss.as.ee.component.ComponentConfiguration");
    cc.addMethod(CtNewMethod.make("public void jrSetComponentInterceptors(Map componentInterceptors) {}", cc));
    cc.addMethod(CtNewMethod.make("public Map jrGetComponentInterceptors() {  return null;}", cc));
    try {
      // The first form also requires the component description to be intercepted; if that source
      // does not compile, the catch branch saves the interceptors for any reloadable component
      // class.
      ctClass.getDeclaredConstructor(cp.get(new String[] { "org.jboss.as.ee.component.ComponentConfiguration" }))
          .insertAfter(
              "if ($1.getComponentDescription().isIntercepted() && ReloaderFactory.getInstance().isReloadableClass($1.getComponentClass())) {" +
              "  __jrComponentInterceptors = $1.jrGetComponentInterceptors();" +
            "}");
      } catch (CannotCompileException ex) {
      ctClass.getDeclaredConstructor(cp.get(new String[] { "org.jboss.as.ee.component.ComponentConfiguration" }))
        .insertAfter("if (ReloaderFactory.getInstance().isReloadableClass($1.getComponentClass())) {" +
          "  __jrComponentInterceptors = $1.jrGetComponentInterceptors();" +
        "}");
    }

    // jboss72 is set as soon as requiresInterceptors is found, and reload wraps its put in a
    // requiresInterceptors check only when it is true; a missing method lands in the empty catch
    // and leaves it false.
    boolean jboss72 = false;
    try {
      ctClass.getDeclaredMethod("requiresInterceptors");
      jboss72 = true;
      // Inside requiresInterceptors, an isIntercepted call on a null target yields true instead of
      // throwing, which covers configurations built below from a null ComponentDescription.
      ctClass.getDeclaredMethod("requiresInterceptors").instrument(new ExprEditor() {

        public void edit(MethodCall m) throws CannotCompileException {
          if ("isIntercepted".equals(m.getMethodName())) {
            m.replace("{  if ($0 == null) { " +
                "   $_ = true;" +
                " } else {" +
                "   $_ = $proceed($$);" +
                " }" +
              " }");
          }
        }
      });
    } catch (Exception ignore) {
    }

    boolean fallBack = false;
    try {
      // Only a lookup: if ClassIndex is absent it throws, and control goes to the outer catch,
      // which reads the class index from the deployment unit instead.
      cp.get("org.jboss.as.server.deployment.reflect.ClassIndex");

      CtClass dri = cp.get("org.jboss.as.server.deployment.reflect.DeploymentReflectionIndex");

      // As written, this stub always returns null, so the getComponentConfiguration methods built
      // in this branch pass a null ClassIndex to the configuration.
      dri.addMethod(CtNewMethod.make(
        "public static ClassIndex getJrClassIndex(Class clazz) {" +
        "  return null;" +
        "}", dri));

      try {
        // The four-argument ComponentConfiguration constructor, ending in a ModuleLoader, is tried
        // first; if it does not compile, the catch retries with the three-argument form.
        ctClass.addMethod(CtNewMethod.make(
          "public ComponentConfiguration getComponentConfiguration() {" +
            "  ClassIndex ci = DeploymentReflectionIndex.getJrClassIndex(getComponentClass());" +
            "  ComponentConfiguration __compConf = new ComponentConfiguration((ComponentDescription)null, ci, (ClassLoader)null, (ModuleLoader)null);" +
          "  return __compConf;" +
        "}", ctClass));
      } catch (CannotCompileException ex) {
        ctClass.addMethod(CtNewMethod.make(
          "public ComponentConfiguration getComponentConfiguration() {" +
            "  ClassIndex ci = DeploymentReflectionIndex.getJrClassIndex(getComponentClass());" +
            "  ComponentConfiguration __compConf = new ComponentConfiguration((ComponentDescription)null, ci, (ClassLoader)null);" +
          "  return __compConf;" +
        "}", ctClass));
      }
    } catch (Exception ex) {
      try {
        // Without ClassIndex, the class index comes from the deployment unit's REFLECTION_INDEX
        // attachment, so this form needs getDeploymentUnit to return a non-null unit when it is
        // called.
        ctClass.addMethod(CtNewMethod.make(
          "public ComponentConfiguration getComponentConfiguration() {" +
            "  DeploymentUnit du = getDeploymentUnit();" +
            "  DeploymentReflectionIndex reflectionIndex = (DeploymentReflectionIndex) du.getAttachment(org.jboss.as.server.deployment.Attachments.REFLECTION_INDEX);" +
            "  ComponentConfiguration __compConf = new ComponentConfiguration((ComponentDescription)null, reflectionIndex.getClassIndex(getComponentClass()), (ClassLoader)null, (ModuleLoader)null);" +
          "  return __compConf;" +
        "}", ctClass));
      } catch (Exception e) {
        // Reached only when neither path compiles a getComponentConfiguration; the fallback below
        // keeps the configuration the constructor received instead of building a new one.
        LoggerFactory.getLogger("JBoss-EJB").info("ClassIndex not found, fallback to remembering");
        fallBack = true;
      }
    }
    if (fallBack) {
      ctClass.addField(CtField.make("public org.jboss.as.ee.component.ComponentConfiguration __compConf = null;", ctClass));
      // Takes the first declared constructor and stores its first argument, so this relies on that
      // constructor receiving the ComponentConfiguration as $1.
      ctClass.getDeclaredConstructors()[0].insertAfter("{  __compConf = $1;}");
      ctClass.addMethod(CtNewMethod.make(
        "public ComponentConfiguration getComponentConfiguration() {" +
        "  return __compConf;" +
      "}", ctClass));
    }
    // reload builds a configuration, restores any saved interceptors into it, and then for each
    // defined component method with a non-null interceptor list puts a chained factory into
    // componentInterceptors, replacing the old entry; for example, with jboss72 true, a method for
    // which requiresInterceptors returns false keeps its existing factory.
    ctClass.addMethod(CtNewMethod.make(
      "protected void reload() {" +
        "  ComponentConfiguration __compConf = getComponentConfiguration();" +
        "  if (__jrComponentInterceptors != null) __compConf.jrSetComponentInterceptors(__jrComponentInterceptors);" +
        "  for (Iterator i = __compConf.getDefinedComponentMethods().iterator(); i.hasNext(); ) {" +
        "    Method method = (Method) i.next();" +
          (jboss72 ? "    if(requiresInterceptors(method, __compConf)) {" : "") +
            "       if (__compConf.getComponentInterceptors(method) != null) componentInterceptors.put(method, Interceptors.getChainedInterceptorFactory(__compConf.getComponentInterceptors(method)));" +
            (jboss72 ? "    }" : "") +
        "  }" +
      "}", ctClass));
  }

  /**
   * The component map is a static WeakHashMap keyed by deployment unit, whose values map component
   * class to a map from service name to a WeakReference of the instance. The code inserted before
   * start runs only when the component field is null: it looks up the recorded instance and, if
   * that instance is still reachable, calls notifyAll and returns without running the original
   * start body. It reads the per-unit map without a null check, so it relies on the constructor
   * code having created an entry for the unit.
   */
  public void processEjb(ClassPool cp, CtClass ctClass) throws Exception {
    JBossVersionUtil.importEjbPluginPackages(cp);
    cp.importPackage(VersionStats.class.getName());
    cp.importPackage(ConstantFrameworkVersion.class.getName());
    cp.importPackage("java.lang.reflect");
    cp.importPackage("java.util");

    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.jboss.invocation");
    cp.importPackage("org.jboss.as.server.deployment");
    cp.importPackage("org.jboss.as.ee.component");

    // local bookkeeping of basic components
    ctClass.addField(CtField.make(
      "private static final Map __components = new WeakHashMap();",
      ctClass));

    // remember the deployment unit and prepare its component map
    ctClass.getDeclaredConstructor(cp.get(new String[] {"org.jboss.as.ee.component.ComponentConfiguration"})).
      insertAfter(
        "JrDeploymentUnitHolder deploymentUnitHolder = (JrDeploymentUnitHolder) componentConfiguration.getComponentDescription().getModuleDescription();" +
        "DeploymentUnit deploymentUnit = deploymentUnitHolder.getDeploymentUnit();" +
        "setDeploymentUnit(deploymentUnit);" +
        "synchronized (__components) {" +
        "  if(__components.get(deploymentUnit) == null) {" +
        "    __components.put(deploymentUnit, new WeakHashMap());" +
        "  }" +
        "}");

    // remember actual basic component instances
    CtMethod start = ctClass.getDeclaredMethod("start");
    // After start, the new instance is stored at __components[unit][componentClass][serviceName],
    // replacing any earlier reference for that service name; for example, a second start for class
    // X and service S in unit D overwrites the first entry under D, X, S. A component whose class
    // name starts with org.jboss.as.ejb3 also triggers an ejb version report.
    start.insertAfter(
        "if(" + LOG + ".isTraceEnabled())" +
        "  " + LOG + ".trace(\"BasicComponent record {}, {} > {} > {}\"," +
        "     new Object[]{componentClass, serviceName, org.zeroturnaround.javarebel.integration.util.MiscUtil.identityToString(component), this});" +
        "" +
        "if (component.getClass().getName().startsWith(\"org.jboss.as.ejb3\")) {" +
        "  new " + VersionStats.class.getSimpleName() + "(\"ejb\", new " + ConstantFrameworkVersion.class.getSimpleName() + "(\"true\")).report();" +
        "  " + LOG + ".trace(\"EJB detected because of component {}\", component.getClass().getName());" +
        "}" +
        
        "DeploymentUnit deploymentUnit = getDeploymentUnit();" +
        "synchronized (__components) {" +
        "  Map applicationComponents = (Map)__components.get(deploymentUnit);" +

        "  Map applicationComponentsByName = (Map)applicationComponents.get(componentClass);" +
        "  if (applicationComponentsByName == null) {" +
        "    applicationComponentsByName = new HashMap();" +
        "    applicationComponents.put(componentClass, applicationComponentsByName);" +
        "  }" +

        "  applicationComponentsByName.put(serviceName, new WeakReference(component));" +
        "}" +
        "synchronized (this) {" +
        "  notifyAll();" +
        "}");

    // recall basic component instances on start
    start.insertBefore(
        "if (component == null) {" +
        "  synchronized (__components) {" +
        "    Map applicationComponents = (Map)__components.get(getDeploymentUnit());" +
        
        "    Map applicationComponentsByName = (Map)applicationComponents.get(componentClass);" +
        "    if (applicationComponentsByName != null) {" +
        "      WeakReference ref = (WeakReference) applicationComponentsByName.get(serviceName);" +
        "      component = ref != null ? (BasicComponent) ref.get() : null;" +
        "    }" +
        "  }" +
        "  if (component != null) {" +
        "    if(" + LOG + ".isTraceEnabled())" +
        "      " + LOG + ".trace(\"BasicComponent replace {}, {} > {} > {}\", " +
        "        new Object[]{componentClass, serviceName, org.zeroturnaround.javarebel.integration.util.MiscUtil.identityToString(component), this});" +
        "    synchronized (this) {" +
        "      notifyAll();" +
        "    }" +
        "    return;" +
        "  }" +
        "}");

    // notify on service stop
    
    ctClass.getDeclaredMethod("stop").insertAfter(
        "synchronized (this) {" +
        "  notifyAll();" +
        "}");

  }

  /**
   * The two flags select which code is generated: the EJB flag decides whether processEjb runs,
   * and the presence of ClassIndex picks the getComponentConfiguration path, so a cached result is
   * reused only when both match.
   */
  @Override
  protected CachingPolicy getCachingPolicy(ClassPool cp, ClassLoader cl) {
    return CachingPolicy.keyOnFlags(new boolean[] {
        JbossPlugin.EJB_RELOADING_ENABLED,
        cp.getOrNull("org.jboss.as.server.deployment.reflect.ClassIndex") != null
    });
  }

}
