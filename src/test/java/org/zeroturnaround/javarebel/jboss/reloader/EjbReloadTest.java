package org.zeroturnaround.javarebel.jboss.reloader;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.jboss.as.ee.component.Attachments;
import org.jboss.as.server.deployment.DeploymentUnit;
import org.junit.jupiter.api.Test;
import org.zeroturnaround.javarebel.RebelServletContext;
import org.zeroturnaround.javarebel.ReloaderFactory;
import org.zeroturnaround.javarebel.RequestIntegrationFactory;
import org.zeroturnaround.javarebel.jboss.Deployments;
import org.zeroturnaround.javarebel.jboss.EjbDeployments;
import org.zeroturnaround.javarebel.jboss.base.JrDeploymentUnit;
import org.zeroturnaround.javarebel.jboss.ejb.JrStateCleaner;

/**
 * A class change of an application reloads its EJBs on the next request, by re-running the
 * deployment processors the server recorded against the application's phase context.
 */
public class EjbReloadTest {

  static class Bean {
  }

  /**
   * A servlet context whose attributes live in the map itself.
   */
  static class Web extends HashMap<String, Object> implements RebelServletContext {
    public Object getAttribute(String name) {
      return get(name);
    }

    public void setAttribute(String name, Object value) {
      put(name, value);
    }
  }

  @Test
  public void aClassChangeReRunsTheRecordedProcessorsOnTheNextRequestUntilTheUnitIsUndeployed() throws Exception {
    DeploymentUnit unit = EjbDeployments.deploy("ejb-reload.ear").getDeploymentUnit();
    List<String> cleaned = new ArrayList<String>();
    // as the patched ComponentInstallProcessor registers the services of a component
    JBossReloader.registerStateCleaner(unit, Bean.class, (JrStateCleaner) () -> cleaned.add("bean"));
    // No EAR name yet, so a value after the request proves the processor ran again.
    assertNull(unit.getAttachment(Attachments.EAR_APPLICATION_NAME));

    ReloaderFactory.getInstance().fireClassEvent(0, Bean.class);
    // The pending reload runs on this request; the context, request and response can all be null.
    RequestIntegrationFactory.getInstance().runRequest(null, null, null);
    // EarApplicationNameProcessor of the deployer chain has run again on the unit
    assertEquals("ejb-reload", unit.getAttachment(Attachments.EAR_APPLICATION_NAME));
    assertEquals("[bean]", cleaned.toString());
    // The reload is reported as finished for this unit.
    assertTrue(JBossReloader.reloadDone(unit));

    // Once the unit stops in the CLEANUP phase, neither class events nor requests reach the application
    DeployedApplication app = JBossReloader.getApplication(unit);
    Web web = new Web();
    // Registers a web context, so that the check that follows shows undeploy dropped the
    // integration.
    JBossReloader.registerWebContext(web, unit);
    Deployments.undeploy((JrDeploymentUnit) unit);
    ReloaderFactory.getInstance().fireClassEvent(0, Bean.class);
    RequestIntegrationFactory.getInstance().runRequest(web, null, null);
    // After undeploy the class event no longer marks Bean as changed.
    assertFalse(app.isClassChanged(Bean.class.getName()));
    assertFalse(app.hasIntegration());
  }
}
