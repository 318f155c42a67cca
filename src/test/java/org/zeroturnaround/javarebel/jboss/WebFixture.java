/*
 * Builds the server pieces that the web, Weld and EJB tests need without booting a server. It uses
 * JBoss Modules modules whose classes come from the test class path, Undertow deployments started
 * through the patched service, and reflection helpers that reach private constructors, methods and
 * fields. reload drives one application reload. For its duration it swaps in a processor utility
 * that runs nothing, and it runs the caller's work as a state cleaner. The utility that was
 * registered before is put back afterwards.
 */
package org.zeroturnaround.javarebel.jboss;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Supplier;

import io.undertow.servlet.Servlets;
import io.undertow.servlet.api.ServletContainer;

import org.jboss.as.server.deployment.Attachments;
import org.jboss.as.server.deployment.DeploymentPhaseContext;
import org.jboss.as.server.deployment.DeploymentUnit;
import org.jboss.as.server.deployment.Phase;
import org.jboss.modules.DependencySpec;
import org.jboss.modules.Module;
import org.jboss.modules.ModuleFinder;
import org.jboss.modules.ModuleLoader;
import org.jboss.modules.ModuleSpec;
import org.jboss.msc.service.ServiceContainer;
import org.wildfly.extension.undertow.Host;
import org.wildfly.extension.undertow.Server;
import org.wildfly.extension.undertow.ServletContainerService;
import org.wildfly.extension.undertow.UndertowService;
import org.wildfly.extension.undertow.deployment.UndertowDeploymentService;
import org.zeroturnaround.javarebel.ReloaderFactory;
import org.zeroturnaround.javarebel.jboss.base.JrDeploymentUnit;
import org.zeroturnaround.javarebel.jboss.base.JrDeploymentUnitHolder;
import org.zeroturnaround.javarebel.jboss.base.JrModule;
import org.zeroturnaround.javarebel.jboss.ejb.JrDeploymentUnitProcessorUtil;
import org.zeroturnaround.javarebel.jboss.ejb.JrStateCleaner;
import org.zeroturnaround.javarebel.jboss.reloader.DeployedApplication;
import org.zeroturnaround.javarebel.jboss.reloader.JBossReloader;

import sun.misc.Unsafe;

/**
 * Shared helpers of the web, JAX-WS, JAX-RS, Weld and server-fix tests: real JBoss Modules modules,
 * real Undertow deployments, a reload, and access to the server classes' private members.
 */
final class WebFixture {

  /**
   * Lets test lambdas throw checked exceptions; reload wraps whatever they throw.
   */
  interface Work {
    void run() throws Throwable;
  }

  /** A real module that loads the test classes through the system loader, tied to the unit. */
  static Module module(String name, JrDeploymentUnit unit) throws Exception {
    // Every module the loader finds gets one dependency: the system class loader, restricted to
    // the org/zeroturnaround/javarebel/jboss path, so only the test's own package is visible
    // through it.
    Module module = new ModuleLoader(new ModuleFinder() {
      public ModuleSpec findModule(String n, ModuleLoader loader) {
        return ModuleSpec.build(n).addDependency(DependencySpec.createClassLoaderDependencySpec(
            ClassLoader.getSystemClassLoader(), Collections.singleton("org/zeroturnaround/javarebel/jboss"))).create();
      }
    }).loadModule(name);
    ((JrModule) (Object) module).setDeploymentUnit(unit);
    // The cast through Object depends on the loaded Module class implementing JrModule as patched;
    // it ties the module back to the unit.
    return module;
  }

  /**
   * Gives the unit a module and starts a real Undertow deployment of it at the context path
   * through the patched UndertowDeploymentService, which the patched UndertowDeploymentProcessor
   * gave the unit.
   */
  static UndertowDeploymentService startWeb(JrDeploymentUnit unit, String path) throws Exception {
    // The module is named after the unit, so each unit's module name matches its deployment name.
    Module module = module(unit.getName(), unit);
    ((DeploymentUnit) unit).putAttachment(Attachments.MODULE, module);
    // construct passes arguments by position to the first declared constructor, so each argument
    // list here must match that constructor's parameter list in length and order. The null and
    // false arguments fill the parameters these tests do not use.
    Object undertow = construct(UndertowService.class, null, null, null, null, null, false, false);
    Supplier<?> undertowSupplier = () -> undertow;
    Object server = construct(Server.class, null, null, undertowSupplier, "server", null);
    Object host = construct(Host.class, null, (Supplier<?>) () -> server, undertowSupplier, null, null, "host",
        Collections.emptyList(), null, 404, false);
    // Allocated without a constructor, so every field is null except servletContainer, which is
    // set next.
    Object container = allocate(ServletContainerService.class);
    set(container, "servletContainer", ServletContainer.Factory.newInstance());
    Object info = Servlets.deployment().setClassLoader(module.getClassLoader()).setContextPath(path)
        .setDeploymentName(unit.getName());
    // The UndertowDeploymentService constructor receives the container, host and deployment info
    // through suppliers of the objects built above.
    UndertowDeploymentService service = (UndertowDeploymentService) construct(UndertowDeploymentService.class,
        (Consumer<?>) s -> { }, (Supplier<?>) () -> container, null, (Supplier<?>) () -> host, (Supplier<?>) () -> info, null, true);
    ((JrDeploymentUnitHolder) service).setDeploymentUnit((DeploymentUnit) unit);
    // Starting the context is what registers the deployment with the reloader through the unit set
    // just before it.
    service.startContext();
    return service;
  }

  /**
   * Reloads the unit's application after a change of the class, as the next request does, with
   * the work done in the reload where the deployment processors run again (the processors that
   * the reload itself runs are left out).
   */
  static void reload(JrDeploymentUnit unit, Class<?> changed, Work work) {
    // Looked up before the utility is swapped, and restored in the finally block so that a failing
    // reload does not leave the no-op utility in place for later tests.
    DeployedApplication app = JBossReloader.getApplication(unit);
    JrDeploymentUnitProcessorUtil util = JBossReloader.getDeploymentUnitProcessorUtil();
    // Stands in for the real utility: no processor runs, deploy does nothing and no modules are
    // reported. This leaves only the caller's work in the reload.
    JBossReloader.register(new JrDeploymentUnitProcessorUtil() {
      public Boolean shouldRun(String className, Object processor) {
        return false;
      }

      public void invokeDeploy(Object processor, Object deploymentUnitContext) {
      }

      public Set<Object> getAllDeploymentModules(Object deploymentUnit) {
        return Collections.emptySet();
      }
    });
    try {
      app.enableEjbReloading();
      app.registerDeploymentPhaseContext(unit);
      // Any Throwable from the work is rethrown as an IllegalStateException so that it can leave
      // the cleaner unchecked.
      app.registerStateCleaner((JrStateCleaner) () -> {
        try {
          work.run();
        }
        catch (Throwable e) {
          throw new IllegalStateException(e);
        }
      });
      // An empty cleaner for the changed class ties that class to this application, so the class
      // event below marks the application for reload.
      app.registerStateCleaner(changed, (JrStateCleaner) () -> { });
      // The event has to come before reloadApplication, which acts on the change it recorded.
      ReloaderFactory.getInstance().fireClassEvent(0, changed);
      app.reloadApplication();
    }
    finally {
      JBossReloader.register(util);
    }
  }

  static DeploymentPhaseContext phaseContext(DeploymentUnit unit, ServiceContainer container) throws Exception {
    // Found by name and built positionally with the service container passed twice, no third
    // value, the unit and the POST_MODULE phase; the container may be null when no service is
    // installed.
    return (DeploymentPhaseContext) construct(Class.forName("org.jboss.as.server.deployment.DeploymentPhaseContextImpl"),
        container, container, null, unit, Phase.POST_MODULE);
  }

  static Object allocate(Class<?> klass) throws Exception {
    // Reads the static theUnsafe field through field(), which makes it accessible.
    // allocateInstance then creates the object without running any constructor, so every field
    // keeps its default null, zero or false.
    return ((Unsafe) field(Unsafe.class, "theUnsafe").get(null)).allocateInstance(klass);
  }

  static Object construct(Class<?> klass, Object... args) throws Exception {
    // Uses whichever declared constructor comes first in the array, so it is dependable only for
    // classes that declare a single constructor.
    Constructor<?> constructor = klass.getDeclaredConstructors()[0];
    constructor.setAccessible(true);
    return constructor.newInstance(args);
  }

  static Object call(Object target, String name, Object... args) throws Exception {
    // A Class target means a static call with a null receiver; any other target searches its
    // runtime class and then each superclass in turn. The first method that matches by name and
    // argument count wins, without regard to parameter types; if none matches,
    // NoSuchMethodException is thrown.
    for (Class<?> c = target instanceof Class ? (Class<?>) target : target.getClass(); c != null; c = c.getSuperclass()) {
      for (Method method : c.getDeclaredMethods()) {
        if (method.getName().equals(name) && method.getParameterCount() == args.length) {
          method.setAccessible(true);
          return method.invoke(target instanceof Class ? null : target, args);
        }
      }
    }
    throw new NoSuchMethodException(name);
  }

  static Field field(Class<?> klass, String name) throws NoSuchFieldException {
    // Searches from the given class upward, so a subclass field hides a superclass field of the
    // same name.
    for (Class<?> c = klass; c != null; c = c.getSuperclass()) {
      for (Field field : c.getDeclaredFields()) {
        if (field.getName().equals(name)) {
          field.setAccessible(true);
          return field;
        }
      }
    }
    throw new NoSuchFieldException(name);
  }

  static void set(Object target, String name, Object value) throws Exception {
    // The search starts at the target's runtime class, not at the declared type.
    field(target.getClass(), name).set(target, value);
  }
}
