/*
 * Builds web metadata with a WSFServlet named hello mapped to /hello, attaches it together with
 * the unit to a JAX-WS deployment, and starts the endpoint service aspect inside a reload. The
 * check is that the running web deployment then holds a managed servlet hello with that single
 * mapping.
 */
package org.zeroturnaround.javarebel.jboss;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Collections;

import io.undertow.servlet.core.DeploymentImpl;

import org.jboss.as.server.deployment.DeploymentUnit;
import org.jboss.as.webservices.deployers.EndpointServiceDeploymentAspect;
import org.jboss.metadata.web.jboss.JBossServletMetaData;
import org.jboss.metadata.web.jboss.JBossServletsMetaData;
import org.jboss.metadata.web.jboss.JBossWebMetaData;
import org.jboss.metadata.web.spec.ServletMappingMetaData;
import org.jboss.ws.common.deployment.DefaultDeploymentModelFactory;
import org.jboss.wsf.spi.deployment.Deployment;
import org.jboss.wsf.spi.deployment.WSFServlet;
import org.junit.jupiter.api.Test;
import org.zeroturnaround.javarebel.jboss.base.JrDeploymentUnit;

/**
 * JAX-WS endpoints that are new in a reload.
 */
public class JaxwsTest {

  @Test
  public void aReloadAddsTheServletOfANewEndpointToTheRunningDeployment() throws Exception {
    JrDeploymentUnit unit = Deployments.start("ws.war");
    // The running web deployment; after the reload the servlet is looked up here rather than in
    // the metadata.
    DeploymentImpl deployment = (DeploymentImpl) WebFixture.startWeb(unit, "/ws").getDeployment();
    JBossWebMetaData web = new JBossWebMetaData();
    JBossServletMetaData servlet = new JBossServletMetaData();
    servlet.setServletName("hello");
    servlet.setServletClass(WSFServlet.class.getName());
    web.setServlets(new JBossServletsMetaData());
    web.getServlets().add(servlet);
    ServletMappingMetaData mapping = new ServletMappingMetaData();
    mapping.setServletName("hello");
    mapping.setUrlPatterns(Collections.singletonList("/hello"));
    web.setServletMappings(Collections.singletonList(mapping));
    Deployment ws = new DefaultDeploymentModelFactory().newDeployment("ws.war", null, null);
    ws.addAttachment(DeploymentUnit.class, unit);
    ws.addAttachment(JBossWebMetaData.class, web);

    // The aspect starts inside the reload, with JaxwsTest.class given as the changed class.
    WebFixture.reload(unit, JaxwsTest.class, () -> new EndpointServiceDeploymentAspect().start(ws));
    // [/hello] is the one URL pattern set on the mapping metadata.
    assertEquals("[/hello]", deployment.getServlets().getManagedServlet("hello").getServletInfo().getMappings().toString());
    Deployments.undeploy(unit);
  }
}
