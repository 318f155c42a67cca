/*
 * Runs a deployment unit inside a real MSC container, with an empty deployer chain for every phase
 * except STRUCTURE. STRUCTURE holds one processor that captures the phase context, attaches a
 * fresh ModuleSpecification and then runs the caller's processors. The constructor installs the
 * chains service and the root unit service and waits for the container to settle. It then keeps
 * the captured context and the reloader's application for the unit. service looks up the unit's
 * child services, and reload runs more processors on that same captured context, so reload only
 * works after construction.
 */
package org.zeroturnaround.javarebel.jboss;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;

import org.jboss.as.server.deployment.Attachments;
import org.jboss.as.server.deployment.DeploymentPhaseContext;
import org.jboss.as.server.deployment.DeploymentUnitProcessor;
import org.jboss.as.server.deployment.Phase;
import org.jboss.as.server.deployment.RegisteredDeploymentUnitProcessor;
import org.jboss.as.server.deployment.Services;
import org.jboss.as.server.deployment.module.ModuleSpecification;
import org.jboss.msc.service.Service;
import org.jboss.msc.service.ServiceContainer;
import org.jboss.msc.service.ServiceController;
import org.jboss.msc.service.ValueService;
import org.jboss.msc.value.ImmediateValue;
import org.zeroturnaround.javarebel.jboss.reloader.DeployedApplication;
import org.zeroturnaround.javarebel.jboss.reloader.JBossReloader;
import org.zeroturnaround.javarebel.jboss.reloader.service.ServiceInstallListener;

/**
 * A deployment as the server runs it: the patched RootDeploymentUnitService started in a real
 * container, whose STRUCTURE phase runs the given processors on the phase context that processors
 * install the unit's services through.
 */
final class MscDeployment {

  final ServiceContainer container;
  final DeploymentPhaseContext context;
  final DeployedApplication app;

  @SuppressWarnings("deprecation")
  MscDeployment(ServiceContainer container, String name, DeploymentUnitProcessor... processors) throws Exception {
    this.container = container;
    // A one-element array lets the lambda hand the context out, since a lambda may only capture
    // effectively final locals; it is read once the container is stable.
    final DeploymentPhaseContext[] structure = new DeploymentPhaseContext[1];
    EnumMap<Phase, List<RegisteredDeploymentUnitProcessor>> chains = new EnumMap<>(Phase.class);
    // Every Phase gets a list, so the map has an entry per phase while only STRUCTURE receives a
    // processor.
    for (Phase phase : Phase.values()) {
      chains.put(phase, new ArrayList<>());
    }
    chains.get(Phase.STRUCTURE).add(new RegisteredDeploymentUnitProcessor(0, context -> {
      structure[0] = context;
      // Attached before the caller's processors run, so they find a module specification on the
      // unit.
      context.getDeploymentUnit().putAttachment(Attachments.MODULE_SPECIFICATION, new ModuleSpecification());
      for (DeploymentUnitProcessor processor : processors) {
        processor.deploy(context);
      }
    }, "test"));
    // DeployerChains is reached by name and built reflectively from the map of chains.
    Object deployerChains = WebFixture.construct(Class.forName("org.jboss.as.server.deployment.DeployerChains"), chains);
    container.addService(Services.JBOSS_DEPLOYMENT_CHAINS, new ValueService<>(new ImmediateValue<>(deployerChains))).install();
    container.addService(Services.deploymentUnitName(name), (Service<?>) Deployments.rootService(name)).install();
    // Blocks until the root unit service, and with it the STRUCTURE processor, has run; without it
    // the captured context could still be null on the next line.
    container.awaitStability();
    context = structure[0];
    app = JBossReloader.getApplication(context.getDeploymentUnit());
  }

  ServiceController<?> service(String name) {
    // Child services are named by appending to the unit's service name, e.g. "bean" under the
    // unit; the lookup yields null once a controller is no longer registered.
    return container.getService(context.getDeploymentUnit().getServiceName().append(name));
  }

  /** Re-runs processors as DeployedApplication.reloadEJB does, with the unit's install listener on. */
  void reload(DeploymentUnitProcessor... processors) throws Exception {
    ServiceInstallListener listener = app.getServiceInstallListener();
    // Both flags go on before any processor runs, and the finally block turns them off in reverse
    // order, so a throwing processor or await leaves neither on.
    app.setReloadInProgress(true);
    listener.setEnabled(true);
    try {
      for (DeploymentUnitProcessor processor : processors) {
        processor.deploy(context);
      }
      // Waits on the listener for the services the processors installed before the flags are
      // reset.
      listener.await();
    }
    finally {
      listener.setEnabled(false);
      app.setReloadInProgress(false);
    }
  }
}
