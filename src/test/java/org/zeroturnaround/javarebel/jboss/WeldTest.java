/*
 * Covers two Weld cases. In the first, a reload restarts a CDI deployment's bootstrap service
 * without starting Weld over, and the component integration processor installs nothing while the
 * reload is in progress. The bean manager, bootstrap service and lifecycle contexts are built by
 * hand around a private service container. A proxy records the calls the bootstrap service makes
 * on the lifecycle contexts, and a list collects the values it provides. In the second, the web
 * integration processor is defined in a fresh loader while the Weld 2 setting is on, so that the
 * host patches it with that setting.
 */
package org.zeroturnaround.javarebel.jboss;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.lang.reflect.Proxy;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.jboss.as.ee.component.EEApplicationClasses;
import org.jboss.as.ee.component.EEModuleDescription;
import org.jboss.as.ee.structure.DeploymentType;
import org.jboss.as.ee.structure.DeploymentTypeMarker;
import org.jboss.as.server.deployment.DeploymentPhaseContext;
import org.jboss.as.server.deployment.DeploymentUnit;
import org.jboss.as.web.common.WarMetaData;
import org.jboss.as.weld.ServiceNames;
import org.jboss.as.weld.WeldBootstrapService;
import org.jboss.as.weld._private.WeldDeploymentMarker;
import org.jboss.as.weld.deployment.WeldClassIntrospector;
import org.jboss.as.weld.deployment.WeldDeployment;
import org.jboss.as.weld.deployment.processors.WeldComponentIntegrationProcessor;
import org.jboss.metadata.web.jboss.JBossWebMetaData;
import org.jboss.msc.service.ServiceContainer;
import org.jboss.msc.service.ServiceController;
import org.jboss.msc.service.StartContext;
import org.jboss.msc.service.StopContext;
import org.jboss.msc.service.ValueService;
import org.jboss.msc.value.ImmediateValue;
import org.jboss.weld.Container;
import org.jboss.weld.manager.BeanManagerImpl;
import org.junit.jupiter.api.Test;
import org.zeroturnaround.javarebel.jboss.base.JrDeploymentUnit;
import org.zeroturnaround.javarebel.jboss.base.cbp.WebIntegrationProcessorCBP;

/**
 * CDI deployments in a reload.
 */
public class WeldTest {

  @Test
  public void aReloadKeepsTheWeldContainerAndInstallsNoComponentIntegration() throws Exception {
    // A service container of its own, so that the services installed here can be looked up and
    // checked in isolation.
    ServiceContainer container = ServiceContainer.Factory.create("cdi");
    JrDeploymentUnit unit = Deployments.start("cdi.war", container);
    DeploymentUnit du = (DeploymentUnit) unit;
    WeldDeploymentMarker.mark(du);
    du.putAttachment(org.jboss.as.ee.component.Attachments.EE_MODULE_DESCRIPTION, new EEModuleDescription("cdi", "cdi", null, false));
    // Allocated without a constructor, with only the id set, and installed as a value service
    // under the unit's bean manager service name. awaitStability waits until that service is up.
    BeanManagerImpl beanManager = (BeanManagerImpl) WebFixture.allocate(BeanManagerImpl.class);
    WebFixture.set(beanManager, "id", "cdi");
    container.addService(ServiceNames.beanManagerServiceName(du), new ValueService<Object>(new ImmediateValue<Object>(beanManager))).install();
    container.awaitStability();
    DeploymentPhaseContext context = WebFixture.phaseContext(du, container);

    WeldDeployment deployment = new WeldDeployment(Collections.emptySet(), Collections.emptyList(),
        WebFixture.module("cdi", unit), Collections.emptySet(), du, null, Collections.emptyMap());
    List<Object> provided = new ArrayList<Object>();
    // provided::add records each value the service hands to its consumer, in order.
    WeldBootstrapService bootstrap = new WeldBootstrapService(deployment, null, "cdi", provided::add, () -> null, null,
        () -> null, null, du.getServiceName(), WeldBootstrapService.SERVICE_NAME);
    // Marks the service as already started and run once, as after a first boot.
    WebFixture.set(bootstrap, "started", true);
    WebFixture.set(bootstrap, "runOnce", new AtomicBoolean(true));
    // Registers the Weld container under the same "cdi" id as the bean manager.
    Container.initialize("cdi", beanManager, deployment.getServices());
    List<String> calls = new ArrayList<String>();
    // One proxy serves as start context, stop context and controller. It records each method name,
    // returns ACTIVE for getMode, the service container for getChildTarget and itself for
    // getController, and null for every other method.
    Object lifecycle = Proxy.newProxyInstance(getClass().getClassLoader(),
        new Class<?>[] {StartContext.class, StopContext.class, ServiceController.class}, (p, m, a) -> {
          calls.add(m.getName());
          return m.getName().equals("getMode") ? ServiceController.Mode.ACTIVE
              : m.getName().equals("getChildTarget") ? container : m.getName().equals("getController") ? p : null;
        });

    WebFixture.reload(unit, WeldTest.class, () -> {
      new WeldComponentIntegrationProcessor().deploy(context);
      bootstrap.stop((StopContext) lifecycle);
      // Stopping inside the reload leaves the service marked as started.
      assertEquals(true, bootstrap.isStarted());
      bootstrap.start((StartContext) lifecycle);
    });
    // During the reload the integration processor installed no class introspector service.
    assertNull(container.getService(WeldClassIntrospector.serviceName(du)));
    // The exact calls and their order that stop and start made on the lifecycle proxy.
    assertEquals("[getController, getMode, getChildTarget, getController]", calls.toString());
    // The first value provided is null, from stop; the second is the bootstrap service itself,
    // from start.
    assertEquals(Collections.singletonList(null), provided.subList(0, 1));
    assertEquals(bootstrap, provided.get(1));

    // Outside a reload the same processor does install the introspector, which shows the skip
    // above applies only while reloading.
    new WeldComponentIntegrationProcessor().deploy(context);
    assertNotNull(container.getService(WeldClassIntrospector.serviceName(du)));
    Deployments.undeploy(unit);
  }

  @Test
  public void withTheWeld2PluginOnAWebModuleOfAWeldDeploymentGetsTheRegistrationListener() throws Exception {
    String name = "org.jboss.as.weld.deployment.processors.WebIntegrationProcessor";
    // A loader of its own defines the processor, so that the host patches it with the setting on
    System.setProperty("rebel.weld2_plugin", "true");
    // Only the processor's own class is defined by this loader, from the Weld subsystem jar, so
    // the host sees a fresh definition while the property is set; all other names go to the
    // parent.
    Class<?> processor = new URLClassLoader(new URL[] {WeldBootstrapService.class.getProtectionDomain().getCodeSource().getLocation()},
        getClass().getClassLoader()) {
      protected Class<?> loadClass(String n, boolean resolve) throws ClassNotFoundException {
        return n.equals(name) ? findClass(n) : super.loadClass(n, resolve);
      }
    }.loadClass(name);
    // Cleared right after loading so that later tests see the default settings.
    System.clearProperty("rebel.weld2_plugin");
    // A web module that is not a Weld deployment itself, in one that is
    JrDeploymentUnit ear = Deployments.start("app.ear");
    WeldDeploymentMarker.mark((DeploymentUnit) ear);
    // A child unit of the EAR named "web.war" with no third value; only the EAR is marked as a
    // Weld deployment.
    DeploymentUnit du = (DeploymentUnit) WebFixture.construct(Class.forName("org.jboss.as.server.deployment.DeploymentUnitImpl"),
        ear, "web.war", null);
    DeploymentTypeMarker.setType(DeploymentType.WAR, du);
    EEModuleDescription module = new EEModuleDescription("app", "web", null, false);
    du.putAttachment(org.jboss.as.ee.component.Attachments.EE_MODULE_DESCRIPTION, module);
    du.putAttachment(org.jboss.as.ee.component.Attachments.EE_APPLICATION_CLASSES_DESCRIPTION,
        new EEApplicationClasses(Collections.singletonList(module)));
    WarMetaData war = new WarMetaData();
    war.setMergedJBossWebMetaData(new JBossWebMetaData());
    du.putAttachment(WarMetaData.ATTACHMENT_KEY, war);
    processor.getMethod("deploy", DeploymentPhaseContext.class).invoke(processor.getConstructor().newInstance(),
        WebFixture.phaseContext(du, null));
    // LISTENER_CLASS is read reflectively from the CBP, and the processor must have added it as
    // the first listener of the WAR metadata.
    assertEquals(WebFixture.field(WebIntegrationProcessorCBP.class, "LISTENER_CLASS").get(null), war.getMergedJBossWebMetaData().getListeners().get(0).getListenerClass());
    Deployments.undeploy(ear);
  }
}
