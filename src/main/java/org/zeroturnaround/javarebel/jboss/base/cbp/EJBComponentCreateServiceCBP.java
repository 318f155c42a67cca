/*
 * Makes an EJB component create service follow reloads of its view and component classes and
 * rebuild its transaction attribute data for them. The matched constructor is extended to keep the
 * ComponentConfiguration in __compConf, to register one listener for each view class hierarchy and
 * the component class hierarchy, and to register the service with JBossReloader under a module
 * class loader. onClassEvent queues classes whose change was more than a body change. reload works
 * through that queue: it calls the empty super.reload, clears txAttrs, reprocesses each queued
 * view class and every public component method, and then removes what it handled. The method
 * interface enum is chosen to match WildFly 27 or older servers.
 */
package org.zeroturnaround.javarebel.jboss.base.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;
import org.zeroturnaround.javarebel.jboss.base.JbossUtil;
import org.zeroturnaround.javarebel.jboss.base.JrEJBComponentCreateService;
import org.zeroturnaround.javarebel.jboss.reloader.JBossReloader;

public class EJBComponentCreateServiceCBP extends CacheAwareJavassistClassBytecodeProcessor {
  private static final Logger logger = LoggerFactory.getLogger("JBoss");

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // imports
    cp.importPackage("java.util");
    cp.importPackage("org.jboss.as.ee.component");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");
    cp.importPackage(JBossReloader.class.getName());

    ctClass.addInterface(cp.get(ClassEventListener.class.getName()));
    ctClass.addInterface(cp.get(JrEJBComponentCreateService.class.getName()));

    // __compConf is set only by the constructor hook; reprocess, reload and
    // getComponentConfiguration depend on a constructor with one of the two known signatures
    // having run.
    ctClass.addField(CtField.make("public org.jboss.as.ee.component.ComponentConfiguration __compConf = null;", ctClass));
    // The LinkedHashSet keeps insertion order and ignores duplicates. It is synchronized because
    // onClassEvent adds to it and reload removes from it.
    ctClass.addField(CtField.make("private final Set changedClasses = Collections.synchronizedSet(new LinkedHashSet());", ctClass));

    CtConstructor c = null;
    try {
      // The signature with EjbJarConfiguration is tried first; a NotFoundException falls through
      // to the ApplicationExceptions signature.
      c = ctClass.getDeclaredConstructor(cp.get(new String[] { "org.jboss.as.ee.component.ComponentConfiguration", "org.jboss.as.ejb3.deployment.EjbJarConfiguration" }));
    } catch (NotFoundException e) {
      // try the other constructor signature below
    }
    if (c == null) {
      try {
        c = ctClass.getDeclaredConstructor(cp.get(new String[] { "org.jboss.as.ee.component.ComponentConfiguration", "org.jboss.as.ejb3.deployment.ApplicationExceptions" }));
      } catch (NotFoundException e) {
      }
    }
    // With neither constructor found, process stops after adding the interfaces and fields, so
    // none of the methods below are added.
    if (c == null) {
      logger.error("Constructor not found. Is new Jboss version?");
      return;
    }
    // $1 is the ComponentConfiguration in both signatures. A null views list only skips view
    // registration. The class loader expression from getModuleClassLoader is spliced in as source,
    // so it compiles against whichever method this server has.
    c.insertAfter("{"
            + "  __compConf = $1;"
            + "  List views = __compConf.getViews();"
            + "  ClassEventListener cel = WeakUtil.weakCEL(this);"
            + "  if (views != null) {"
            + "    for (Iterator i = views.iterator(); i.hasNext(); ) {"
            + "      ViewConfiguration vc = (ViewConfiguration) i.next();"
            + "      ReloaderFactory.getInstance().addHierarchyReloadListener(vc.getViewClass(), cel);"
            + "    }" + "  }" + "  ReloaderFactory.getInstance().addHierarchyReloadListener(__compConf.getComponentClass(), cel);"
            + "  JBossReloader.registerEJBComponentCreateService(" + getModuleClassLoader(cp) + ", this);"
            + "}");

    ctClass.addMethod(CtNewMethod.make("public ComponentConfiguration getComponentConfiguration() {" + "  return __compConf;" + "}", ctClass));
    ctClass.addMethod(CtNewMethod.make("public int priority() {" + "  return 0;" + "}", ctClass));

    // These imports still apply to every later source string, because the pool's imports are
    // consulted at each compile.
    cp.importPackage("java.lang.reflect");
    cp.importPackage("org.jboss.as.ejb3.component");

    CtClass basicCreatorClass = cp.get("org.jboss.as.ee.component.BasicComponentCreateService");
    // An empty reload is added to BasicComponentCreateService so that super.reload() in the added
    // reload compiles; that call does nothing.
    basicCreatorClass.addMethod(CtNewMethod.make("protected void reload() {" + "}", basicCreatorClass));
    
    // If processTxAttr takes MethodInterfaceType as its second parameter, the source uses
    // MethodInterfaceType.Bean; otherwise it uses MethodIntf.BEAN.
    boolean wildfly27 = isWildfly27(ctClass);
    String enumType = wildfly27 ? "org.jboss.metadata.ejb.spec.MethodInterfaceType" : "org.jboss.as.ejb3.component.MethodIntf";
    String enumBeanValue = wildfly27 ? "org.jboss.metadata.ejb.spec.MethodInterfaceType.Bean" : "org.jboss.as.ejb3.component.MethodIntf.BEAN";

    // Only views whose class is the same Class object as clazz are handled. For each public cached
    // proxy method, the component method with the same name and parameter types is processed with
    // the view's interface type; if there is none, the view method itself is processed.
    ctClass.addMethod(CtNewMethod.make("public void reprocess(EJBComponentDescription desc, Class clazz) {" 
            + "  List views = __compConf.getViews();" 
            + "  if (views != null) {" 
            + "    for (Iterator i = views.iterator(); i.hasNext(); ) {"
            + "      ViewConfiguration view = (ViewConfiguration) i.next();"
            + "      if (view.getViewClass() != clazz)" 
            + "        continue;" 
            + "      EJBViewConfiguration ejbView = (EJBViewConfiguration)view;"
            + "      " + enumType + " viewType = ejbView.getMethodIntf();"
            + "      Method[] methods = " + JbossUtil.class.getName() + ".toMethodArray(view.getProxyFactory().getCachedMethods());" 
            + "      for (int j = 0; j < methods.length; j++) {" 
            + "        Method method = methods[j];" 
            + "        if (!Modifier.isPublic(method.getModifiers()))"
            + "          continue;"
            + "        Method componentMethod = getComponentMethod(__compConf, method.getName(), method.getParameterTypes());"
            + "        if (componentMethod != null)" 
            + "          processTxAttr(desc, viewType, componentMethod);" 
            + "        else"
            + "          processTxAttr(desc, viewType, method);" 
            + "      }" 
            + "    }" 
            + "  }" 
            + "}", ctClass));

    // txAttrs is cleared before reprocessing so attributes of removed methods do not remain. The
    // queue is copied first, so classes added during the run stay queued: with {A, B} queued and C
    // added meanwhile, the queue ends as {C}.
    ctClass.addMethod(CtNewMethod.make("public void reload() {" 
            + "  if (changedClasses.isEmpty())" 
            + "    return;"
            + "  Logger log = LoggerFactory.getInstance().productPrefix(\"JBoss\");" 
            + "  if (log.isEnabled())" 
            + "    log.info(\"Refresh component create service. {}\", changedClasses);" 
            + "  super.reload();" 
            + "  if (txAttrs != null) {" 
            + "    txAttrs.clear();"
            + "  }" 
            + "  EJBComponentDescription ejbComponentDescription = (EJBComponentDescription)__compConf.getComponentDescription();"
            + "  List handled = new ArrayList(changedClasses);"
            + "  for (Iterator it = handled.iterator(); it.hasNext(); ) {" 
            + "    Class clazz = (Class) it.next();"
            + "    reprocess(ejbComponentDescription, clazz);" 
            + "  }" 
            + "  Method[] methods = __compConf.getComponentClass().getMethods();"            
            + "  for (int i = 0; i < methods.length; i++) {" 
            + "    Method method = methods[i];"
            + "    processTxAttr(ejbComponentDescription, " + enumBeanValue + ", method);" 
            + "  }" 
            + "  changedClasses.removeAll(handled);" 
            + "}",
            ctClass)     
             );
    // Any event whose changeTypes contain ONLY_BODY is not queued, even when other change types
    // come with it.
    ctClass.addMethod(CtNewMethod.make("public void onClassEvent(int eventType, Class clazz, Collection changeTypes) {"
            + "  if (!changeTypes.contains(ClassEventListener.ChangeType.ONLY_BODY)) {"
            + "    changedClasses.add(clazz);" + "  }" + "}", ctClass));
  }

  /**
   * Returns true only when processTxAttr has more than two parameters and the second is
   * MethodInterfaceType; a missing processTxAttr gives false.
   */
  private static boolean isWildfly27(CtClass ctClass) {
      try {
          CtMethod processTxAttr = JavassistUtil.getDeclaredMethod(ctClass, "processTxAttr");
          CtClass[] parameterTypes = processTxAttr.getParameterTypes();
          return parameterTypes.length > 2 && parameterTypes[1].getName().equals("org.jboss.metadata.ejb.spec.MethodInterfaceType");
      } catch (NotFoundException e) {
          return false;
      }
  }

  /**
   * Returns a source expression, not a loader. getModuleClassLoder is checked first, then
   * getModuleClassLoader, and otherwise the component class's own loader is used.
   */
  private String getModuleClassLoader(ClassPool cp) throws NotFoundException {
    CtClass componentConfiguration = cp.get("org.jboss.as.ee.component.ComponentConfiguration");
    if (JavassistUtil.hasDeclaredMethod(componentConfiguration, "getModuleClassLoder")) {
      return "$1.getModuleClassLoder()";
    }
    if (JavassistUtil.hasDeclaredMethod(componentConfiguration, "getModuleClassLoader")) {
      return "$1.getModuleClassLoader()";
    }
    return "$1.getComponentClass().getClassLoader()";
  }

  @Override
  protected CachingPolicy getCachingPolicy(ClassPool cp, ClassLoader cl) {
    // The cache key records whether EJBComponent declares start and init; if EJBComponent is
    // absent, CachingPolicy.NEVER is returned.
    try {
      CtClass ejbComponent = cp.get("org.jboss.as.ejb3.component.EJBComponent");
      return CachingPolicy.keyOnFlags(
              JavassistUtil.hasDeclaredMethod(ejbComponent, "start"),
              JavassistUtil.hasDeclaredMethod(ejbComponent, "init"));
    } catch (NotFoundException e) {
      return CachingPolicy.NEVER;
    }
  }
}
