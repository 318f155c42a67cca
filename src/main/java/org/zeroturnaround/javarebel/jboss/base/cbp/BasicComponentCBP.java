/*
 * Patches a component class so that each instance it constructs receives the interceptor factory
 * context it was built with. When EJB reloading is enabled, it also lets the class's
 * post-construct, pre-destroy and interceptor-map lookups be replaced at run time. processBase
 * finds whichever constructComponentInstance signature the class declares. It captures that
 * context as __initialContext and passes it to the returned instance through
 * JrInitialContextHolder. processEjb makes the class a deployment-unit holder and puts
 * JBossReloader lookups at the start of its interceptor getters. The original bodies still run
 * whenever a lookup returns null.
 */
package org.zeroturnaround.javarebel.jboss.base.cbp;

import java.util.Map;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.FieldAccess;
import org.zeroturnaround.bundled.javassist.expr.NewExpr;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;
import org.zeroturnaround.javarebel.jboss.JbossPlugin;
import org.zeroturnaround.javarebel.jboss.base.JrDeploymentUnitHolder;
import org.zeroturnaround.javarebel.jboss.ejb.JBossVersionUtil;
import org.zeroturnaround.javarebel.jboss.reloader.JBossReloader;

public class BasicComponentCBP extends CacheAwareJavassistClassBytecodeProcessor {
  /**
   * This is Java source text, not a logger: it is spliced into the injected code, so every use
   * there calls LoggerFactory.getLogger("JBoss-EJB") at run time.
   */
  private static final String LOG_EJB = LoggerFactory.class.getName() + ".getLogger(\"" + "JBoss-EJB" + "\")";

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    JBossVersionUtil.importEjbPluginPackages(cp);

    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");
    cp.importPackage("org.zeroturnaround.javarebel.jboss.base");

    // processBase always runs, while the EJB rewrites are added only when the plugin flag is set.
    processBase(cp, ctClass);

    if (JbossPlugin.EJB_RELOADING_ENABLED) {
      processEjb(cp, cl, ctClass);
    }
  }

  private void processBase(ClassPool cp, CtClass ctClass) throws CannotCompileException, NotFoundException {
    CtMethod constructComponentInstance = null;
    // Each lookup returns null when that signature is absent. The checks below test the newest
    // signature first, so a class that declares several of them is handled through the Map-taking
    // variant.
    CtMethod constructComponentInstance8 = JavassistUtil.getDeclaredMethod(ctClass,
        "constructComponentInstance",
        new String[] { "org.jboss.as.naming.ManagedReference",
        boolean.class.getName(),
        Map.class.getName() });
    // JBoss 7.1.1 signature
    CtMethod constructComponentInstance711 = JavassistUtil.getDeclaredMethod(ctClass,
        "constructComponentInstance",
        new String[] { "org.jboss.as.naming.ManagedReference",
        boolean.class.getName(),
        "org.jboss.invocation.InterceptorFactoryContext" });
    // JBoss 7.1.0.CR1b signature
    CtMethod constructComponentInstance710cr1b = JavassistUtil.getDeclaredMethod(ctClass,
        "constructComponentInstance",
        new String[] { "org.jboss.as.naming.ManagedReference",
        boolean.class.getName() });
    // JBoss 7.0.2 signature
    CtMethod constructComponentInstance702 = JavassistUtil.getDeclaredMethod(ctClass,
        "constructComponentInstance",
        new String[] { "org.jboss.as.naming.ManagedReference" });

    // Map-taking signature: the context is not a parameter here, so a new field records the
    // context passed to createInterceptors after each call. It stays null until createInterceptors
    // has run.
    if (constructComponentInstance8 != null) {
      constructComponentInstance = constructComponentInstance8;

      ctClass.addField(new CtField(cp.get("org.jboss.invocation.InterceptorFactoryContext"), "__initialContext", ctClass));
      ctClass.getDeclaredMethod("createInterceptors").insertAfter("__initialContext = $1;");
    }
    else if (constructComponentInstance711 != null) {
      constructComponentInstance = constructComponentInstance711;
      // Here the context is the third parameter, so it is exposed under the same local name
      // __initialContext that the injected code below uses.
      JavassistUtil.addLocalForParameter(constructComponentInstance711, 3, "__initialContext");
    }
    else if (constructComponentInstance702 != null || constructComponentInstance710cr1b != null) {
      // Older signatures create the context inside the method, so a local starts as null and is
      // set to each new SimpleInterceptorFactoryContext the body constructs.
      constructComponentInstance = constructComponentInstance702 != null ? constructComponentInstance702 : constructComponentInstance710cr1b;

      constructComponentInstance.addLocalVariable("__initialContext", cp.get(Object.class.getName()));
      constructComponentInstance.insertBefore("__initialContext = null;");
      constructComponentInstance.instrument(new ExprEditor() {
        public void edit(NewExpr e) throws CannotCompileException {
          if ("org.jboss.invocation.SimpleInterceptorFactoryContext".equals(e.getClassName())) {
            e.replace("$_ = $proceed($$);" +
                "__initialContext = $_;");
          }
        }
      });
    }

    // Precondition: one of the four signatures was found, otherwise constructComponentInstance is
    // still null here. $_ is the constructed instance, and the cast requires its class to
    // implement JrInitialContextHolder.
    constructComponentInstance.insertAfter("JrInitialContextHolder instance = (JrInitialContextHolder) $_;" +
        "instance.jrSetInitialContext(__initialContext);");

    // Only the Map-taking variant goes on, because the getPostConstruct step below applies to that
    // layout.
    if (constructComponentInstance8 == null) {
      return;
    }

    // With reloading off, processEjb does not run, so getPostConstruct is added here instead.
    // Either way a class with the Map signature ends up with the accessor.
    if (!JbossPlugin.EJB_RELOADING_ENABLED) {
      cp.importPackage("org.jboss.invocation.InterceptorFactory");

      // Javassist throws NotFoundException when the method is absent, and that exception is the
      // signal to generate it.
      try {
        ctClass.getDeclaredMethod("getPostConstruct");
      }
      catch (NotFoundException e) {
        ctClass.addMethod(CtNewMethod.make("public InterceptorFactory getPostConstruct() {  " +
            "return postConstruct;" +
            "}", ctClass));
      }
    }
  }

  public void processEjb(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("java.util");
    cp.importPackage("org.jboss.invocation");
    cp.importPackage("org.jboss.as.server.deployment");
    cp.importPackage("org.jboss.as.ee.component");

    // Adds the JrDeploymentUnitHolder interface and its JBossReloader-backed accessors, which the
    // injected code below calls as getDeploymentUnit().
    JrDeploymentUnitHolder.IMPLEMENT.process(cp, cl, ctClass);

    // The unit is copied from the constructor's first argument, so that argument's class must
    // implement JrDeploymentUnitHolder. Only the first constructor in declaration order is
    // patched.
    ctClass.getDeclaredConstructors()[0].insertAfter("setDeploymentUnit(((JrDeploymentUnitHolder) $1).getDeploymentUnit());");

    // Ensures getPostConstruct exists, because the next step inserts code into it.
    try {
      ctClass.getDeclaredMethod("getPostConstruct");
    }
    catch (NotFoundException e) {
      ctClass.addMethod(CtNewMethod.make("public InterceptorFactory getPostConstruct() {  " +
          "return postConstruct;" +
          "}", ctClass));
    }

    // A non-null factory from JBossReloader is returned in place of the stored one; null falls
    // through to the original body. The trace call runs only when trace logging is enabled.
    ctClass.getDeclaredMethod("getPostConstruct").insertBefore("InterceptorFactory newPostConstruct = (InterceptorFactory) " +
        JBossReloader.class.getName() + ".getEjbPostConstructInterceptors(getDeploymentUnit(), componentName, componentClass);" +
        "if (newPostConstruct != null) {" +
        "  if(" + LOG_EJB + ".isTraceEnabled())" +
        "    " + LOG_EJB + ".trace(\"redefined postConstruct {}  interceptors\", MiscUtil.identityToString(componentClass));" +
        "  return newPostConstruct;" +
        "}");

    // Field reads of postConstruct inside createInterceptors are redirected to getPostConstruct,
    // so rebuilding the interceptors picks up a redefined factory. A class without
    // createInterceptors is left as is.
    try {
      ctClass.getDeclaredMethod("createInterceptors").instrument(new ExprEditor() {
        public void edit(FieldAccess f) throws CannotCompileException {
          if ("postConstruct".equals(f.getFieldName())) {
            f.replace("$_ = getPostConstruct();");
          }
        }
      });
    }
    catch (NotFoundException e) {
      // ignore
    }

    // Unlike getPostConstruct, getPreDestroy must already exist. If it does not, NotFoundException
    // propagates out of process.
    ctClass.getDeclaredMethod("getPreDestroy").insertBefore("InterceptorFactory newPreDestroy = (InterceptorFactory) " +
        JBossReloader.class.getName() + ".getEjbPreDestroyInterceptors(getDeploymentUnit(), componentName, componentClass);" +
        "if (newPreDestroy != null) {" +
        "  if(" + LOG_EJB + ".isTraceEnabled())" +
        "    " + LOG_EJB + ".trace(\"redefined preDestroy {} interceptors\", MiscUtil.identityToString(componentClass));" +
        "  return newPreDestroy;" +
        "}");

    // A non-null map from JBossReloader replaces the component's own interceptor factory map for
    // this call.
    ctClass.getDeclaredMethod("getInterceptorFactoryMap").insertBefore("Map newinterceptorFactoryMap = (Map) " +
        JBossReloader.class.getName() + ".getEjbComponentInterceptors(getDeploymentUnit(), componentName, componentClass);" +
        "if (newinterceptorFactoryMap != null) {" +
        "  if(" + LOG_EJB + ".isTraceEnabled())" +
        "    " + LOG_EJB + ".trace(\"redefined interceptorFactoryMap {}\", MiscUtil.identityToString(componentClass));" +
        "  return newinterceptorFactoryMap;" +
        "}");

    // Before waiting for the component to start, a dirty component has its interceptors rebuilt
    // using the field processBase adds for the Map-taking signature. The refresh is logged at info
    // level.
    CtMethod waitForStart = ctClass.getDeclaredMethod("waitForComponentStart");
    waitForStart.insertBefore("if (" +
        JBossReloader.class.getName() + ".isEjbComponentDirty(getDeploymentUnit(), componentName, componentClass)) {" +
        "  " + LOG_EJB + ".info(\"refreshing interceptors in {}\", MiscUtil.identityToString(componentClass));" +
        "  createInterceptors(__initialContext);" +
        "}");
  }

  /**
   * process emits different bytecode depending on the EJB reloading flag, so cached results are
   * keyed on that flag.
   */
  protected CacheAwareJavassistClassBytecodeProcessor.CachingPolicy getCachingPolicy(ClassPool cp, ClassLoader cl) {
    return CacheAwareJavassistClassBytecodeProcessor.CachingPolicy.keyOnFlags(JbossPlugin.EJB_RELOADING_ENABLED);
  }

}
