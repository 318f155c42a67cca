/*
 * Test helpers that bring an EE application to the state the server's EE deployers leave it in,
 * then build and start components of it. The static block records deployment processors before any
 * deploy. deploy creates a unit and an INSTALL phase context and runs three EE processors on it in
 * turn; configure or singleton then build a ComponentConfiguration from the unit's EE module
 * description, and start turns that into a running BasicComponent. serverObject reaches server
 * classes that are not public, and change fires a class event and runs an empty request so that a
 * reload happens.
 */
package org.zeroturnaround.javarebel.jboss;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.jboss.as.ee.component.BasicComponent;
import org.jboss.as.ee.component.BasicComponentCreateService;
import org.jboss.as.ee.component.BasicComponentInstance;
import org.jboss.as.ee.component.ComponentConfiguration;
import org.jboss.as.ee.component.ComponentDescription;
import org.jboss.as.ee.component.ConstructorComponentFactory;
import org.jboss.as.ee.component.EEModuleDescription;
import org.jboss.as.ee.component.deployers.ComponentInstallProcessor;
import org.jboss.as.ee.component.deployers.EarApplicationNameProcessor;
import org.jboss.as.ee.component.deployers.EECleanUpProcessor;
import org.jboss.as.ee.component.deployers.EEModuleInitialProcessor;
import org.jboss.as.ee.component.interceptors.InterceptorOrder.ComponentPostConstruct;
import org.jboss.as.ee.managedbean.processors.ManagedBeanAnnotationProcessor;
import org.jboss.as.ee.structure.ComponentAggregationProcessor;
import org.jboss.as.ejb3.component.singleton.SingletonComponentDescription;
import org.jboss.as.ejb3.deployment.EjbJarDescription;
import org.jboss.as.ejb3.deployment.processors.annotation.EjbAnnotationProcessor;
import org.jboss.as.naming.ManagedReferenceFactory;
import org.jboss.as.naming.ValueManagedReference;
import org.jboss.as.server.DeployerChainAddHandler;
import org.jboss.as.server.deployment.Attachments;
import org.jboss.as.server.deployment.DeploymentPhaseContext;
import org.jboss.as.server.deployment.DeploymentUnit;
import org.jboss.as.server.deployment.Phase;
import org.jboss.as.server.deployment.module.ResourceRoot;
import org.jboss.as.server.deployment.reflect.DeploymentReflectionIndex;
import org.jboss.invocation.ImmediateInterceptorFactory;
import org.jboss.invocation.Interceptor;
import org.jboss.invocation.InterceptorFactory;
import org.jboss.invocation.Interceptors;
import org.jboss.msc.service.ServiceContainer;
import org.jboss.msc.service.ServiceRegistry;
import org.jboss.msc.service.ServiceTarget;
import org.jboss.msc.value.ImmediateValue;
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
    DeployerChainAddHandler.addDeploymentProcessor("ejb3", Phase.PARSE, Phase.PARSE_ANNOTATION_EJB,
        new EjbAnnotationProcessor());
    DeployerChainAddHandler.addDeploymentProcessor("ee", Phase.INSTALL, Phase.INSTALL_COMPONENT_AGGREGATION,
        new ComponentAggregationProcessor());
  }

  /** Deploys an application; returns the phase context of its INSTALL phase. */
  public static DeploymentPhaseContext deploy(String name) throws Exception {
    new ComponentInstallProcessor();
    // The one container is both the service target and the registry of the phase context below,
    // and it is also handed to the unit, so all their services land in one place.
    ServiceContainer container = ServiceContainer.Factory.create(name);
    // Deployments.start returns a JrDeploymentUnit; the cast relies on the same object also being
    // a DeploymentUnit.
    DeploymentUnit unit = (DeploymentUnit) Deployments.start(name, container);
    // The root is a VFS path named after the application, e.g. /app.war for deploy("app.war"),
    // attached before any processor runs.
    unit.putAttachment(Attachments.DEPLOYMENT_ROOT, new ResourceRoot(VFS.getChild("/" + name), null));
    DeploymentPhaseContext context = (DeploymentPhaseContext) serverObject("org.jboss.as.server.deployment.DeploymentPhaseContextImpl",
        (ServiceTarget) container, (ServiceRegistry) container, new ArrayList<Object>(), unit, Phase.INSTALL);
    // Run in the order of the server's phases: module set-up, component aggregation, then
    // clean-up. configure and singleton later read the EE module description attachment from this
    // unit.
    new EEModuleInitialProcessor(false).deploy(context);
    new ComponentAggregationProcessor().deploy(context);
    new EECleanUpProcessor().deploy(context);
    return context;
  }

  /**
   * Configures a component of the application whose post-construct chain creates the bean and
   * injects the named fields, each with a new object.
   */
  public static ComponentConfiguration configure(DeploymentUnit unit, Class<?> beanClass, String... fields) throws Exception {
    EEModuleDescription module = unit.getAttachment(org.jboss.as.ee.component.Attachments.EE_MODULE_DESCRIPTION);
    // The component is named after the bean's simple name, e.g. Foo for com.example.Foo, and uses
    // the bean's own class loader.
    ComponentConfiguration configuration = new ComponentConfiguration(
        new ComponentDescription(beanClass.getSimpleName(), beanClass.getName(), module, unit.getServiceName()),
        DeploymentReflectionIndex.create().getClassIndex(beanClass), beanClass.getClassLoader(), null);
    // Creates the bean through its public no-argument constructor and keeps it under the instance
    // key; getConstructor throws NoSuchMethodException for a bean without one.
    Object instantiator = serverObject("org.jboss.as.ee.component.ComponentInstantiatorInterceptor",
        new ConstructorComponentFactory(beanClass.getConstructor()), BasicComponentInstance.INSTANCE_KEY, true);
    // Each interceptor is added at a ComponentPostConstruct position, so instantiation, the field
    // injections and the terminal interceptor are placed by those positions.
    configuration.addPostConstructInterceptor(new ImmediateInterceptorFactory((Interceptor) instantiator), ComponentPostConstruct.AROUND_CONSTRUCT_CHAIN);
    List<InterceptorFactory> injections = new ArrayList<InterceptorFactory>();
    for (String name : fields) {
      // getDeclaredField sees only fields declared on the bean class itself, not inherited ones,
      // and throws NoSuchFieldException for an unknown name; setAccessible lets private fields be
      // injected.
      Field field = beanClass.getDeclaredField(name);
      field.setAccessible(true);
      // Every reference from this factory wraps a new Object, so each named field gets its own
      // instance.
      ManagedReferenceFactory factory = () -> new ValueManagedReference(new Object());
      injections.add((InterceptorFactory) serverObject("org.jboss.as.ee.component.ManagedReferenceFieldInjectionInterceptorFactory",
          BasicComponentInstance.INSTANCE_KEY, field, new ImmediateValue<Object>(factory), field, false));
    }
    // With no field names the list passed here is empty.
    configuration.addPostConstructInterceptors(injections, ComponentPostConstruct.COMPONENT_RESOURCE_INJECTION_INTERCEPTORS);
    configuration.addPostConstructInterceptor(Interceptors.getTerminalInterceptorFactory(), ComponentPostConstruct.TERMINAL_INTERCEPTOR);
    return configuration;
  }

  /** Configures a singleton EJB of the application. */
  public static ComponentConfiguration singleton(DeploymentUnit unit, String name, Class<?> beanClass) throws Exception {
    EEModuleDescription module = unit.getAttachment(org.jboss.as.ee.component.Attachments.EE_MODULE_DESCRIPTION);
    // The EJB jar description wraps the unit's module description, and the configuration uses the
    // bean's class loader.
    return new SingletonComponentDescription(name, beanClass.getName(), new EjbJarDescription(module, false), unit, null)
        .createConfiguration(DeploymentReflectionIndex.create().getClassIndex(beanClass), beanClass.getClassLoader(), null);
  }

  public static BasicComponent start(ComponentConfiguration configuration) {
    // The component is started before it is returned, so callers always get a running component.
    BasicComponent component = new BasicComponent(new BasicComponentCreateService(configuration));
    component.start();
    return component;
  }

  /** An object of a server class that is not public, made with its only constructor. */
  public static Object serverObject(String className, Object... args) throws Exception {
    // Looked up by fully qualified name through Class.forName, so a misspelt name throws
    // ClassNotFoundException.
    return WebFixture.construct(Class.forName(className), args);
  }

  /** A class of the application changes, and the next request reloads the application. */
  public static void change(Class<?> klass) throws Exception {
    // The request with null arguments only gives the reloader the request boundary after the class
    // event.
    ReloaderFactory.getInstance().fireClassEvent(0, klass);
    RequestIntegrationFactory.getInstance().runRequest(null, null, null);
  }
}
