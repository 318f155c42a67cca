/*
 * Drives a JAX-WS servlet through a request, a class event of its endpoint bean, and a second
 * request, and checks that the servlet moved from the first registered endpoint to the second and
 * that the bean instance was made again. Both endpoints share one deployment and one CXF endpoint.
 * The first is registered before the servlet is created, so the servlet binds to it, and the
 * second then takes its place under the same service name. Each endpoint's request handler adds
 * the endpoint to handled, so that list shows which endpoint served each request.
 */
package org.zeroturnaround.javarebel.jboss;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.lang.invoke.MethodHandles;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import io.undertow.servlet.Servlets;
import io.undertow.servlet.core.DeploymentImpl;
import jakarta.servlet.ServletConfig;
import jakarta.xml.ws.Binding;

import org.apache.cxf.jaxws.support.JaxWsEndpointImpl;
import org.jboss.as.server.deployment.DeploymentUnit;
import org.jboss.as.webservices.injection.InjectionDeploymentAspect;
import org.jboss.as.webservices.util.ServiceContainerEndpointRegistry;
import org.jboss.as.webservices.util.WSServices;
import org.jboss.msc.service.ServiceName;
import org.jboss.ws.common.deployment.DefaultDeploymentModelFactory;
import org.jboss.wsf.spi.deployment.Deployment;
import org.jboss.wsf.spi.deployment.Endpoint;
import org.jboss.wsf.spi.deployment.Reference;
import org.jboss.wsf.stack.cxf.CXFInstanceProvider;
import org.jboss.wsf.stack.cxf.CXFServletExt;
import org.jboss.wsf.stack.cxf.transport.ServletHelper;
import org.junit.jupiter.api.Test;
import org.zeroturnaround.javarebel.ReloaderFactory;
import org.zeroturnaround.javarebel.jboss.base.JrDeploymentUnit;

/**
 * A live JAX-WS servlet re-initialises its endpoint on the first request after a class
 * event of the endpoint's bean.
 */
public class JaxwsServletReloadTest {

  public static class Hello {
  }

  /** The servlet without the deployment's CXF bus, which takes a full JBossWS deployment. */
  public static class Servlet extends CXFServletExt {
    protected void loadBus(ServletConfig config) {
      // The endpoint is resolved by the servlet's name, so whichever endpoint is registered at
      // that moment is the one taken.
      endpoint = ServletHelper.initEndpoint(config, getServletName());
    }

    Endpoint endpoint() {
      return endpoint;
    }
  }

  private final DefaultDeploymentModelFactory factory = new DefaultDeploymentModelFactory();
  private final List<Endpoint> handled = new ArrayList<>();

  @Test
  public void theFirstRequestAfterAnEventOfTheBeanReinitialisesTheEndpoint() throws Exception {
    JrDeploymentUnit unit = Deployments.start("ws.war");
    DeploymentImpl web = (DeploymentImpl) WebFixture.startWeb(unit, "/ws").getDeployment();
    Deployment ws = factory.newDeployment("ws.war", getClass().getClassLoader(), null);
    ws.addAttachment(DeploymentUnit.class, unit);
    // Allocated without running a constructor, so only the binding field set next is filled in.
    JaxWsEndpointImpl cxf = (JaxWsEndpointImpl) WebFixture.allocate(JaxWsEndpointImpl.class);
    // Every call on the binding proxy returns an empty list.
    MethodHandles.privateLookupIn(JaxWsEndpointImpl.class, MethodHandles.lookup())
        .findVarHandle(JaxWsEndpointImpl.class, "jaxwsBinding", Binding.class).set(cxf, Proxy.newProxyInstance(
        getClass().getClassLoader(), new Class<?>[] {Binding.class}, (proxy, method, args) -> Collections.emptyList()));
    Endpoint first = endpoint(ws, cxf);
    Endpoint second = endpoint(ws, cxf);
    new InjectionDeploymentAspect().start(ws);
    ServiceName name = WSServices.ENDPOINT_SERVICE.append("context=ws", "hello");
    ServiceContainerEndpointRegistry.register(name, first);
    web.getServlets().addServlet(Servlets.servlet("hello", Servlet.class));
    // Getting the instance creates the servlet while first is registered, so loadBus binds it to
    // first.
    Servlet servlet = (Servlet) web.getServlets().getManagedServlet("hello").getServlet().getInstance();
    // second now replaces first under the same name; the servlet sees this only when it
    // initialises its endpoint again.
    ServiceContainerEndpointRegistry.register(name, second);
    // Kept to compare with what the instance provider hands out after the class event.
    Reference bean = first.getInstanceProvider().getInstance(Hello.class.getName());

    // This request goes to first; request and response are null, as the recording handlers ignore
    // them.
    WebFixture.call(servlet, "invoke", null, null);
    // Only marks the bean as changed; nothing is re-initialised until the next request.
    ReloaderFactory.getInstance().fireClassEvent(0, Hello.class);
    WebFixture.call(servlet, "invoke", null, null);
    // [first, second] shows the first request went to first and the request after the event went
    // to second.
    assertEquals(Arrays.asList(first, second), handled);
    assertSame(second, servlet.endpoint());
    // A different Reference shows the provider of first no longer returns the bean it held before
    // the event.
    assertNotSame(bean, first.getInstanceProvider().getInstance(Hello.class.getName()));
    Deployments.undeploy(unit);
  }

  private Endpoint endpoint(Deployment ws, JaxWsEndpointImpl cxf) {
    Endpoint endpoint = factory.newHttpEndpoint(Hello.class.getName());
    endpoint.setShortName("hello");
    endpoint.setRequestHandler((ep, request, response, context) -> handled.add(ep));
    endpoint.addAttachment(org.apache.cxf.endpoint.Endpoint.class, cxf);
    // Each endpoint gets its own Hello instance but shares the one CXF endpoint.
    endpoint.setInstanceProvider(new CXFInstanceProvider(new Hello(), cxf));
    ws.getService().addEndpoint(endpoint);
    return endpoint;
  }
}
