package org.zeroturnaround.javarebel.jboss;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.jboss.msc.service.ServiceContainer;
import org.jboss.msc.service.ServiceRegistry;
import org.zeroturnaround.javarebel.jboss.base.JrDeploymentUnit;
import org.zeroturnaround.javarebel.jboss.reloader.JBossReloader;

/**
 * Deployment units as the server makes them: the patched RootDeploymentUnitService creates a
 * DeploymentUnitImpl, and its processor hands it to JBossReloader.onUnitStarting.
 */
public final class Deployments {

  public static JrDeploymentUnit start(String name, ServiceRegistry registry) throws Exception {
    Class<?> serviceClass = Class.forName("org.jboss.as.server.deployment.RootDeploymentUnitService");
    Constructor<?> constructor = serviceClass.getConstructors()[0];
    constructor.setAccessible(true);
    Supplier<Object> none = () -> null;
    Consumer<Object> ignore = unit -> { };
    Object[] args = new Object[constructor.getParameterCount()];
    args[0] = ignore;
    args[1] = none;
    args[2] = none;
    args[3] = none;
    args[4] = name;
    args[5] = name;
    args[args.length - 1] = false;
    Object service = constructor.newInstance(args);
    Method create = serviceClass.getDeclaredMethod("createAndInitializeDeploymentUnit", ServiceRegistry.class);
    create.setAccessible(true);
    return (JrDeploymentUnit) create.invoke(service, registry);
  }

  public static JrDeploymentUnit start(String name) throws Exception {
    return start(name, ServiceContainer.Factory.create(name));
  }

  /** Stops the unit in the last phase, which undeploys its application. */
  public static void undeploy(JrDeploymentUnit unit) {
    JBossReloader.onUnitStopped(unit, "CLEANUP");
  }
}
