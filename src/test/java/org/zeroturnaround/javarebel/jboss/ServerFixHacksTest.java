/*
 * Builds a ServerService with an embedded-launch environment, using nulls or objects allocated
 * without their constructors for the other arguments. It checks how the request integration
 * behaves around the service. Before construction, requests are not handled. From construction on,
 * each request gets a 404. Once boot has run, requests are not handled again. The "settings" tag
 * limits it to the execution that enables the test hacks.
 */
package org.zeroturnaround.javarebel.jboss;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.jboss.as.controller.BootContext;
import org.jboss.as.controller.CapabilityRegistry;
import org.jboss.as.controller.access.management.DelegatingConfigurableAuthorizer;
import org.jboss.as.controller.access.management.ManagementSecurityIdentitySupplier;
import org.jboss.as.controller.audit.ManagedAuditLoggerImpl;
import org.jboss.as.server.Bootstrap;
import org.jboss.as.server.BootstrapListener;
import org.jboss.as.server.FutureServiceContainer;
import org.jboss.as.server.RuntimeExpressionResolver;
import org.jboss.as.server.ServerEnvironment;
import org.jboss.as.server.ServerService;
import org.jboss.as.server.SystemExiter;
import org.jboss.msc.service.ServiceContainer;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;
import org.zeroturnaround.javarebel.RebelHttpServletResponse;
import org.zeroturnaround.javarebel.RequestIntegrationFactory;

/**
 * The server fixes, with rebel.enable_test_hacks on (see the "settings" execution in the pom).
 */
@Tag("settings")
public class ServerFixHacksTest {

  @Test
  public void requestsGet404FromTheConstructionOfTheServerServiceUntilItsBootEnds() throws Exception {
    List<Integer> errors = new ArrayList<Integer>();
    // Each error code sent to the response is appended to the list, so the checks can see exactly
    // which codes were sent.
    RebelHttpServletResponse response = errors::add;
    // allocate skips constructors; only the fields set below hold values.
    Object configuration = WebFixture.allocate(Bootstrap.Configuration.class);
    Object environment = WebFixture.allocate(ServerEnvironment.class);
    WebFixture.set(environment, "launchType", ServerEnvironment.LaunchType.EMBEDDED);
    WebFixture.set(configuration, "serverEnvironment", environment);
    ServiceContainer container = ServiceContainer.Factory.create("server");
    BootstrapListener listener = new BootstrapListener(container, 0, container, new FutureServiceContainer(), "test", null);
    // A no-op exiter means an exit requested while the service boots does not end the test JVM.
    SystemExiter.initialize(status -> { });
    // false: with no ServerService constructed yet, the request passes through unhandled.
    assertEquals(false, RequestIntegrationFactory.getInstance().runRequest(null, null, response));

    ServerService service = (ServerService) WebFixture.construct(ServerService.class, null, null, configuration, null, null,
        listener, WebFixture.allocate(Class.forName(ServerService.class.getName() + "$ServerDelegatingResourceDefinition")),
        null, WebFixture.allocate(ManagedAuditLoggerImpl.class),
        new DelegatingConfigurableAuthorizer(), new ManagementSecurityIdentitySupplier(), new CapabilityRegistry(true), null,
        WebFixture.allocate(RuntimeExpressionResolver.class));
    // From construction on, the request is handled by answering 404, recorded once in errors.
    assertEquals(true, RequestIntegrationFactory.getInstance().runRequest(null, null, response));
    assertEquals("[404]", errors.toString());

    // Boot fails at once on the empty environment, and ends
    WebFixture.call(service, "boot", (BootContext) () -> container);
    assertEquals(false, RequestIntegrationFactory.getInstance().runRequest(null, null, response));
  }
}
