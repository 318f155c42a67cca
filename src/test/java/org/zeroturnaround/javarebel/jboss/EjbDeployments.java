package org.zeroturnaround.javarebel.jboss;

import java.lang.reflect.Constructor;
import java.util.ArrayList;

import org.jboss.as.ee.component.deployers.ComponentInstallProcessor;
import org.jboss.as.ee.component.deployers.EarApplicationNameProcessor;
import org.jboss.as.ee.component.deployers.EECleanUpProcessor;
import org.jboss.as.ee.component.deployers.EEModuleInitialProcessor;
import org.jboss.as.ee.managedbean.processors.ManagedBeanAnnotationProcessor;
import org.jboss.as.ee.structure.ComponentAggregationProcessor;
import org.jboss.as.server.DeployerChainAddHandler;
import org.jboss.as.server.deployment.Attachments;
import org.jboss.as.server.deployment.DeploymentPhaseContext;
import org.jboss.as.server.deployment.DeploymentUnit;
import org.jboss.as.server.deployment.Phase;
import org.jboss.as.server.deployment.module.ResourceRoot;
import org.jboss.msc.service.ServiceContainer;
import org.jboss.msc.service.ServiceRegistry;
import org.jboss.msc.service.ServiceTarget;
import org.jboss.vfs.VFS;
import org.zeroturnaround.javarebel.ReloaderFactory;
import org.zeroturnaround.javarebel.RequestIntegrationFactory;

/**
 * EE applications as the server's EE deployers leave them: the patched EEModuleInitialProcessor,
 * ComponentAggregationProcessor and EECleanUpProcessor have run on a unit made by the patched
 * RootDeploymentUnitService, and the patched ComponentInstallProcessor has been created.
 */
public final class EjbDeployments {

  static {
    // The deployer chain is recorded while the server boots, before any deployment is done
    DeployerChainAddHandler.addDeploymentProcessor("ee", Phase.STRUCTURE, Phase.STRUCTURE_EJB_EAR_APPLICATION_NAME,
        new EarApplicationNameProcessor());
    DeployerChainAddHandler.addDeploymentProcessor("ee", Phase.PARSE, Phase.PARSE_MANAGED_BEAN_ANNOTATION,
        new ManagedBeanAnnotationProcessor());
    DeployerChainAddHandler.addDeploymentProcessor("ee", Phase.INSTALL, Phase.INSTALL_COMPONENT_AGGREGATION,
        new ComponentAggregationProcessor());
  }

  /** Deploys an application; returns the phase context of its INSTALL phase. */
  public static DeploymentPhaseContext deploy(String name) throws Exception {
    new ComponentInstallProcessor();
    ServiceContainer container = ServiceContainer.Factory.create(name);
    DeploymentUnit unit = (DeploymentUnit) Deployments.start(name, container);
    unit.putAttachment(Attachments.DEPLOYMENT_ROOT, new ResourceRoot(VFS.getChild("/" + name), null));
    Constructor<?> c = Class.forName("org.jboss.as.server.deployment.DeploymentPhaseContextImpl").getDeclaredConstructors()[0];
    c.setAccessible(true);
    DeploymentPhaseContext context = (DeploymentPhaseContext) c.newInstance((ServiceTarget) container,
        (ServiceRegistry) container, new ArrayList<Object>(), unit, Phase.INSTALL);
    new EEModuleInitialProcessor(false).deploy(context);
    new ComponentAggregationProcessor().deploy(context);
    new EECleanUpProcessor().deploy(context);
    return context;
  }

  /** A class of the application changes, and the next request reloads the application. */
  public static void change(Class<?> klass) throws Exception {
    ReloaderFactory.getInstance().fireClassEvent(0, klass);
    RequestIntegrationFactory.getInstance().runRequest(null, null, null);
  }
}
