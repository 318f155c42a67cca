/*
 * Checks that a JAX-RS resource of an EJB component added during a reload is passed to the running
 * servlet dispatcher. The dispatcher records each scanned name it receives and is initialised on a
 * web deployment of the unit; a reload then registers the Bean component, and the recorded list
 * must hold exactly one JNDI entry.
 */
package org.zeroturnaround.javarebel.jboss;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import io.undertow.servlet.Servlets;
import io.undertow.servlet.spec.ServletConfigImpl;
import jakarta.ws.rs.Path;

import org.jboss.resteasy.plugins.server.servlet.HttpServletDispatcher;
import org.junit.jupiter.api.Test;
import org.zeroturnaround.javarebel.jaxrs.JrResteasyScannerListener;
import org.zeroturnaround.javarebel.jboss.base.JrDeploymentUnit;
import org.zeroturnaround.javarebel.jboss.reloader.JaxrsReloader;

/**
 * JAX-RS resources of EJB components that are new in a reload.
 */
public class JaxrsTest {

  @Path("bean")
  public static class Bean {
  }

  /** Stands for the dispatcher that another integration of the host makes a scanner listener. */
  public static class Dispatcher extends HttpServletDispatcher implements JrResteasyScannerListener {
    final List<String> scanned = new ArrayList<String>();

    public void addScannedProviderClass(String className) {
      scanned.add(className);
    }

    public void addScannedResourceClass(String className) {
      scanned.add(className);
    }

    public void addScannedJndiResourceClass(String className, String jndiName) {
      // Only jndiName is kept, so the expected entry is the whole string passed here, name, class
      // and flag joined by semicolons.
      scanned.add(jndiName);
    }
  }

  @Test
  public void aResourceOfANewEjbComponentReachesTheDispatcherInAReload() throws Exception {
    JrDeploymentUnit unit = Deployments.start("rest.war");
    Dispatcher dispatcher = new Dispatcher();
    // init is where the dispatcher is registered with the reloader, so it has to run before the
    // reload.
    dispatcher.init(new ServletConfigImpl(Servlets.servlet("rest", Dispatcher.class),
        WebFixture.startWeb(unit, "/rest").getDeployment().getServletContext()));

    WebFixture.reload(unit, Bean.class, () -> JaxrsReloader.onNewEjbComponent(unit, "rest", "rest", "Bean", Bean.class));
    // java:app/rest/Bean follows from the application and module name rest and the component name
    // Bean given to onNewEjbComponent.
    assertEquals("[java:app/rest/Bean;" + Bean.class.getName() + ";true]", dispatcher.scanned.toString());
    Deployments.undeploy(unit);
  }
}
