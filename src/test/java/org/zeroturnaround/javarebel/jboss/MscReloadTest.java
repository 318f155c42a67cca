/*
 * Installs services into an MSC container through processors run by MscDeployment, then drives a
 * reload by hand. State cleaners set the running controllers aside, the processors run again, and
 * the old registrations are shut down afterwards. install builds processors whose service finishes
 * starting asynchronously after a delay. The second test uses that delay to make the install
 * listener's wait run long and dump the containers. OLD, NEW and GONE are plain container-level
 * services for the unit's services to require.
 */
package org.zeroturnaround.javarebel.jboss;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.jboss.as.server.deployment.DeploymentUnitProcessor;
import org.jboss.msc.Service;
import org.jboss.msc.service.ServiceBuilder;
import org.jboss.msc.service.ServiceContainer;
import org.jboss.msc.service.ServiceController;
import org.jboss.msc.service.ServiceController.Mode;
import org.jboss.msc.service.ServiceController.State;
import org.jboss.msc.service.ServiceName;
import org.jboss.msc.service.StartContext;
import org.jboss.msc.service.StopContext;
import org.junit.jupiter.api.Test;
import org.zeroturnaround.javarebel.jboss.ejb.JrServiceController;
import org.zeroturnaround.javarebel.jboss.ejb.JrServiceRegistration;
import org.zeroturnaround.javarebel.jboss.ejb.JrStateCleaner;
import org.zeroturnaround.javarebel.jboss.ejb.JrStateCleanerProvider;
import org.zeroturnaround.javarebel.jboss.reloader.service.ServiceContainersLogger;

/**
 * The patched jboss-msc container registers a unit's services with the unit's install
 * listener and re-registers them during a reload.
 */
public class MscReloadTest {

  /**
   * Container-level services with no instance, installed before the deployment so unit services
   * can require them; switching them to NEVER at the end shows which controllers still depend on
   * them.
   */
  private static final ServiceName OLD = ServiceName.of("msc", "old");
  private static final ServiceName NEW = ServiceName.of("msc", "new");
  private static final ServiceName GONE = ServiceName.of("msc", "gone");

  /** A processor installing a service of the unit that is up the given time after it starts. */
  private static DeploymentUnitProcessor install(String name, long startMillis, ServiceName... dependencies) {
    return context -> {
      ServiceBuilder<?> builder = context.getServiceTarget().addService(context.getDeploymentUnit().getServiceName().append(name));
      for (ServiceName dependency : dependencies) {
        builder.requires(dependency);
      }
      builder.setInstance(new Service() {
        public void start(StartContext start) {
          // asynchronous() lets start return before the service is UP; complete then runs on a
          // delayed executor, so 0 completes almost at once while 300 or 4000 keep the controller
          // starting that long.
          start.asynchronous();
          CompletableFuture.delayedExecutor(startMillis, TimeUnit.MILLISECONDS).execute(start::complete);
        }

        public void stop(StopContext stop) {
        }
      }).install();
    };
  }

  @Test
  public void aReloadSetsTheUnitsServicesAsideAndAwaitsTheReinstalledOnes() throws Exception {
    ServiceContainer container = ServiceContainer.Factory.create("msc-reload");
    for (ServiceName name : new ServiceName[] { OLD, NEW, GONE }) {
      container.addService(name).install();
    }
    // "bean" requires OLD and "gone" requires GONE, both installed while the STRUCTURE phase runs.
    MscDeployment deployment = new MscDeployment(container, "reload", install("bean", 0, OLD), install("gone", 0, GONE));
    ServiceController<?> bean = deployment.service("bean");
    // The patched controller records the deployment unit it was installed for.
    assertSame(deployment.context.getDeploymentUnit(), ((JrServiceController) bean).getDeploymentUnit());

    // The state cleaners set the running controllers aside before the processors run again
    List<JrServiceRegistration> registrations = new ArrayList<>();
    for (ServiceController<?> controller : Arrays.asList(bean, deployment.service("gone"))) {
      JrStateCleaner cleaner = ((JrStateCleanerProvider) controller).getJrStateCleaner();
      // Cleaning drops the controller from the registry, so the lookup below gives null, while the
      // controller itself stays UP; the cleaner is kept so it can be shut down later.
      cleaner.clean();
      registrations.add((JrServiceRegistration) cleaner);
    }
    assertNull(deployment.service("bean"));
    assertEquals(State.UP, bean.getState());

    // The reinstalled bean requires NEW and needs 300 ms to start; reload returns only after the
    // listener's await, so the new controller is already UP.
    deployment.reload(install("bean", 300, NEW));
    ServiceController<?> reloaded = deployment.service("bean");
    assertEquals(State.UP, reloaded.getState());

    // Then the old controllers let go of their dependencies, and the reinstalled bean has kept OLD
    for (JrServiceRegistration registration : registrations) {
      registration.jrShutdown();
    }
    // With GONE at NEVER the container can only bring it DOWN if the old "gone" controller has
    // released it; OLD at NEVER brings the reloaded bean DOWN.
    container.getService(GONE).setMode(Mode.NEVER);
    container.getService(OLD).setMode(Mode.NEVER);
    // A five-second bound makes a controller that never settles fail the test instead of hanging
    // it.
    assertTrue(container.awaitStability(5, TimeUnit.SECONDS));
    assertEquals(State.DOWN, container.getService(GONE).getState());
    assertEquals(State.DOWN, reloaded.getState());
  }

  @Test
  public void awaitDumpsTheContainersOnceWhenAServiceDoesNotStartInTime() throws Exception {
    // No processors, so the unit has no child services until the reload installs "slow".
    MscDeployment deployment = new MscDeployment(ServiceContainer.Factory.create("msc-dump"), "dump");
    PrintStream console = System.out;
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // Output goes to a buffer so the dump text can be counted; the finally block restores the
    // console even when reload throws, and the buffer is echoed afterwards.
    System.setOut(new PrintStream(out, true));
    try {
      // A 4000 ms start keeps "slow" starting while the listener waits; the explicit dump call
      // after it must add no second dump.
      deployment.reload(install("slow", 4000));
      ServiceContainersLogger.dumpContainers();
    }
    finally {
      System.setOut(console);
    }
    console.print(out);
    String log = out.toString();
    // Splitting around the marker yields one more piece than it has occurrences, so one dump gives
    // two pieces and a count of 1.
    assertEquals(1, log.split("Dump containers for trace:").length - 1);
    assertTrue(log.contains("jboss.deployment.unit.dump.slow"));
    assertTrue(log.contains("Dump containers for trace done"));
  }
}
