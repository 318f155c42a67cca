/*
 * Registers processors against fully qualified server class names under org.jboss, org.wildfly,
 * io.undertow and a few others, and gates groups of them on configuration flags that are read once
 * when the class initializes. preinit first builds one IntegrationWithImplicitImport seeded with a
 * list of class names, then passes that same object through patchBase, patchJpa and, only when EJB
 * reloading is on, patchEjb, so every registration lands on the one shared instance.
 * checkDependencies decides whether the plugin applies by requiring the system class loader and a
 * resource for org.jboss.modules.Main. The remaining methods return fixed identity values, with
 * author and website left null.
 */
package org.zeroturnaround.javarebel.jboss;

import org.zeroturnaround.javarebel.ClassResourceSource;
import org.zeroturnaround.javarebel.ConfigurationFactory;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.Plugin;
import org.zeroturnaround.javarebel.integration.util.EnvironmentUtil;
import org.zeroturnaround.javarebel.integration.util.MiscUtil;
import org.zeroturnaround.javarebel.jboss.base.JrDeploymentUnitHolder;
import org.zeroturnaround.javarebel.jboss.base.cbp.AnnotationIndexProcessorCBP;
import org.zeroturnaround.javarebel.jboss.base.cbp.BasicComponentCBP;
import org.zeroturnaround.javarebel.jboss.base.cbp.BasicComponentCreateServiceCBP;
import org.zeroturnaround.javarebel.jboss.base.cbp.BasicComponentInstanceCBP;
import org.zeroturnaround.javarebel.jboss.base.cbp.BeanPropertiesCacheSoftConcurrentHashMapCBP;
import org.zeroturnaround.javarebel.jboss.base.cbp.ChainedInterceptorCBP;
import org.zeroturnaround.javarebel.jboss.base.cbp.ClassIndexCBP;
import org.zeroturnaround.javarebel.jboss.base.cbp.ClassReflectionIndexCBP;
import org.zeroturnaround.javarebel.jboss.base.cbp.ComponentConfigurationCBP;
import org.zeroturnaround.javarebel.jboss.base.cbp.ComponentInstallProcessorCBP;
import org.zeroturnaround.javarebel.jboss.base.cbp.ConcurrentClassLoaderCBP;
import org.zeroturnaround.javarebel.jboss.base.cbp.DefaultFirstConfiguratorCBP;
import org.zeroturnaround.javarebel.jboss.base.cbp.DefaultViewInstanceFactoryCBP;
import org.zeroturnaround.javarebel.jboss.base.cbp.DeploymentReflectionIndexCBP;
import org.zeroturnaround.javarebel.jboss.base.cbp.DeploymentUnitCBP;
import org.zeroturnaround.javarebel.jboss.base.cbp.DeploymentUnitProcessorCBP;
import org.zeroturnaround.javarebel.jboss.base.cbp.DiscoveryRegistrationProcessorCBP;
import org.zeroturnaround.javarebel.jboss.base.cbp.EEModuleClassConfigurationCBP;
import org.zeroturnaround.javarebel.jboss.base.cbp.EJBComponentCreateServiceCBP;
import org.zeroturnaround.javarebel.jboss.base.cbp.EJBSecurityViewConfiguratorCBP;
import org.zeroturnaround.javarebel.jboss.base.cbp.FactoryFinderCacheCBP;
import org.zeroturnaround.javarebel.jboss.base.cbp.FunctionalServiceCBP;
import org.zeroturnaround.javarebel.jboss.base.cbp.HttpServletDispatcherCBP;
import org.zeroturnaround.javarebel.jboss.base.cbp.JBossContextConfigCBP;
import org.zeroturnaround.javarebel.jboss.base.cbp.JdkTrackingTypeSwitchCBP;
import org.zeroturnaround.javarebel.jboss.base.cbp.JobOperatorServiceBatchJobServerActivityCBP;
import org.zeroturnaround.javarebel.jboss.base.cbp.ModuleCBP;
import org.zeroturnaround.javarebel.jboss.base.cbp.ModuleLoadServiceCBP;
import org.zeroturnaround.javarebel.jboss.base.cbp.OrderedItemContainerCBP;
import org.zeroturnaround.javarebel.jboss.base.cbp.PlatformMBeanUtilCBP;
import org.zeroturnaround.javarebel.jboss.base.cbp.PrometheusCollectorCBP;
import org.zeroturnaround.javarebel.jboss.base.cbp.RootDeploymentUnitServiceCBP;
import org.zeroturnaround.javarebel.jboss.base.cbp.ServerServiceCBP;
import org.zeroturnaround.javarebel.jboss.base.cbp.ServerWebSocketContainerCBP;
import org.zeroturnaround.javarebel.jboss.base.cbp.StabilityMonitorCBP;
import org.zeroturnaround.javarebel.jboss.base.cbp.StandardContextCBP;
import org.zeroturnaround.javarebel.jboss.base.cbp.SubDeploymentUnitServiceCBP;
import org.zeroturnaround.javarebel.jboss.base.cbp.ViewCBP;
import org.zeroturnaround.javarebel.jboss.base.cbp.ViewConfigurationCBP;
import org.zeroturnaround.javarebel.jboss.base.cbp.ViewInstanceCBP;
import org.zeroturnaround.javarebel.jboss.base.cbp.ViewServiceCBP;
import org.zeroturnaround.javarebel.jboss.base.cbp.WSModelDeploymentProcessorCBP;
import org.zeroturnaround.javarebel.jboss.base.cbp.WarDeploymentProcessorCBP;
import org.zeroturnaround.javarebel.jboss.base.cbp.WebIntegrationProcessorCBP;
import org.zeroturnaround.javarebel.jboss.base.cbp.WeldBootstrapServiceCBP;
import org.zeroturnaround.javarebel.jboss.base.cbp.jpa.HackCEMFBuilderCBP;
import org.zeroturnaround.javarebel.jboss.base.cbp.jpa.PersistenceUnitServiceImplRunnable1CBP;
import org.zeroturnaround.javarebel.jboss.base.cbp.jpa.TwoPhaseBootstrapImplCBP;
import org.zeroturnaround.javarebel.jboss.base.cbp.jpa.VirtualFileSystemArchiveDescriptorCBP;
import org.zeroturnaround.javarebel.jboss.base.cbp.proxy.AbstractClassFactoryCBP;
import org.zeroturnaround.javarebel.jboss.base.cbp.proxy.AbstractProxyFactoryCBP;
import org.zeroturnaround.javarebel.jboss.base.cbp.proxy.AbstractSubclassFactoryCBP;
import org.zeroturnaround.javarebel.jboss.base.cbp.proxy.ProxyFactoryCBP;
import org.zeroturnaround.javarebel.jboss.ejb.cbp.AbstractEEAnnotationProcessorCBP;
import org.zeroturnaround.javarebel.jboss.ejb.cbp.AttachableCBP;
import org.zeroturnaround.javarebel.jboss.ejb.cbp.BinderServiceCBP;
import org.zeroturnaround.javarebel.jboss.ejb.cbp.CacheDependenciesProcessorCBP;
import org.zeroturnaround.javarebel.jboss.ejb.cbp.CleanupDeploymentUnitProcessorCBP;
import org.zeroturnaround.javarebel.jboss.ejb.cbp.DeployerChainAddHandlerCBP;
import org.zeroturnaround.javarebel.jboss.ejb.cbp.DeploymentResourceSupportCBP;
import org.zeroturnaround.javarebel.jboss.ejb.cbp.DeploymentUnitPhaseServiceCBP;
import org.zeroturnaround.javarebel.jboss.ejb.cbp.DeploymentUnitProcessorBindServicesFilterCBP;
import org.zeroturnaround.javarebel.jboss.ejb.cbp.EEApplicationDescriptionCBP;
import org.zeroturnaround.javarebel.jboss.ejb.cbp.EEModuleClassDescriptionCBP;
import org.zeroturnaround.javarebel.jboss.ejb.cbp.EEModuleConfigurationCBP;
import org.zeroturnaround.javarebel.jboss.ejb.cbp.EEModuleDescriptionCBP;
import org.zeroturnaround.javarebel.jboss.ejb.cbp.EJBComponentCBP;
import org.zeroturnaround.javarebel.jboss.ejb.cbp.EJBComponentDescriptionCBP;
import org.zeroturnaround.javarebel.jboss.ejb.cbp.EjbManagementDeploymentUnitProcessorCBP;
import org.zeroturnaround.javarebel.jboss.ejb.cbp.HttpDiscoveryHandler1CBP;
import org.zeroturnaround.javarebel.jboss.ejb.cbp.InstallReflectionIndexProcessorCBP;
import org.zeroturnaround.javarebel.jboss.ejb.cbp.ManagedReferenceFieldInjectionInterceptorCBP;
import org.zeroturnaround.javarebel.jboss.ejb.cbp.ManagedReferenceLifecycleMethodInterceptorCBP;
import org.zeroturnaround.javarebel.jboss.ejb.cbp.ModuleDeploymentCBP;
import org.zeroturnaround.javarebel.jboss.ejb.cbp.NonPooledEJBComponentInstanceAssociatingInterceptorCBP;
import org.zeroturnaround.javarebel.jboss.ejb.cbp.OperationStepHandlerCBP;
import org.zeroturnaround.javarebel.jboss.ejb.cbp.ParallelBootOperationStepHandlerCBP;
import org.zeroturnaround.javarebel.jboss.ejb.cbp.ParallelBootTaskCBP;
import org.zeroturnaround.javarebel.jboss.ejb.cbp.ParallelBootTransactionControlCBP;
import org.zeroturnaround.javarebel.jboss.ejb.cbp.RetainingInjectorCBP;
import org.zeroturnaround.javarebel.jboss.ejb.cbp.SessionBeanHomeProcessorCBP;
import org.zeroturnaround.javarebel.jboss.ejb.cbp.SimpleAttachableCBP;
import org.zeroturnaround.javarebel.jboss.ejb.cbp.StatefulComponentInstanceInterceptorCBP;
import org.zeroturnaround.javarebel.jboss.ejb.cbp.StatefulSessionComponentCBP;
import org.zeroturnaround.javarebel.jboss.ejb.cbp.StatefulSessionComponentCreateServiceCBP;
import org.zeroturnaround.javarebel.jboss.ejb.cbp.TimedObjectInvokerImplCBP;
import org.zeroturnaround.javarebel.jboss.ejb.cbp.TimerTaskCBP;
import org.zeroturnaround.javarebel.jboss.ejb.cbp.clean.OptionalDependencyCBP;
import org.zeroturnaround.javarebel.jboss.ejb.cbp.clean.ServiceBasedNamingStoreCBP;
import org.zeroturnaround.javarebel.jboss.ejb.cbp.clean.ServiceRegistrationImplCBP;
import org.zeroturnaround.javarebel.jboss.ejb.cbp.clean.StrictMaxPoolCBP;
import org.zeroturnaround.javarebel.jboss.ejb.cbp.clean.TimerServiceImplCBP;
import org.zeroturnaround.javarebel.jboss.ejb.cbp.cpscanner.DeploymentStructureDescriptorParserCBP;
import org.zeroturnaround.javarebel.jboss.ejb.cbp.cpscanner.IndexCBP;
import org.zeroturnaround.javarebel.jboss.ejb.cbp.cpscanner.ManifestClassPathProcessorCBP;
import org.zeroturnaround.javarebel.jboss.ejb.cbp.cpscanner.ResourceRootCBP;
import org.zeroturnaround.javarebel.jboss.ejb.cbp.cpscanner.ResourceRootIndexerCBP;
import org.zeroturnaround.javarebel.jboss.ejb.cbp.cpscanner.VFSUtilsCBP;
import org.zeroturnaround.javarebel.jboss.ejb.cbp.deployer.ComponentAggregationProcessorCBP;
import org.zeroturnaround.javarebel.jboss.ejb.cbp.deployer.CompositeIndexProcessorCBP;
import org.zeroturnaround.javarebel.jboss.ejb.cbp.deployer.DeploymentRepositoryProcessorCBP;
import org.zeroturnaround.javarebel.jboss.ejb.cbp.deployer.EEModuleInitialProcessorCBP;
import org.zeroturnaround.javarebel.jboss.ejb.cbp.deployer.EJBComponentSuspendDeploymentUnitProcessorCBP;
import org.zeroturnaround.javarebel.jboss.ejb.cbp.deployer.EJBDefaultSecurityDomainProcessorCBP;
import org.zeroturnaround.javarebel.jboss.ejb.cbp.deployer.IIOPJndiBindingProcessorCBP;
import org.zeroturnaround.javarebel.jboss.ejb.cbp.deployer.JSFManagedBeanProcessorCBP;
import org.zeroturnaround.javarebel.jboss.ejb.cbp.deployer.Jsr299BindingsInterceptorCBP;
import org.zeroturnaround.javarebel.jboss.ejb.cbp.deployer.ModuleJndiBindingProcessorCBP;
import org.zeroturnaround.javarebel.jboss.ejb.cbp.deployer.ModuleJndiBindingProcessorClassDescriptionTraversalCBP;
import org.zeroturnaround.javarebel.jboss.ejb.cbp.deployer.PersistenceUnitDeploymentProcessorCBP;
import org.zeroturnaround.javarebel.jboss.ejb.cbp.deployer.TimerServiceDeploymentProcessorComponentConfiguratorCBP;
import org.zeroturnaround.javarebel.jboss.ejb.cbp.deployer.WeldComponentIntegrationProcessorAbstractInjectionTargetDelegatingInterceptor4CBP;
import org.zeroturnaround.javarebel.jboss.ejb.cbp.deployer.WeldComponentIntegrationProcessorAbstractInjectionTargetDelegatingInterceptorCBP;
import org.zeroturnaround.javarebel.jboss.ejb.cbp.deployer.WeldComponentIntegrationProcessorCBP;
import org.zeroturnaround.javarebel.jboss.ejb.cbp.deployer.WeldComponentIntegrationProcessorComponentConfiguratorCBP;
import org.zeroturnaround.javarebel.jboss.ejb.cbp.jaxws.AbstractDeploymentCBP;
import org.zeroturnaround.javarebel.jboss.ejb.cbp.jaxws.AbstractDeploymentModelBuilderCBP;
import org.zeroturnaround.javarebel.jboss.ejb.cbp.jaxws.AbstractIntegrationProcessorJAXWSCBP;
import org.zeroturnaround.javarebel.jboss.ejb.cbp.jaxws.CXFServletExtCBP;
import org.zeroturnaround.javarebel.jboss.ejb.cbp.jaxws.DefaultEndpointRegistryCBP;
import org.zeroturnaround.javarebel.jboss.ejb.cbp.jaxws.DeploymentImplCBP;
import org.zeroturnaround.javarebel.jboss.ejb.cbp.jaxws.EndpointCBP;
import org.zeroturnaround.javarebel.jboss.ejb.cbp.jaxws.EndpointServiceCBP;
import org.zeroturnaround.javarebel.jboss.ejb.cbp.jaxws.EndpointServiceDeploymentAspectCBP;
import org.zeroturnaround.javarebel.jboss.ejb.cbp.jaxws.InjectionAwareInstanceProviderCBP;
import org.zeroturnaround.javarebel.jboss.ejb.cbp.jaxws.MetadataBuilderCBP;
import org.zeroturnaround.javarebel.jboss.ejb.cbp.jaxws.WSIntegrationProcessorJAXWS_HANDLERCBP;
import org.zeroturnaround.javarebel.jboss.ejb.cbp.jaxws.WSIntegrationProcessorJAXWS_POJOCBP;
import org.zeroturnaround.javarebel.jboss.ejb.cbp.service.ServiceContainerImplCBP;
import org.zeroturnaround.javarebel.jboss.ejb.cbp.service.ServiceControllerImplCBP;
import org.zeroturnaround.javarebel.jboss.ejb.cbp.service.ServiceControllerImplControllerTaskCBP;
import org.zeroturnaround.javarebel.jboss.ejb.cbp.service.ServiceControllerImplDependenciesControllerTaskCBP;
import org.zeroturnaround.javarebel.jboss.ejb.cbp.service.ServiceControllerImplDependentStartedTaskCBP;
import org.zeroturnaround.javarebel.jboss.ejb.cbp.service.ServiceControllerImplFixChildrenCBP;
import org.zeroturnaround.javarebel.jboss.ejb.cbp.service.ServiceWaitListenerCBP;
import org.zeroturnaround.javarebel.jboss.ejb.cbp.web.ComponentRegistryComponentManagedReferenceCBP;
import org.zeroturnaround.javarebel.jboss.ejb.cbp.web.ServletContainerInitializerDeploymentProcessorCBP;
import org.zeroturnaround.javarebel.jboss.ejb.cbp.web.UndertowDeploymentProcessorCBP;
import org.zeroturnaround.javarebel.jboss.ejb.cbp.web.UndertowDeploymentServiceCBP;
import org.zeroturnaround.javarebel.jboss.ejb.cbp.web.WebComponentInstantiator1CBP;
import org.zeroturnaround.javarebel.jboss.ejb.cbp.web.WebComponentProcessorCBP;
import org.zeroturnaround.javarebel.util.IntegrationWithImplicitImport;

/**
 * Holds no instance fields, so what one instance does depends only on the static flags below and
 * on the arguments passed into its methods. preinit does all the registration work, while
 * checkDependencies only inspects its two arguments and changes nothing.
 */
public class JbossPlugin implements Plugin {

	/**
	 * Shared by every instance because it is static. Besides the three flag messages in preinit,
	 * its trace level is one of the conditions that gate two registrations in patchEjb. Its name
	 * has the same text as TAG_EJB but is written as a separate literal.
	 */
	private static final Logger LOG = LoggerFactory.getLogger("JBoss-EJB");

	/**
	 * Read by isSecurityReloadingEnabled as raw text rather than through getBoolean, which is why
	 * an absent key counts as enabled there.
	 */
	private static final String JBOSS_SECURITY_PROPERTY = "rebel.jboss7_plugin.reload_security";
	/**
	 * Read through the one-argument getBoolean, so when the key is absent the flag takes whatever
	 * default that overload gives, not an explicit one chosen here.
	 */
	private static final String EJB_BOOT_LOG_PROPERTY = "rebel.jboss7_plugin.boot_log";
	/**
	 * Read with an explicit default of true, so EJB reloading stays on unless this key is set to a
	 * value that getBoolean reads as false.
	 */
	private static final String EJB_RELOAD_EJB = "rebel.jboss7_plugin.reload_ejb";

	/**
	 * Public string constants that this class never reads itself; TAG_EJB has the same text as the
	 * name given to LOG.
	 */
	public static final String TAG_EJB = "JBoss-EJB";
	public static final String TAG_SERVICES = "JBoss-Service";
	public static final String TAG_JAXRS = "JBoss-JAXRS";

	/**
	 * Static final, so it is computed once during class initialization and a later change to the
	 * configuration does not affect it. preinit checks it to decide whether patchEjb runs at all.
	 */
	public static final boolean EJB_RELOADING_ENABLED = ConfigurationFactory.getInstance().getBoolean(EJB_RELOAD_EJB, true);
	/**
	 * Static initializers run in textual order, but this call only reads the compile-time constant
	 * JBOSS_SECURITY_PROPERTY, so its place among the fields does not matter. Inside this class
	 * the value is only logged by preinit.
	 */
	public static final boolean SECURITY_RELOADING_ENABLED = isSecurityReloadingEnabled();
	/**
	 * Gates the four ParallelBoot registrations in patchBase. Together with EJB_RELOADING_ENABLED
	 * and trace logging on LOG, it also gates the two ServiceControllerImpl task registrations in
	 * patchEjb.
	 */
	public static final boolean EJB_BOOT_LOG = ConfigurationFactory.getInstance().getBoolean(EJB_BOOT_LOG_PROPERTY);

	/**
	 * Treats the setting as on unless it is present with some value other than "true" in any
	 * letter case. For example, an unset key gives null and returns true, "TRUE" returns true,
	 * "false" returns false, and "yes" or "1" also return false because only a case-insensitive
	 * "true" or absence counts.
	 */
	private static boolean isSecurityReloadingEnabled() {
		String securityProperty = ConfigurationFactory.getInstance().getProperty(JBOSS_SECURITY_PROPERTY);
		return securityProperty == null || "true".equalsIgnoreCase(securityProperty);
	}

	/**
	 * Runs in a fixed order. The shared integration is built and given its implicit-import names
	 * before the first processor is registered. The base and JPA groups are then always added, the
	 * three static flags are logged, and the EJB group comes last and only when
	 * EJB_RELOADING_ENABLED is true. Because patchBase runs before patchEjb, any class name
	 * registered in both gets the base processor first.
	 */
	public void preinit() {
		IntegrationWithImplicitImport integration = getIntegrationWithImplicitImport();
		patchBase(integration);
		patchJpa(integration);

		// Reports the flags as fixed at class initialization, so the log shows the exact values
		// that chose which of the gated groups were registered during this run.
		LOG.info("Ejb reloading: " + EJB_RELOADING_ENABLED);
		LOG.info("Ejb boot log: " + EJB_BOOT_LOG);
		LOG.info("Ejb security log: " + SECURITY_RELOADING_ENABLED);

		// When this is false none of the patchEjb processors are added, but everything in
		// patchBase still is, including ServiceControllerImpl, the cleanup processors and the
		// processors imported from the ejb.cbp packages that patchBase registers.
		if (EJB_RELOADING_ENABLED) {
			patchEjb(integration);
		}
	}

	/**
	 * Registers the unconditional core set plus three gated groups: the boot-log group, the
	 * test-hack group and the non-Windows group. Each call pairs a class name with a freshly
	 * constructed processor, so no processor object is shared between calls. The only sharing is
	 * inside a single call whose array lists several names.
	 */
	private void patchBase(IntegrationWithImplicitImport integration) {


		integration.addIntegrationProcessor("org.apache.catalina.core.StandardContext", new StandardContextCBP());

		// Each of the four org.jboss.invocation.proxy factory names gets its own processor type,
		// so abstract and concrete factories are handled separately rather than through one shared
		// processor.
		integration.addIntegrationProcessor("org.jboss.invocation.proxy.AbstractClassFactory", new AbstractClassFactoryCBP());
		integration.addIntegrationProcessor("org.jboss.invocation.proxy.AbstractProxyFactory", new AbstractProxyFactoryCBP());
		integration.addIntegrationProcessor("org.jboss.invocation.proxy.AbstractSubclassFactory", new AbstractSubclassFactoryCBP());
		integration.addIntegrationProcessor("org.jboss.invocation.proxy.ProxyFactory", new ProxyFactoryCBP());
		integration.addIntegrationProcessor("org.jboss.invocation.ChainedInterceptor", new ChainedInterceptorCBP());
		integration.addIntegrationProcessor("org.jboss.as.ee.component.ViewService", new ViewServiceCBP());
		// Nested classes are named in binary form with $, as the JVM names them.
		// ViewService$View$ViewInstance is nested two levels deep, and a dotted form such as
		// ViewService.View.ViewInstance would be a different string.
		integration.addIntegrationProcessor("org.jboss.as.ee.component.ViewService$View$ViewInstance", new ViewInstanceCBP());
		integration.addIntegrationProcessor("org.jboss.as.ee.component.ViewService$DefaultViewInstanceFactory", new DefaultViewInstanceFactoryCBP());
		// One DefaultFirstConfiguratorCBP instance serves three names: two classes nested in
		// ComponentDescription and the top-level DefaultComponentViewConfigurator.
		integration.addIntegrationProcessor(new String[]{
			"org.jboss.as.ee.component.ComponentDescription$DefaultFirstConfigurator",
			"org.jboss.as.ee.component.ComponentDescription$DefaultComponentConfigurator",
			"org.jboss.as.ee.component.DefaultComponentViewConfigurator"
		}, new DefaultFirstConfiguratorCBP());
		// These two names differ only by the deployers subpackage and share one processor
		// instance, so either location is covered by the same object.
		integration.addIntegrationProcessor(new String[]{
			"org.jboss.as.ee.component.ComponentInstallProcessor",
			"org.jboss.as.ee.component.deployers.ComponentInstallProcessor"
		}, new ComponentInstallProcessorCBP());
		integration.addIntegrationProcessor("org.jboss.as.ee.component.ViewConfiguration", new ViewConfigurationCBP());
		integration.addIntegrationProcessor("org.jboss.as.ejb3.security.EJBSecurityViewConfigurator", new EJBSecurityViewConfiguratorCBP());
		integration.addIntegrationProcessor("org.jboss.as.server.deployment.DeploymentUnit", new DeploymentUnitCBP());
		integration.addIntegrationProcessor("org.jboss.as.server.deployment.RootDeploymentUnitService", new RootDeploymentUnitServiceCBP());
		integration.addIntegrationProcessor("org.jboss.as.server.deployment.SubDeploymentUnitService", new SubDeploymentUnitServiceCBP());
		integration.addIntegrationProcessor("org.wildfly.clustering.service.FunctionalService", new FunctionalServiceCBP());
		integration.addIntegrationProcessor("org.jboss.as.server.deployment.DeploymentUnitPhaseService", new DeploymentUnitPhaseServiceCBP());
		integration.addIntegrationProcessor("org.jboss.as.server.deployment.reflect.DeploymentReflectionIndex", new DeploymentReflectionIndexCBP());
		integration.addIntegrationProcessor("org.jboss.as.server.deployment.reflect.ClassReflectionIndex", new ClassReflectionIndexCBP());
		integration.addIntegrationProcessor("org.jboss.as.server.deployment.module.ResourceRoot", new ResourceRootCBP());
		integration.addIntegrationProcessor("org.jboss.as.server.deployment.annotation.AnnotationIndexProcessor", new AnnotationIndexProcessorCBP());
		integration.addIntegrationProcessor("org.jboss.as.ejb3.component.EJBComponentCreateService", new EJBComponentCreateServiceCBP());
		integration.addIntegrationProcessor("org.jboss.as.ee.component.EEModuleClassConfiguration", new EEModuleClassConfigurationCBP());
		integration.addIntegrationProcessor("org.jboss.as.ee.component.BasicComponentInstance", new BasicComponentInstanceCBP());
		integration.addIntegrationProcessor("org.jboss.as.ee.component.BasicComponent", new BasicComponentCBP());
		integration.addIntegrationProcessor("org.jboss.as.ee.component.ComponentConfiguration", new ComponentConfigurationCBP());
		// These two targets sit in org.jboss.modules, the same package family as the
		// org.jboss.modules.Main resource that checkDependencies requires before the plugin
		// applies.
		integration.addIntegrationProcessor("org.jboss.modules.ConcurrentClassLoader", new ConcurrentClassLoaderCBP());
		integration.addIntegrationProcessor("org.jboss.modules.Module", new ModuleCBP());
		integration.addIntegrationProcessor("org.jboss.as.server.moduleservice.ModuleLoadService", new ModuleLoadServiceCBP());
		integration.addIntegrationProcessor("org.jboss.as.ee.component.interceptors.OrderedItemContainer", new OrderedItemContainerCBP());
		integration.addIntegrationProcessor("org.jboss.as.server.deployment.reflect.ClassIndex", new ClassIndexCBP());
		integration.addIntegrationProcessor("org.jboss.as.ee.component.BasicComponentCreateService", new BasicComponentCreateServiceCBP());
		// The same three cleanup class names are registered again in patchEjb with
		// CleanupDeploymentUnitProcessorCBP. With EJB reloading on, each name therefore gets two
		// registrations, and this DeploymentUnitProcessorCBP one comes first.
		integration.addIntegrationProcessor(new String[]{
			"org.jboss.as.ejb3.deployment.processors.EjbCleanUpProcessor",
			"org.jboss.as.ee.component.deployers.EECleanUpProcessor",
			"org.jboss.as.server.deployment.reflect.CleanupReflectionIndexProcessor"},
			new DeploymentUnitProcessorCBP()
		);

		// ServiceBasedNamingStoreCBP comes from the ejb.cbp.clean package but is registered here
		// in patchBase, so it applies even when EJB reloading is off. ServiceWaitListenerCBP,
		// ServiceRegistrationImplCBP and OptionalDependencyCBP below work the same way.
		integration.addIntegrationProcessor("org.jboss.as.naming.ServiceBasedNamingStore", new ServiceBasedNamingStoreCBP());
		integration.addIntegrationProcessor("org.jboss.as.controller.AbstractRuntimeOnlyHandler$ServiceWaitListener", new ServiceWaitListenerCBP());

		integration.addIntegrationProcessor("org.jboss.msc.service.StabilityMonitor", new StabilityMonitorCBP());

		// Only the outer ServiceControllerImpl is registered here. Its nested task classes have
		// distinct binary names and are registered separately in patchEjb, so they get no
		// processor when EJB reloading is off.
		integration.addIntegrationProcessor("org.jboss.msc.service.ServiceControllerImpl", new ServiceControllerImplCBP());
		integration.addIntegrationProcessor("org.jboss.msc.service.ServiceRegistrationImpl", new ServiceRegistrationImplCBP());

		// OptionalDependency and OptionalDependencyImpl are also in the implicit-import list built
		// by getIntegrationWithImplicitImport, and here both names share one processor.
		integration.addIntegrationProcessor(new String[]{
			"org.jboss.msc.service.OptionalDependency",
			"org.jboss.msc.service.OptionalDependencyImpl"},
			new OptionalDependencyCBP()
		);

		// The two Weld registrations sit in patchBase, while the remaining Weld processors,
		// WeldComponentIntegrationProcessor and its nested classes, are only added by patchEjb.
		integration.addIntegrationProcessor("org.jboss.as.weld.WeldBootstrapService", new WeldBootstrapServiceCBP());
		integration.addIntegrationProcessor("org.jboss.as.weld.deployment.processors.WebIntegrationProcessor", new WebIntegrationProcessorCBP());

		// The interceptor appears under two packages, weld.ejb and weld.interceptors, and one
		// Jsr299BindingsInterceptorCBP imported from the ejb.cbp.deployer package covers both,
		// whatever the EJB reloading flag is.
		integration.addIntegrationProcessor(new String[]{
			"org.jboss.as.weld.ejb.Jsr299BindingsInterceptor",
			"org.jboss.as.weld.interceptors.Jsr299BindingsInterceptor"},
			new Jsr299BindingsInterceptorCBP()
		);

		// Because this group is in patchBase, it depends only on the boot-log flag and not on
		// reload_ejb. ParallelBootOperationStepHandler$2 is the binary name of an anonymous class
		// inside that handler and gets its own processor type.
		if (EJB_BOOT_LOG) {
			integration.addIntegrationProcessor("org.jboss.as.controller.ParallelBootOperationStepHandler", new ParallelBootOperationStepHandlerCBP());
			integration.addIntegrationProcessor("org.jboss.as.controller.ParallelBootOperationStepHandler$ParallelBootTask", new ParallelBootTaskCBP());
			integration.addIntegrationProcessor("org.jboss.as.controller.ParallelBootOperationStepHandler$ParallelBootTransactionControl", new ParallelBootTransactionControlCBP());
			integration.addIntegrationProcessor("org.jboss.as.controller.ParallelBootOperationStepHandler$2", new OperationStepHandlerCBP());

		}

		// The web, RESTEasy and web-services targets below are registered unconditionally. The
		// broader JAX-WS set is added only by patchEjb.
		integration.addIntegrationProcessor("org.jboss.as.web.deployment.WarDeploymentProcessor", new WarDeploymentProcessorCBP());
		integration.addIntegrationProcessor("org.jboss.as.web.deployment.JBossContextConfig", new JBossContextConfigCBP());
		integration.addIntegrationProcessor("org.jboss.resteasy.plugins.server.servlet.HttpServletDispatcher", new HttpServletDispatcherCBP());

		integration.addIntegrationProcessor("org.jboss.as.webservices.deployers.WSModelDeploymentProcessor", new WSModelDeploymentProcessorCBP());

		integration.addIntegrationProcessor("org.jboss.as.platform.mbean.PlatformMBeanUtil", new PlatformMBeanUtilCBP());
		integration.addIntegrationProcessor("org.jboss.el.cache.FactoryFinderCache", new FactoryFinderCacheCBP());
		integration.addIntegrationProcessor("org.jboss.el.cache.BeanPropertiesCache$SoftConcurrentHashMap", new BeanPropertiesCacheSoftConcurrentHashMapCBP());

		// Unlike the static flags, this key is read from the configuration at the moment patchBase
		// runs, through the one-argument getBoolean. The four targets below are added only when it
		// reads true.
		if (ConfigurationFactory.getInstance().getBoolean("rebel.enable_test_hacks")) {
			integration.addIntegrationProcessor("org.wildfly.extension.microprofile.metrics.PrometheusCollector", new PrometheusCollectorCBP());
			// HttpDiscoveryHandlerCBP is imported from the ejb.cbp package, yet registering it
			// here ties it to the test-hack key and not to EJB reloading.
			integration.addIntegrationProcessor("org.wildfly.httpclient.ejb.HttpDiscoveryHandler$1", new HttpDiscoveryHandler1CBP());
			integration.addIntegrationProcessor("org.hibernate.models.internal.jdk.JdkTrackingTypeSwitch", new JdkTrackingTypeSwitchCBP());
			integration.addIntegrationProcessor("io.undertow.websockets.jsr.ServerWebSocketContainer", new ServerWebSocketContainerCBP());
		}

		// ServerService gets its processor on every platform except Windows, as reported by
		// EnvironmentUtil.isWindows at the time patchBase runs.
		if (!EnvironmentUtil.isWindows()) {
			integration.addIntegrationProcessor("org.jboss.as.server.ServerService", new ServerServiceCBP());
		}
	}

	// JPA -------------------------------------------------------------------------------------------------------------

	private void patchJpa(IntegrationWithImplicitImport integration) {
		// Always runs, whatever the EJB flag is. Each role is listed under four alternative
		// packages: hibernate4, hibernate5, an unversioned hibernate package, and the jipijapa
		// hibernate7 package under org.wildfly. One processor instance serves all four names.
		integration.addIntegrationProcessor(new String[]{
			"org.jboss.as.jpa.hibernate4.TwoPhaseBootstrapImpl",
			"org.jboss.as.jpa.hibernate5.TwoPhaseBootstrapImpl",
			"org.jboss.as.jpa.hibernate.TwoPhaseBootstrapImpl",
			"org.wildfly.persistence.jipijapa.hibernate7.TwoPhaseBootstrapImpl"},
			new TwoPhaseBootstrapImplCBP()
		);

		// Uses the same four-package pattern as the bootstrap entry above, with a separate shared
		// processor for the archive descriptor.
		integration.addIntegrationProcessor(new String[]{
			"org.jboss.as.jpa.hibernate4.VirtualFileSystemArchiveDescriptor",
			"org.jboss.as.jpa.hibernate5.VirtualFileSystemArchiveDescriptor",
			"org.jboss.as.jpa.hibernate.VirtualFileSystemArchiveDescriptor",
			"org.wildfly.persistence.jipijapa.hibernate7.VirtualFileSystemArchiveDescriptor"},
			new VirtualFileSystemArchiveDescriptorCBP()
		);

		// PersistenceUnitServiceImpl$1 is the binary name of an anonymous class nested in
		// PersistenceUnitServiceImpl, not the service class itself.
		integration.addIntegrationProcessor("org.jboss.as.jpa.service.PersistenceUnitServiceImpl$1", new PersistenceUnitServiceImplRunnable1CBP());
		integration.addIntegrationProcessor("org.jboss.as.jpa.scanner.HackCEMFBuilder", new HackCEMFBuilderCBP());
	}

	/**
	 * Runs only when EJB_RELOADING_ENABLED is true and holds most of the registrations. It repeats
	 * the three cleanup names already given a processor in patchBase. It contains one further gate
	 * that also needs the boot-log flag and trace logging. It ends with the JAX-WS, EJB component,
	 * timer and batch targets.
	 */
	private void patchEjb(IntegrationWithImplicitImport integration) {

		// This is the second registration for the three cleanup names. Since patchBase always runs
		// first, these names already carry DeploymentUnitProcessorCBP by the time this one is
		// added.
		integration.addIntegrationProcessor(new String[]{
			"org.jboss.as.ejb3.deployment.processors.EjbCleanUpProcessor",
			"org.jboss.as.ee.component.deployers.EECleanUpProcessor",
			"org.jboss.as.server.deployment.reflect.CleanupReflectionIndexProcessor"},
			new CleanupDeploymentUnitProcessorCBP()
		);

		integration.addIntegrationProcessor("org.jboss.as.ejb3.pool.strictmax.StrictMaxPool", new StrictMaxPoolCBP());
		integration.addIntegrationProcessor("org.jboss.msc.service.ServiceContainerImpl", new ServiceContainerImplCBP());
		integration.addIntegrationProcessor("org.jboss.as.server.deployment.module.ManifestClassPathProcessor", new ManifestClassPathProcessorCBP());
		integration.addIntegrationProcessor("org.jboss.as.server.deployment.module.descriptor.DeploymentStructureDescriptorParser", new DeploymentStructureDescriptorParserCBP());
		integration.addIntegrationProcessor("org.jboss.as.server.deployment.Attachable", new AttachableCBP());
		integration.addIntegrationProcessor("org.jboss.as.naming.service.BinderService", new BinderServiceCBP());
		integration.addIntegrationProcessor("org.jboss.as.server.deployment.SimpleAttachable", new SimpleAttachableCBP());
		integration.addIntegrationProcessor("org.jboss.as.ee.component.ViewService$View", new ViewCBP());
		integration.addIntegrationProcessor("org.jboss.as.ee.component.EEModuleDescription", new EEModuleDescriptionCBP());
		integration.addIntegrationProcessor("org.jboss.as.ee.component.EEModuleConfiguration", new EEModuleConfigurationCBP());
		integration.addIntegrationProcessor("org.jboss.as.ee.component.EEApplicationDescription", new EEApplicationDescriptionCBP());

		// Three unrelated processors, for bean validation, application-client binding and
		// instance-name binding, share one DeploymentUnitProcessorBindServicesFilterCBP instance.
		integration.addIntegrationProcessor(new String[]{
			"org.jboss.as.ee.beanvalidation.BeanValidationFactoryDeployer",
			"org.jboss.as.ee.naming.InApplicationClientBindingProcessor",
			"org.jboss.as.ee.naming.InstanceNameBindingProcessor"},
			new DeploymentUnitProcessorBindServicesFilterCBP()
		);

		// Two nested task classes of ServiceControllerImpl share one processor, while
		// DependentStartedTask on the next registration gets its own.
		integration.addIntegrationProcessor(new String[]{
			"org.jboss.msc.service.ServiceControllerImpl$DependentsControllerTask",
			"org.jboss.msc.service.ServiceControllerImpl$RemoveChildrenTask"},
			new ServiceControllerImplFixChildrenCBP()
		);

		integration.addIntegrationProcessor("org.jboss.msc.service.ServiceControllerImpl$DependentStartedTask", new ServiceControllerImplDependentStartedTaskCBP());

		// All three conditions must hold: EJB reloading on (because this is inside patchEjb), the
		// boot-log flag on, and trace enabled on LOG. For example, with reloading and boot log on
		// but LOG at info level, neither task processor is registered.
		if (EJB_BOOT_LOG && LOG.isTraceEnabled()) {
			integration.addIntegrationProcessor("org.jboss.msc.service.ServiceControllerImpl$DependenciesControllerTask", new ServiceControllerImplDependenciesControllerTaskCBP());
			integration.addIntegrationProcessor("org.jboss.msc.service.ServiceControllerImpl$ControllerTask", new ServiceControllerImplControllerTaskCBP());
		}

		// The deployment processor and the persistence-unit service handler share one processor
		// instance, though they are separate classes in the same package.
		integration.addIntegrationProcessor(new String[]{
			"org.jboss.as.jpa.processor.PersistenceUnitDeploymentProcessor",
			"org.jboss.as.jpa.processor.PersistenceUnitServiceHandler"},
			new PersistenceUnitDeploymentProcessorCBP()
		);

		integration.addIntegrationProcessor("org.jboss.as.weld.deployment.processors.WeldComponentIntegrationProcessor", new WeldComponentIntegrationProcessorCBP());
		// WeldComponentIntegrationProcessor$1 and $4 below are anonymous classes nested in the
		// processor registered on the line above. The named nested class
		// AbstractInjectionTargetDelegatingInterceptor gets its own processor in between.
		integration.addIntegrationProcessor("org.jboss.as.weld.deployment.processors.WeldComponentIntegrationProcessor$1", new WeldComponentIntegrationProcessorComponentConfiguratorCBP());

		integration.addIntegrationProcessor("org.jboss.as.weld.deployment.processors.WeldComponentIntegrationProcessor$AbstractInjectionTargetDelegatingInterceptor", new WeldComponentIntegrationProcessorAbstractInjectionTargetDelegatingInterceptorCBP());
		integration.addIntegrationProcessor("org.jboss.as.weld.deployment.processors.WeldComponentIntegrationProcessor$4", new WeldComponentIntegrationProcessorAbstractInjectionTargetDelegatingInterceptor4CBP());

		integration.addIntegrationProcessor("org.jboss.as.ejb3.component.stateful.StatefulSessionComponentCreateService", new StatefulSessionComponentCreateServiceCBP());
		integration.addIntegrationProcessor("org.jboss.as.ejb3.deployment.processors.EJBComponentSuspendDeploymentUnitProcessor", new EJBComponentSuspendDeploymentUnitProcessorCBP());
		integration.addIntegrationProcessor("org.jboss.as.ejb3.deployment.processors.IIOPJndiBindingProcessor", new IIOPJndiBindingProcessorCBP());

		// The anonymous classes $1 and $2 of TimerServiceDeploymentProcessor share one
		// configurator processor instance.
		integration.addIntegrationProcessor(new String[]{
			"org.jboss.as.ejb3.deployment.processors.TimerServiceDeploymentProcessor$1",
			"org.jboss.as.ejb3.deployment.processors.TimerServiceDeploymentProcessor$2"},
			new TimerServiceDeploymentProcessorComponentConfiguratorCBP()
		);

		integration.addIntegrationProcessor("org.jboss.as.ejb3.deployment.processors.EJBDefaultSecurityDomainProcessor", new EJBDefaultSecurityDomainProcessorCBP());

		// The non-functional and regular timer service implementations share one
		// TimerServiceImplCBP instance.
		integration.addIntegrationProcessor(new String[]{
			"org.jboss.as.ejb3.timerservice.NonFunctionalTimerService",
			"org.jboss.as.ejb3.timerservice.TimerServiceImpl"},
			new TimerServiceImplCBP()
		);

		integration.addIntegrationProcessor("org.jboss.as.server.deployment.DeploymentResourceSupport", new DeploymentResourceSupportCBP());
		// RetainingInjector is listed under both the msc.inject and msc.value packages, with one
		// processor for either name.
		integration.addIntegrationProcessor(new String[]{
			"org.jboss.msc.inject.RetainingInjector",
			"org.jboss.msc.value.RetainingInjector"},
			new RetainingInjectorCBP()
		);

		integration.addIntegrationProcessor("org.jboss.as.ejb3.deployment.processors.CacheDependenciesProcessor", new CacheDependenciesProcessorCBP());
		// This is the same two-location pattern as ComponentInstallProcessor in patchBase, with
		// the class either directly in ee.component or in its deployers subpackage.
		integration.addIntegrationProcessor(new String[]{
			"org.jboss.as.ee.component.EEModuleInitialProcessor",
			"org.jboss.as.ee.component.deployers.EEModuleInitialProcessor"},
			new EEModuleInitialProcessorCBP()
		);

		integration.addIntegrationProcessor(new String[]{
			"org.jboss.as.ee.component.ModuleJndiBindingProcessor",
			"org.jboss.as.ee.component.deployers.ModuleJndiBindingProcessor"},
			new ModuleJndiBindingProcessorCBP()
		);

		// ModuleJndiBindingProcessor$1 is only listed under the deployers package, while the outer
		// class above is registered under both locations.
		integration.addIntegrationProcessor("org.jboss.as.ee.component.deployers.ModuleJndiBindingProcessor$1", new ModuleJndiBindingProcessorClassDescriptionTraversalCBP());

		integration.addIntegrationProcessor("org.jboss.as.server.deployment.annotation.ResourceRootIndexer", new ResourceRootIndexerCBP());
		integration.addIntegrationProcessor("org.jboss.as.server.deployment.annotation.CompositeIndexProcessor", new CompositeIndexProcessorCBP());
		// org.jboss.jandex.Index is both a registration target here and an entry in the
		// implicit-import list, as are VFSUtils, ServiceRegistrationImpl and several others.
		integration.addIntegrationProcessor("org.jboss.jandex.Index", new IndexCBP());

		integration.addIntegrationProcessor("org.jboss.as.ee.structure.ComponentAggregationProcessor", new ComponentAggregationProcessorCBP());
		integration.addIntegrationProcessor("org.jboss.as.server.DeployerChainAddHandler", new DeployerChainAddHandlerCBP());

		integration.addIntegrationProcessor("org.jboss.as.jsf.deployment.JSFManagedBeanProcessor", new JSFManagedBeanProcessorCBP());

		integration.addIntegrationProcessor("org.jboss.vfs.VFSUtils", new VFSUtilsCBP());
		integration.addIntegrationProcessor("org.jboss.as.server.deployment.reflect.InstallReflectionIndexProcessor", new InstallReflectionIndexProcessorCBP());
		// This is the only registration in the class that does not construct its processor at the
		// call site. It passes the shared JrDeploymentUnitHolder.IMPLEMENT object, and
		// JrDeploymentUnitHolder itself is also named in the implicit-import list.
		integration.addIntegrationProcessor("org.jboss.as.server.deployment.reflect.DeploymentClassIndex", JrDeploymentUnitHolder.IMPLEMENT);

		integration.addIntegrationProcessor("org.jboss.as.web.deployment.component.WebComponentInstantiator$1", new WebComponentInstantiator1CBP());
		integration.addIntegrationProcessor("org.jboss.as.ejb3.deployment.ModuleDeployment", new ModuleDeploymentCBP());
		integration.addIntegrationProcessor("org.jboss.as.ejb3.deployment.processors.DeploymentRepositoryProcessor", new DeploymentRepositoryProcessorCBP());

		integration.addIntegrationProcessor("org.jboss.as.ee.component.ManagedReferenceFieldInjectionInterceptorFactory$ManagedReferenceFieldInjectionInterceptor", new ManagedReferenceFieldInjectionInterceptorCBP());
		integration.addIntegrationProcessor("org.jboss.as.ee.component.ManagedReferenceLifecycleMethodInterceptorFactory$ManagedReferenceLifecycleMethodInterceptor", new ManagedReferenceLifecycleMethodInterceptorCBP());
		integration.addIntegrationProcessor("org.jboss.as.ejb3.deployment.processors.SessionBeanHomeProcessor$1", new SessionBeanHomeProcessorCBP());

		// The undertow registrations use org.wildfly.extension.undertow names. The two arrays
		// below also list the older org.jboss.as.web names, so one processor covers either.
		integration.addIntegrationProcessor("org.wildfly.extension.undertow.deployment.UndertowDeploymentService", new UndertowDeploymentServiceCBP());
		integration.addIntegrationProcessor("org.wildfly.extension.undertow.deployment.UndertowDeploymentProcessor", new UndertowDeploymentProcessorCBP());
		integration.addIntegrationProcessor(new String[]{
			"org.wildfly.extension.undertow.deployment.ServletContainerInitializerDeploymentProcessor",
			"org.jboss.as.web.deployment.ServletContainerInitializerDeploymentProcessor"},
			new ServletContainerInitializerDeploymentProcessorCBP()
		);

		integration.addIntegrationProcessor("org.jboss.as.ejb3.deployment.processors.DiscoveryRegistrationProcessor", new DiscoveryRegistrationProcessorCBP());
		integration.addIntegrationProcessor("org.jboss.as.ee.component.ComponentRegistry$ComponentManagedReference", new ComponentRegistryComponentManagedReferenceCBP());
		integration.addIntegrationProcessor(new String[]{
			"org.wildfly.extension.undertow.deployment.WebComponentProcessor",
			"org.jboss.as.web.deployment.component.WebComponentProcessor"},
			new WebComponentProcessorCBP()
		);

		integration.addIntegrationProcessor("org.jboss.as.ejb3.component.stateful.StatefulSessionComponent", new StatefulSessionComponentCBP());
		integration.addIntegrationProcessor("org.jboss.as.ejb3.component.stateful.StatefulComponentInstanceInterceptor", new StatefulComponentInstanceInterceptorCBP());
		integration.addIntegrationProcessor("org.jboss.as.ejb3.deployment.processors.EjbManagementDeploymentUnitProcessor", new EjbManagementDeploymentUnitProcessorCBP());
		integration.addIntegrationProcessor("org.jboss.as.ejb3.component.interceptors.NonPooledEJBComponentInstanceAssociatingInterceptor", new NonPooledEJBComponentInstanceAssociatingInterceptorCBP());

		//JAXWS
		integration.addIntegrationProcessor("org.jboss.as.webservices.metadata.model.AbstractDeployment", new AbstractDeploymentCBP());
		integration.addIntegrationProcessor("org.jboss.as.webservices.deployers.deployment.AbstractDeploymentModelBuilder", new AbstractDeploymentModelBuilderCBP());
		// io.undertow DeploymentImpl is registered inside the JAX-WS group and is also named in
		// the implicit-import list, together with several other io.undertow.servlet classes.
		integration.addIntegrationProcessor("io.undertow.servlet.core.DeploymentImpl", new DeploymentImplCBP());
		integration.addIntegrationProcessor("org.jboss.as.webservices.deployers.EndpointServiceDeploymentAspect", new EndpointServiceDeploymentAspectCBP());
		integration.addIntegrationProcessor("org.jboss.wsf.stack.cxf.metadata.MetadataBuilder", new MetadataBuilderCBP());

		integration.addIntegrationProcessor("org.jboss.as.webservices.service.EndpointService", new EndpointServiceCBP());
		integration.addIntegrationProcessor("org.jboss.ws.common.management.DefaultEndpointRegistry", new DefaultEndpointRegistryCBP());
		integration.addIntegrationProcessor("org.jboss.as.webservices.deployers.AbstractIntegrationProcessorJAXWS", new AbstractIntegrationProcessorJAXWSCBP());
		integration.addIntegrationProcessor("org.jboss.as.webservices.injection.InjectionDeploymentAspect$InjectionAwareInstanceProvider", new InjectionAwareInstanceProviderCBP());
		integration.addIntegrationProcessor("org.jboss.as.webservices.deployers.WSIntegrationProcessorJAXWS_HANDLER", new WSIntegrationProcessorJAXWS_HANDLERCBP());
		integration.addIntegrationProcessor("org.jboss.as.webservices.deployers.WSIntegrationProcessorJAXWS_POJO", new WSIntegrationProcessorJAXWS_POJOCBP());
		integration.addIntegrationProcessor("org.jboss.wsf.stack.cxf.CXFServletExt", new CXFServletExtCBP());
		// Endpoint and EndpointState and EndpointType from the same spi package appear in the
		// implicit-import list. Only Endpoint is a registration target.
		integration.addIntegrationProcessor("org.jboss.wsf.spi.deployment.Endpoint", new EndpointCBP());

		integration.addIntegrationProcessor("org.jboss.as.ejb3.component.EJBComponent", new EJBComponentCBP());
		integration.addIntegrationProcessor("org.jboss.as.ejb3.component.EJBComponentDescription", new EJBComponentDescriptionCBP());


		// TimerTask is covered under two packages, timerservice and timerservice.task, with one
		// shared processor.
		integration.addIntegrationProcessor(new String[]{
			"org.jboss.as.ejb3.timerservice.TimerTask",
			"org.jboss.as.ejb3.timerservice.task.TimerTask"},
			new TimerTaskCBP()
		);

		integration.addIntegrationProcessor("org.jboss.as.ejb3.timerservice.TimedObjectInvokerImpl", new TimedObjectInvokerImplCBP());
		integration.addIntegrationProcessor("org.jboss.as.ee.metadata.AbstractEEAnnotationProcessor", new AbstractEEAnnotationProcessorCBP());
		integration.addIntegrationProcessor("org.jboss.as.ee.component.EEModuleClassDescription", new EEModuleClassDescriptionCBP());
		// This is the last registration in patchEjb. The nested BatchJobServerActivity is targeted
		// by its binary name, so the outer JobOperatorService gets no processor here.
		integration.addIntegrationProcessor("org.wildfly.extension.batch.jberet.deployment.JobOperatorService$BatchJobServerActivity", new JobOperatorServiceBatchJobServerActivityCBP());
	}

	/**
	 * Builds a new integration object on each call and seeds it with one fixed list of names
	 * before returning it. preinit calls it once and then threads that single object through every
	 * patch method.
	 */
	private IntegrationWithImplicitImport getIntegrationWithImplicitImport() {
		// The names are mostly server classes from jandex, vfs, modules, invocation, msc, the ee,
		// ejb3, server and webservices subsystems, metadata and undertow servlet. They are
		// followed by this plugin's own classes under org.zeroturnaround.javarebel.jboss. The
		// trailing comma after the last entry is allowed in a Java array initializer.
		String[] list = new String[]{
			"org.jboss.jandex.ClassInfo",
			"org.jboss.jandex.Index",
			"org.jboss.jandex.AnnotationInstance",
			"org.jboss.vfs.VFS",
			"org.jboss.vfs.VirtualFile",
			"org.jboss.vfs.VFSUtils",
			"org.jboss.modules.Module",
			"org.jboss.invocation.ContextClassLoaderInterceptor",
			"org.jboss.invocation.Interceptor",
			"org.jboss.invocation.InterceptorContext",
			"org.jboss.invocation.Interceptors",
			"org.jboss.invocation.InterceptorFactory",
			"org.jboss.invocation.ImmediateInterceptorFactory",
			"org.jboss.msc.value.ImmediateValue",
			"org.jboss.msc.service.Dependency",
			"org.jboss.msc.service.OptionalDependency",
			"org.jboss.msc.service.OptionalDependencyImpl",
			"org.jboss.msc.service.ServiceName",
			"org.jboss.msc.service.ServiceRegistrationImpl",
			"org.jboss.msc.service.ServiceRegistry",
			"org.jboss.msc.service.ServiceControllerImpl",
			"org.jboss.as.ee.component.Attachments",
			"org.jboss.as.ee.component.BasicComponent",
			"org.jboss.as.ee.component.BasicComponentInstance",
			"org.jboss.as.ee.component.Component",
			"org.jboss.as.ee.component.ComponentConfiguration",
			"org.jboss.as.ee.component.ComponentDescription",
			"org.jboss.as.ee.component.ComponentInstance",
			"org.jboss.as.ee.component.EEApplicationDescription",
			"org.jboss.as.ee.component.EEModuleClassDescription",
			"org.jboss.as.ee.component.EEModuleDescription",
			"org.jboss.as.ee.component.ManagedReferenceMethodInterceptor",
			"org.jboss.as.ee.component.ViewConfigurator",
			"org.jboss.as.ee.component.ViewDescription",
			"org.jboss.as.ee.component.interceptors.InvocationType",
			"org.jboss.as.ejb3.component.EJBComponentCreateService",
			"org.jboss.as.ejb3.component.EjbDeploymentInformation",
			"org.jboss.as.ejb3.component.ModuleDeployment",
			"org.jboss.as.naming.util.NamingUtils",
			"org.jboss.as.server.deployment.AttachmentKey",
			"org.jboss.as.server.deployment.DeploymentPhaseContext",
			"org.jboss.as.server.deployment.DeploymentUnit",
			"org.jboss.as.server.deployment.DeploymentUnitProcessor",
			"org.jboss.as.server.deployment.DeploymentUtils",
			"org.jboss.as.server.deployment.Phase",
			"org.jboss.as.server.deployment.module.ResourceRoot",
			"org.jboss.as.server.deployment.reflect.DeploymentReflectionIndex",
			"org.jboss.as.server.deployment.reflect.ClassIndex",
			"org.jboss.as.webservices.metadata.model.AbstractEndpoint",
			"org.jboss.as.webservices.util.WSAttachmentKeys",
			"org.jboss.wsf.spi.deployment.Endpoint",
			"org.jboss.wsf.spi.deployment.EndpointState",
			"org.jboss.wsf.spi.deployment.EndpointType",
			"org.jboss.wsf.spi.deployment.WSFServlet",
			"org.jboss.metadata.web.jboss.JBossServletMetaData",
			"org.jboss.metadata.web.jboss.JBossWebMetaData",
			"org.jboss.metadata.web.spec.EmptyRoleSemanticType",
			"org.jboss.metadata.web.spec.FilterMappingMetaData",
			"org.jboss.metadata.web.spec.FilterMetaData",
			"org.jboss.metadata.web.spec.HttpMethodConstraintMetaData",
			"org.jboss.metadata.web.spec.MultipartConfigMetaData",
			"org.jboss.metadata.web.spec.ServletMappingMetaData",
			"org.jboss.metadata.javaee.spec.ParamValueMetaData",
			"org.jboss.metadata.javaee.spec.SecurityRoleRefMetaData",
			"org.wildfly.extension.requestcontroller.ControlPointService",
			"io.undertow.servlet.Servlets",
			"io.undertow.servlet.core.DeploymentImpl",
			"io.undertow.servlet.core.ManagedServlets",
			"io.undertow.servlet.core.ManagedFilters",
			"io.undertow.servlet.api.ServletInfo",
			"io.undertow.servlet.api.SecurityInfo",
			"io.undertow.servlet.api.FilterInfo",
			"io.undertow.servlet.api.ServletSecurityInfo",
			"io.undertow.servlet.api.HttpMethodSecurityInfo",
			"org.zeroturnaround.javarebel.jboss.base.JbossUtil",
			"org.zeroturnaround.javarebel.jboss.base.JrDeploymentReflectionIndex",
			"org.zeroturnaround.javarebel.jboss.base.JrInitialContextHolder",
			"org.zeroturnaround.javarebel.jboss.base.JrOrderedItemContainer",
			"org.zeroturnaround.javarebel.jboss.base.ViewUtils",
			"org.zeroturnaround.javarebel.jboss.reloader.EndpointSpec",
			"org.zeroturnaround.javarebel.jboss.reloader.JaxwsReloader",

			// customization
			"org.zeroturnaround.javarebel.jboss.ejb.JrReRegister",
			"org.zeroturnaround.javarebel.jboss.base.JrDeploymentUnit",
			"org.zeroturnaround.javarebel.jboss.ejb.JrConcurrentClassLoader",
			"org.zeroturnaround.javarebel.jboss.base.JrDeploymentUnitHolder",
			"org.zeroturnaround.javarebel.jboss.ejb.JrDeploymentUnitProcessorUtil",
			"org.zeroturnaround.javarebel.jboss.ejb.JrEJBComponentDescription",
			"org.zeroturnaround.javarebel.jboss.ejb.JrServiceController",
			"org.zeroturnaround.javarebel.jboss.ejb.JrServiceRegistration",
			"org.zeroturnaround.javarebel.jboss.ejb.JrStateCleaner",
			"org.zeroturnaround.javarebel.jboss.reloader.service.ServiceAwait",
			"org.zeroturnaround.javarebel.jboss.reloader.JBossReloader",
		};
		IntegrationWithImplicitImport integration = new IntegrationWithImplicitImport();
		// The names are handed over in one call before any processor is added, since preinit
		// registers nothing until this method returns.
		integration.addImplicidImports(list);
		return integration;
	}

	/**
	 * Requires both conditions. Because && short-circuits, a loader other than the system one
	 * returns false without asking crs anything. With the system loader, the result depends only
	 * on whether crs finds a resource for org.jboss.modules.Main; a null result gives false.
	 */
	public boolean checkDependencies(ClassLoader cl, ClassResourceSource crs) {
		// The loader check is reference equality with MiscUtil.getSystemClassLoader, so a child or
		// wrapping loader does not match even if it delegates to the system loader.
		return cl == MiscUtil.getSystemClassLoader() && crs.getClassResource("org.jboss.modules.Main") != null;
	}

	/**
	 * No author is reported; callers of this plugin receive null rather than an empty string.
	 */
	public String getAuthor() {
		return null;
	}

	/**
	 * Returns an HTML list-item fragment rather than plain text, so whatever displays it is
	 * expected to place it inside a list.
	 */
	public String getDescription() {
		return "<li>Supports adding new EJBs on the fly, altering existing EJB interfaces and injecting new @EJB fields.</li>";
	}

	/**
	 * This is a fixed identifier string. Unlike the name, it is in lower case with an underscore.
	 */
	public String getId() {
		return "jboss_plugin";
	}

	public String getName() {
		return "JBoss Plugin";
	}

	/**
	 * No website is reported; this returns null, as getAuthor does.
	 */
	public String getWebsite() {
		return null;
	}
}
