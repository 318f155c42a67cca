/*
 * Instruments the service container so that a service installed again during a reload keeps
 * dependencies its previous controller had. Each container registers itself with
 * ServiceContainersLogger on construction, and the class gains JrServiceContainer with a registry
 * lookup. Inside install, the getDependencies call fills two per-call locals: old dependencies the
 * new builder lacks, and old optional dependencies to reuse. The later Dependency array allocation
 * and ServiceControllerImpl construction read those locals, so the rewrite depends on that call
 * order within install. Variant choices depend on which server classes, fields and methods exist.
 */
package org.zeroturnaround.javarebel.jboss.ejb.cbp.service;

import java.util.List;
import java.util.Map;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.bundled.javassist.expr.NewArray;
import org.zeroturnaround.bundled.javassist.expr.NewExpr;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;
import org.zeroturnaround.javarebel.jboss.ejb.JrServiceContainer;
import org.zeroturnaround.javarebel.jboss.reloader.service.ServiceContainersLogger;

/**
 * This processor links server container data to ServiceRegistration instances.
 * We extend the JrServiceContainer interface over ServiceContainerImpl.
 * 
 * <p>
 * On shutdown the old registration is shut down via {@code JrServiceRegistration#jrShutdown} before its controller is read.
 * </p>
 * <p>
 * We modify a builder of a new service to add all dependencies of an old service.
 * </p>
 */
public class ServiceContainerImplCBP extends CacheAwareJavassistClassBytecodeProcessor {

  /**
   * Source text rather than a logger: it is spliced into injected snippets, each of which
   * evaluates LoggerFactory.getLogger with the JBoss-EJB category.
   */
  private static final String LOG = LoggerFactory.class.getName() + ".getLogger(\"" + "JBoss-EJB" + "\")";
  
  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("java.util");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");
    cp.importPackage("org.jboss.msc.value");
    cp.importPackage("org.jboss.msc.inject");
    cp.importPackage("org.jboss.msc.service");
    cp.importPackage("org.zeroturnaround.javarebel.jboss.ejb");
    
    // Stays null when neither optional-dependency class exists, which leaves the
    // optional-dependency branches out of the generated code.
    String optionalDepFQCN = null;
    CtClass serviceRegistrationImplClass = cp.get("org.jboss.msc.service.ServiceRegistrationImpl");
    if (JavassistUtil.hasClass(cp, "org.jboss.msc.service.OptionalDependencyImpl")) {
      optionalDepFQCN = "org.jboss.msc.service.OptionalDependencyImpl";
    } else if (JavassistUtil.hasClass(cp, "org.jboss.msc.service.OptionalDependency")) {
      optionalDepFQCN = "org.jboss.msc.service.OptionalDependency";
    } 
    // The chosen name is spliced into the getDependencies snippet to test whether a dependency's
    // registration currently has a controller.
    String getControllerMethodName = JavassistUtil.hasDeclaredMethod(serviceRegistrationImplClass, "getDependencyController") ? "getDependencyController" : "getInstance";
    
    for (CtConstructor c: ctClass.getDeclaredConstructors()) {
      // Only constructors that call super get the hook. A constructor that delegates through
      // this(...) reaches one of them, so each container is registered once.
      if (c.callsSuper()) {
        c.insertAfter("" + ServiceContainersLogger.class.getName() + ".registerServiceContainer($0);");
      }
    }
    
    CtMethod shutdown = ctClass.getDeclaredMethod("shutdown");
    shutdown.instrument(new ExprEditor() {
      @Override
      public void edit(MethodCall m) throws CannotCompileException {
        // Both accessor names are matched. The receiver must implement JrServiceRegistration, or
        // the cast fails at run time.
        if ("getInstance".equals(m.getMethodName()) || "getDependencyController".equals(m.getMethodName())) {
          m.replace("((JrServiceRegistration)$0).jrShutdown();" +  
                    "$_ = $proceed($$);");
        }
      }
    });
    
    
    CtMethod install = ctClass.getDeclaredMethod("install");
    // Declared as locals and initialised at method entry so that every snippet injected into
    // install shares one list and one map per call.
    install.addLocalVariable("jrExtraDep", cp.get(List.class.getName()));
    install.addLocalVariable("jrOptionalReplace", cp.get(Map.class.getName()));
    install.insertBefore("jrExtraDep = new ArrayList();" + 
                         "jrOptionalReplace = new HashMap();");

    // The builder type decides how jrGetServiceID reads the service name: getServiceId on
    // AbstractServiceBuilder, otherwise the serviceId field when ServiceBuilderImpl has one, else
    // getName.
    String serviceBuilderClassName = install.getParameterTypes()[0].getName();

    if ("org.jboss.msc.service.AbstractServiceBuilder".equals(serviceBuilderClassName)) {
      ctClass.addMethod(CtNewMethod.make("private ServiceName jrGetServiceID(AbstractServiceBuilder builder) {" +
                                         "  return builder.getServiceId();" +
                                         "}", ctClass));
    } else if (serviceBuilderImplHasServiceIdField(cp)) {
      ctClass.addMethod(CtNewMethod.make("private ServiceName jrGetServiceID(ServiceBuilderImpl builder) {" +
                                         "  return builder.serviceId;" +
                                         "}", ctClass));
    } else {
      ctClass.addMethod(CtNewMethod.make("private ServiceName jrGetServiceID(ServiceBuilderImpl builder) {" +
                                         "  return builder.getName();" +
                                         "}", ctClass));
    }

    final String theOptionalDepFQCN = optionalDepFQCN;
    
    install.instrument(new ExprEditor() {
      // Set when a Dependency array allocation is edited. It is read when the
      // ServiceControllerImpl construction is edited, to choose between filling that array and
      // adding to the constructor's fifth argument.
      boolean isDependenciesArray = false;
      
      @Override
      public void edit(NewArray a) throws CannotCompileException {
        try {
          if ("org.jboss.msc.service.Dependency".equals(a.getComponentType().getName())) {
            isDependenciesArray = true;
            // $1 is the array length, grown by the number of extras: 3 declared plus 2 carried
            // over gives 5 slots.
            a.replace("if (jrExtraDep.size() > 0) { " + 
                      " " + LOG + ".info(\"Increase dependencys by \" + jrExtraDep.size() + \" in {}\", serviceBuilder.getName()); " + 
                      " $1 = $1 + jrExtraDep.size();" +
                      "}" + 
                      "$_ = $proceed($$);");
          }
        } catch (NotFoundException e) {
          throw new CannotCompileException(e);
        }
      }

      @Override
      public void edit(NewExpr e) throws CannotCompileException {
        if ("org.jboss.msc.service.ServiceControllerImpl".equals(e.getClassName())) {
          // Writes the extras after the dependencyMap entries; with 3 mapped and 2 extras they go
          // to indexes 3 and 4. This relies on install having dependencies and dependencyMap
          // locals.
          e.replace("for (int i = 0; i < jrExtraDep.size(); i++){" + 
                                (isDependenciesArray ? "  dependencies[i + dependencyMap.size()] = (Dependency)jrExtraDep.get(i);" 
                                                     : "  $5.add((Dependency)jrExtraDep.get(i));") + 
                    "}" + 
                    "$_ = $proceed($$);");
        } else if (theOptionalDepFQCN != null && theOptionalDepFQCN.equals(e.getClassName())) {
          // When getDependencies recorded an old optional dependency with this name, that instance
          // is returned instead of a new one.
          e.replace("if (jrOptionalReplace.get($1.getName()) != null) {" + 
                    "  $_ = (" + theOptionalDepFQCN + ")jrOptionalReplace.get($1.getName());" + 
                    "} else {" + 
                    "  $_ = $proceed($$);" + 
                    "}");
        }
      }
      
      @Override
      public void edit(MethodCall m) throws CannotCompileException {
        if ("rollbackInstallation".equals(m.getMethodName())) {
          m.replace(LOG + ".info(\"rollbackInstallation for {}\", $0);" +
                    "$_ = $proceed($$);");            
        } else if ("getDependencies".equals(m.getMethodName())) {
          // After the builder's dependency map is read, looks up the service's registration and
          // its previous controller. Each old dependency missing from the new map goes into
          // jrExtraDep, unless its registration exists, has no controller and is reloaded. Old
          // optional dependencies still present are stored by name in jrOptionalReplace. Any
          // Throwable is logged, so install continues without extras.
          m.replace("$_ = $proceed($$);" + 
"ServiceName serviceName = jrGetServiceID($0);" + 
"if (serviceName != null) {" + 
"  try {" + 
"    JrServiceRegistration registration = (JrServiceRegistration)this.registry.get(serviceName);" + 
"    JrServiceController old = (JrServiceController)registration.jrGetPreviousInstance();" + 
"    if (old != null) {" + 
"      Dependency[] deps = (Dependency[])old.jrGetDependencies();" +  
"      for (int i = 0; i < deps.length; i++) {" + 
"        if (deps[i] != null && !$_.containsKey(deps[i].getName())) {" + 
"          Object extraRegistration = this.registry.get(deps[i].getName());" +           
"          if (extraRegistration != null && ((ServiceRegistrationImpl)extraRegistration)." + getControllerMethodName + "() == null && " + 
"              ((JrServiceRegistration)extraRegistration).isReloaded()) {" +
"            " + LOG + ".info(\"Skip add extra service {} for restarted service {}\", deps[i].getName(), serviceName);" + 
"          } else {" + 
"            " + LOG + ".info(\"Add extra service {} for restarted service {}\", deps[i].getName(), serviceName);" + 
"            jrExtraDep.add(deps[i]);" + 
"          }" +
"        } " + (theOptionalDepFQCN != null ? "else if (deps[i] instanceof " + theOptionalDepFQCN + ") {" + 
               "  jrOptionalReplace.put(deps[i].getName(), deps[i]);" + 
               "}" : "") + 
"      }" + 
"    }" + 
"  } catch (Throwable t) {" +
"    " + LOG + ".error(\"Mayor issue in: \" + serviceName, t);" +
"  }" + 
"}");
        }
      }      
    });        
  
    implementJrServiceContainer(cp, ctClass);
  
    try {  
      // Where getOrCreateRegistration(ServiceName) is not declared, the empty catch skips this
      // step.
      CtMethod getOrCreateRegistration = ctClass.getDeclaredMethod("getOrCreateRegistration", cp.get(new String[] { "org.jboss.msc.service.ServiceName" }));    
      getOrCreateRegistration.instrument(new ExprEditor() {
        @Override
        public void edit(MethodCall m) throws CannotCompileException {
          if ("addPendingInstallation".equals(m.getMethodName())) {
            // A false result from a registration that reports itself reloaded becomes true, so the
            // caller proceeds as on success.
            m.replace("{" + 
"  $_ = $proceed($$);" + 
"  if ($_ == false && $0 instanceof JrServiceRegistration && ((JrServiceRegistration) $0).isReloaded()) {" + 
"    $_ = true;" + 
"  }" + 
"}");
          }
        }
      });
    } catch (NotFoundException e) {}
  }

  private boolean serviceBuilderImplHasServiceIdField(ClassPool cp) {
    return JavassistUtil.hasDeclaredField(cp, "org.jboss.msc.service.ServiceBuilderImpl", "serviceId");
  }
 
  /**
   * jrGetRegistration returns the registry entry for an id only when it implements
   * JrServiceRegistration. It returns null for a null id, for any other entry, or when the class
   * has no registry field.
   */
  private void implementJrServiceContainer(ClassPool cp, CtClass ctClass) throws NotFoundException, CannotCompileException {
    ctClass.addInterface(cp.get(JrServiceContainer.class.getName()));
    
    if (JavassistUtil.hasDeclaredField(ctClass, "registry")) {
      ctClass.addMethod(CtNewMethod.make("public JrServiceRegistration jrGetRegistration(Object serviceId) {" +
          "  if (serviceId == null) {" + 
          "    return null;" + 
          "  }" + 
          "  Object serviceRegistration = registry.get(serviceId);" + 
          "  if (serviceRegistration instanceof JrServiceRegistration) {" + 
          "     return (JrServiceRegistration) serviceRegistration;" + 
          "  }" + 
          "  return null;" + 
          "}", ctClass));
    } else {
      ctClass.addMethod(CtNewMethod.make("public JrServiceRegistration jrGetRegistration(Object serviceId) {" +
          "  return null;" +
          "}", ctClass));
    }
  }
  
  @Override
  protected CachingPolicy getCachingPolicy(ClassPool cp, ClassLoader cl) {
    // The weave-time choices read from other classes (optional dependency class, registration
    // accessor, service id field) key the cache.
    return CachingPolicy.keyOnFlags(new boolean[] { JavassistUtil.hasClass(cp, "org.jboss.msc.service.OptionalDependencyImpl"),
        JavassistUtil.hasClass(cp, "org.jboss.msc.service.OptionalDependency"),
        JavassistUtil.hasDeclaredMethod(cp, "org.jboss.msc.service.ServiceRegistrationImpl", "getDependencyController"),
        serviceBuilderImplHasServiceIdField(cp) });
  }
}
