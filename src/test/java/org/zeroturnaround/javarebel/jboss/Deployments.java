package org.zeroturnaround.javarebel.jboss;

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

  /** The root deployment unit service of a deployment with no contents. */
  static Object rootService(String name) throws Exception {
    Class<?> serviceClass = Class.forName("org.jboss.as.server.deployment.RootDeploymentUnitService");
    // Sized from the first declared constructor, so the service is assumed to have exactly one.
    // Slots not set below stay null.
    Object[] args = new Object[serviceClass.getDeclaredConstructors()[0].getParameterCount()];
    // The consumer discards whatever it is given.
    args[0] = (Consumer<Object>) unit -> { };
    args[1] = args[2] = args[3] = (Supplier<Object>) () -> null;
    args[4] = args[5] = name;
    // The last parameter gets false whatever the parameter count is.
    args[args.length - 1] = false;
    return WebFixture.construct(serviceClass, args);
  }

  public static JrDeploymentUnit start(String name, ServiceRegistry registry) throws Exception {
    return (JrDeploymentUnit) WebFixture.call(rootService(name), "createAndInitializeDeploymentUnit", registry);
  }

  public static JrDeploymentUnit start(String name) throws Exception {
    // Each unit gets its own service container, named after the unit.
    return start(name, ServiceContainer.Factory.create(name));
  }

  /** Stops the unit in the last phase, which undeploys its application. */
  public static void undeploy(JrDeploymentUnit unit) {
    JBossReloader.onUnitStopped(unit, "CLEANUP");
  }
}
