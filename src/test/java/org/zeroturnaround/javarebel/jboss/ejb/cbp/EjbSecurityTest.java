/*
 * Checks three reload behaviours of the EJB integration on deployments built by EjbDeployments.
 * Class descriptions must follow whatever composite annotation index is attached when a change
 * fires. EJBSecurityViewConfigurator must install the view's method security attributes service
 * only when the application's reload flag is off. ViewUtils.updateInterceptors must rebuild a
 * view's chain from the view service's current factories. Each test changes state on the
 * DeploymentUnit (attachments, or the DeployedApplication flag) before the call it checks, so the
 * order of the steps matters.
 */
package org.zeroturnaround.javarebel.jboss.ejb.cbp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import jakarta.annotation.security.RolesAllowed;
import jakarta.ejb.TransactionAttribute;
import jakarta.ejb.TransactionAttributeType;

import org.jboss.as.controller.capability.CapabilityServiceSupport;
import org.jboss.as.ee.component.ComponentConfiguration;
import org.jboss.as.ee.component.EEModuleClassDescription;
import org.jboss.as.ee.component.EEModuleDescription;
import org.jboss.as.ee.component.ViewConfiguration;
import org.jboss.as.ejb3.component.EJBComponentDescription;
import org.jboss.as.ejb3.component.EJBViewDescription;
import org.jboss.as.ejb3.security.EJBSecurityViewConfigurator;
import org.jboss.as.ejb3.security.service.EJBViewMethodSecurityAttributesService;
import org.jboss.as.server.deployment.Attachments;
import org.jboss.as.server.deployment.DeploymentPhaseContext;
import org.jboss.as.server.deployment.DeploymentUnit;
import org.jboss.as.server.deployment.annotation.CompositeIndex;
import org.jboss.invocation.ImmediateInterceptorFactory;
import org.jboss.invocation.Interceptor;
import org.jboss.invocation.Interceptors;
import org.jboss.jandex.Index;
import org.jboss.metadata.ejb.spec.MethodInterfaceType;
import org.jboss.msc.service.ServiceName;
import org.junit.jupiter.api.Test;
import org.zeroturnaround.javarebel.jboss.EjbDeployments;
import org.zeroturnaround.javarebel.jboss.base.JrChainedInterceptor;
import org.zeroturnaround.javarebel.jboss.base.ViewUtils;
import org.zeroturnaround.javarebel.jboss.ejb.JrStateCleaner;
import org.zeroturnaround.javarebel.jboss.ejb.JrViewService;
import org.zeroturnaround.javarebel.jboss.reloader.DeployedApplication;
import org.zeroturnaround.javarebel.jboss.reloader.JBossReloader;

/**
 * With security reloading on as by default: a reload re-reads the transaction and security
 * annotations of the changed classes, and installs no security attributes of EJB views again.
 */
public class EjbSecurityTest {

  /**
   * Carries both annotations on pay, so an index built from this class gives its description a
   * transaction and a role entry; the last test also uses pay as the map key.
   */
  public static class Bean {
    @RolesAllowed("admin")
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public void pay() {
    }
  }

  /**
   * The same class goes through two changes with different indexes attached, so any difference in
   * the descriptions comes from the index alone.
   */
  @Test
  public void aReloadForgetsTheTransactionAndSecurityAnnotationsThatAChangeRemoved() throws Exception {
    DeploymentUnit unit = EjbDeployments.deploy("ejb-annotations.jar").getDeploymentUnit();
    // Descriptions are read from this module after each change rather than from a class object
    // kept beforehand.
    EEModuleDescription module = unit.getAttachment(org.jboss.as.ee.component.Attachments.EE_MODULE_DESCRIPTION);
    // The index holds only Bean, and Bean is where both annotations are found.
    unit.putAttachment(Attachments.COMPOSITE_ANNOTATION_INDEX, new CompositeIndex(Collections.singleton(Index.of(Bean.class))));
    // A no-op cleaner; the cast only gives the lambda its functional type.
    JBossReloader.registerStateCleaner(unit, Bean.class, (JrStateCleaner) () -> { });
    EjbDeployments.change(Bean.class);
    // Fetched after the change, so it reflects what the reload left in the module.
    EEModuleClassDescription bean = module.addOrGetLocalClassDescription(Bean.class.getName());
    assertNotNull(bean.getAnnotationInformation(TransactionAttribute.class));
    assertNotNull(bean.getAnnotationInformation(RolesAllowed.class));

    // The rescanned class has lost its annotations
    unit.putAttachment(Attachments.COMPOSITE_ANNOTATION_INDEX, new CompositeIndex(Collections.singleton(Index.of(new Class<?>[0]))));
    // This second change rescans against the empty index attached just above.
    EjbDeployments.change(Bean.class);
    // Looked up again rather than reusing the earlier reference, so the assertions see the
    // description as it stands now.
    bean = module.addOrGetLocalClassDescription(Bean.class.getName());
    assertNull(bean.getAnnotationInformation(TransactionAttribute.class));
    assertNull(bean.getAnnotationInformation(RolesAllowed.class));
  }

  /**
   * The two configure calls differ only in the reload flag, so any difference in the installed
   * services comes from that flag.
   */
  @Test
  public void duringAReloadTheSecurityViewConfiguratorInstallsNoSecurityAttributesService() throws Exception {
    DeploymentPhaseContext context = EjbDeployments.deploy("ejb-security.jar");
    DeploymentUnit unit = context.getDeploymentUnit();
    // Every method of this proxy returns Boolean false, so each boolean capability query reads as
    // not present.
    unit.putAttachment(Attachments.CAPABILITY_SERVICE_SUPPORT, (CapabilityServiceSupport) Proxy.newProxyInstance(
        getClass().getClassLoader(), new Class<?>[] { CapabilityServiceSupport.class }, (proxy, method, args) -> false));
    ComponentConfiguration component = EjbDeployments.singleton(unit, "bean", Bean.class);
    EJBComponentDescription description = (EJBComponentDescription) component.getComponentDescription();
    // A service-endpoint view named after Bean, on the component named "bean".
    EJBViewDescription view = new EJBViewDescription(description, Bean.class.getName(), MethodInterfaceType.ServiceEndpoint, false);
    // No proxy factory is given.
    ViewConfiguration viewConfiguration = new ViewConfiguration(Bean.class, component, view.getServiceName(), null);
    // Built from the same application, module, component and view names the configurator uses, so
    // the lookups below find its service if it was installed.
    ServiceName attributes = EJBViewMethodSecurityAttributesService.getServiceName(
        description.getApplicationName(), description.getModuleName(), "bean", Bean.class.getName());

    DeployedApplication app = JBossReloader.getApplication(unit);
    // The flag is raised only around the first call and lowered before the assertion.
    app.setReloadInProgress(true);
    new EJBSecurityViewConfigurator().configure(context, component, view, viewConfiguration);
    app.setReloadInProgress(false);
    // Null here means the first configure installed nothing under that name.
    assertNull(context.getServiceRegistry().getService(attributes));
    // Same arguments as before; with the flag off the service must now appear.
    new EJBSecurityViewConfigurator().configure(context, component, view, viewConfiguration);
    assertNotNull(context.getServiceRegistry().getService(attributes));
  }

  /** A view as ViewCBP's updateInterceptors reads it: a chain of interceptors for each method. */
  static class View {
    /**
     * Holds one entry in this test, keyed by pay.
     */
    final Map<Method, Interceptor> viewInterceptors = new HashMap<Method, Interceptor>();
  }

  /**
   * The old chain has a role check between two plain interceptors; the factories no longer include
   * the check.
   */
  @Test
  public void aViewWhoseRoleCheckWasRemovedKeepsOnlyItsOtherInterceptors() throws Exception {
    Method pay = Bean.class.getMethod("pay");
    // Passes the call on, so it sits in the middle of a chain.
    Interceptor first = context -> context.proceed();
    // Ends the chain without calling further.
    Interceptor last = context -> "paid";
    // Made through EjbDeployments.serverObject and allowed only the role "admin".
    Interceptor roles = (Interceptor) EjbDeployments.serverObject("org.jboss.as.ejb3.security.RolesAllowedInterceptor",
        Collections.singleton("admin"));
    View view = new View();
    // The chain before the change: first, then roles, then last.
    view.viewInterceptors.put(pay, Interceptors.getChainedInterceptor(first, roles, last));
    // The view service's factories after the change: the role check is gone
    Map<Method, Object> factories = Collections.singletonMap(pay, Interceptors.getChainedInterceptorFactory(
        new ImmediateInterceptorFactory(first), new ImmediateInterceptorFactory(last)));
    // Any method called on this proxy returns the factories map, whatever it is asked.
    JrViewService service = (JrViewService) Proxy.newProxyInstance(getClass().getClassLoader(),
        new Class<?>[] { JrViewService.class }, (proxy, method, args) -> factories);

    ViewUtils.updateInterceptors(view, service);
    // Equality of lambdas is identity, so this passes only if the rebuilt chain holds the very
    // interceptors held by the two factories, in their order.
    assertEquals(Arrays.asList(first, last), ((JrChainedInterceptor) view.viewInterceptors.get(pay)).jrGetInterceptors());
  }
}
