/*
 * Starts a real Undertow deployment for a unit and then builds the WAR metadata and attachments
 * that describe one new servlet, one filter and one initializer. The initializer processor runs
 * once before the reload. The reload's work runs that processor again and then calls
 * UndertowDeploymentProcessor's private processDeployment. The test then checks that the
 * deployment already running has taken up the new servlet, filter and mapping, and that the
 * initializer received that deployment's own servlet context.
 */
package org.zeroturnaround.javarebel.jboss;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import io.undertow.servlet.core.DeploymentImpl;
import jakarta.servlet.Filter;
import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletContainerInitializer;
import jakarta.servlet.ServletContext;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.annotation.HandlesTypes;
import jakarta.servlet.http.HttpServlet;

import org.jboss.as.ee.structure.DeploymentType;
import org.jboss.as.ee.structure.DeploymentTypeMarker;
import org.jboss.as.server.deployment.Attachments;
import org.jboss.as.server.deployment.DeploymentPhaseContext;
import org.jboss.as.server.deployment.DeploymentUnit;
import org.jboss.as.server.deployment.annotation.CompositeIndex;
import org.jboss.as.server.deployment.module.ModuleSpecification;
import org.jboss.as.web.common.WarMetaData;
import org.jboss.metadata.web.jboss.JBossServletMetaData;
import org.jboss.metadata.web.jboss.JBossServletsMetaData;
import org.jboss.metadata.web.jboss.JBossWebMetaData;
import org.jboss.metadata.web.spec.FilterMappingMetaData;
import org.jboss.metadata.web.spec.FilterMetaData;
import org.jboss.metadata.web.spec.FiltersMetaData;
import org.jboss.msc.service.ServiceTarget;
import org.junit.jupiter.api.Test;
import org.wildfly.extension.undertow.deployment.ScisMetaData;
import org.wildfly.extension.undertow.deployment.ServletContainerInitializerDeploymentProcessor;
import org.wildfly.extension.undertow.deployment.UndertowDeploymentProcessor;
import org.zeroturnaround.javarebel.RebelServletContainerInitializer;
import org.zeroturnaround.javarebel.RebelServletContext;
import org.zeroturnaround.javarebel.jboss.base.JrDeploymentUnit;
import org.zeroturnaround.javarebel.jboss.reloader.JBossReloader;

/**
 * New servlets, filters and servlet-container initializers in a running Undertow
 * deployment.
 */
public class WebTest {

  /**
   * Stands for the servlet class that the change added; it is also the class whose change starts
   * the reload.
   */
  public static class Added extends HttpServlet {
  }

  public static class AddedFilter implements Filter {
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) {
    }
  }

  /**
   * Naming Added in HandlesTypes makes this initializer one that is interested in the changed
   * class.
   */
  @HandlesTypes(Added.class)
  public static class Initializer implements ServletContainerInitializer, RebelServletContainerInitializer {
    /**
     * Static so that the test can read the context from outside the instance that the processor
     * holds.
     */
    static Object rerunOn;

    public void onStartup(Set<Class<?>> classes, ServletContext context) {
    }

    public void onReload(Set<Class<?>> classes, RebelServletContext context) {
      rerunOn = context;
    }
  }

  @Test
  public void aReloadAddsTheNewServletAndFilterToTheRunningDeploymentAndRerunsTheInitializers() throws Exception {
    JrDeploymentUnit unit = Deployments.start("web.war");
    DeploymentUnit du = (DeploymentUnit) unit;
    // Started through the fixture, which makes the reloader record this deployment and set the
    // unit as a context attribute; the next two assertions check both.
    DeploymentImpl deployment = (DeploymentImpl) WebFixture.startWeb(unit, "/web").getDeployment();
    assertSame(deployment, JBossReloader.getDeployment(unit));
    assertSame(unit, deployment.getServletContext().getAttribute(JrDeploymentUnit.class.getName()));

    JBossWebMetaData web = new JBossWebMetaData();
    JBossServletMetaData servlet = new JBossServletMetaData();
    servlet.setServletName("added");
    servlet.setServletClass(Added.class.getName());
    web.setServlets(new JBossServletsMetaData());
    web.getServlets().add(servlet);
    FilterMetaData filter = new FilterMetaData();
    filter.setFilterName("filter");
    filter.setFilterClass(AddedFilter.class.getName());
    web.setFilters(new FiltersMetaData());
    web.getFilters().add(filter);
    FilterMappingMetaData mapping = new FilterMappingMetaData();
    mapping.setFilterName("filter");
    mapping.setUrlPatterns(Collections.singletonList("/*"));
    web.setFilterMappings(Collections.singletonList(mapping));
    WarMetaData war = new WarMetaData();
    war.setMergedJBossWebMetaData(web);
    du.putAttachment(WarMetaData.ATTACHMENT_KEY, war);
    // The processors read these attachments: the WAR deployment type, a module specification and
    // an empty annotation index.
    DeploymentTypeMarker.setType(DeploymentType.WAR, du);
    du.putAttachment(Attachments.MODULE_SPECIFICATION, new ModuleSpecification());
    du.putAttachment(Attachments.COMPOSITE_ANNOTATION_INDEX, new CompositeIndex(Collections.emptyList()));
    ScisMetaData scis = new ScisMetaData();
    scis.setScis(new HashSet<ServletContainerInitializer>(Collections.singleton(new Initializer())));
    du.putAttachment(ScisMetaData.ATTACHMENT_KEY, scis);
    // No service container: the processors run here install no services.
    DeploymentPhaseContext context = WebFixture.phaseContext(du, null);
    ServletContainerInitializerDeploymentProcessor initializers = new ServletContainerInitializerDeploymentProcessor();
    // First run, as at the initial deployment, before any reload.
    initializers.deploy(context);

    WebFixture.reload(unit, Added.class, () -> {
      initializers.deploy(context);
      // Found as a method handle: the class's other methods name JSP types that are not served here
      MethodHandles.privateLookupIn(UndertowDeploymentProcessor.class, MethodHandles.lookup()).findVirtual(
          UndertowDeploymentProcessor.class, "processDeployment", MethodType.methodType(void.class, WarMetaData.class,
              DeploymentUnit.class, ServiceTarget.class, String.class, String.class, String.class, boolean.class))
          .invoke(WebFixture.allocate(UndertowDeploymentProcessor.class), war, unit, null, null, null, null, false);
    });
    // Lookups on the deployment object taken before the reload; they prove the reload changed it
    // in place rather than replacing it.
    assertNotNull(deployment.getServlets().getManagedServlet("added"));
    assertNotNull(deployment.getFilters().getManagedFilter("filter"));
    assertEquals("/*", deployment.getDeploymentInfo().getFilterMappings().get(0).getMapping());
    // The initializer was re-run with the running deployment's own servlet context.
    assertSame(deployment.getServletContext(), Initializer.rerunOn);
    Deployments.undeploy(unit);
  }
}
