/*
 * Checks reinjection of component instances after a class change. An EJB instance re-runs its
 * post-construct injection on the next interceptor lookup, but only after the reload has finished.
 * That fills fields that are still null and keeps those already set. A servlet instance that is
 * registered through its managed reference is reinjected as soon as its application reloads.
 */
package org.zeroturnaround.javarebel.jboss.base.cbp;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.lang.reflect.Method;

import org.jboss.as.ee.component.BasicComponentInstance;
import org.jboss.as.ee.component.ComponentInstance;
import org.jboss.as.server.deployment.DeploymentUnit;
import org.junit.jupiter.api.Test;
import org.zeroturnaround.javarebel.ReloaderFactory;
import org.zeroturnaround.javarebel.jboss.EjbDeployments;
import org.zeroturnaround.javarebel.jboss.ejb.JrStateCleaner;
import org.zeroturnaround.javarebel.jboss.reloader.DeployedApplication;
import org.zeroturnaround.javarebel.jboss.reloader.JBossReloader;

/**
 * After a class change a component instance re-runs its post-construct injection, which
 * injects the fields that are still null and keeps those that hold a reference.
 */
public class EjbReinjectTest {

  public static class Bean {
    /**
     * Injected when the instance is created, and expected to keep the same reference through
     * reinjection.
     */
    Object injected;
    // A field that the change added: null in the instance that was created before
    Object added;

    public void hello() {
    }
  }

  public static class Servlet {
    Object injected;
  }

  @Test
  public void aChangedInstanceReinjectsOnItsNextInterceptorLookupOnceTheReloadIsDone() throws Exception {
    DeploymentUnit unit = EjbDeployments.deploy("ejb-reinject.war").getDeploymentUnit();
    BasicComponentInstance instance = (BasicComponentInstance)
        EjbDeployments.start(EjbDeployments.configure(unit, Bean.class, "injected", "added")).createInstance();
    Bean bean = (Bean) instance.getInstance();
    Object injected = bean.injected;
    // Cleared so that the field looks like one the change added.
    bean.added = null;
    Method hello = instance.allowedMethods().stream().filter(m -> m.getName().equals("hello")).findAny().get();

    ReloaderFactory.getInstance().fireClassEvent(0, Bean.class);
    DeployedApplication app = JBossReloader.getApplication(unit);
    // While the reload is in progress, the lookup must leave the instance untouched.
    app.setReloadInProgress(true);
    instance.getInterceptor(hello);
    assertNull(bean.added);
    app.setReloadInProgress(false);
    instance.getInterceptor(hello);
    assertNotNull(bean.added);
    // The field that already held a reference kept the same object.
    assertSame(injected, bean.injected);
  }

  @Test
  public void aServletInstanceIsReinjectedWhenItsApplicationReloads() throws Exception {
    DeploymentUnit unit = EjbDeployments.deploy("ejb-servlet.war").getDeploymentUnit();
    ComponentInstance instance = EjbDeployments.start(EjbDeployments.configure(unit, Servlet.class, "injected")).createInstance();
    // The reference through which Undertow gets the servlet instance registers it
    EjbDeployments.serverObject("org.jboss.as.ee.component.ComponentRegistry$ComponentManagedReference", instance);
    Servlet servlet = (Servlet) instance.getInstance();
    servlet.injected = null;
    // An empty cleaner for the servlet class ties it to the application, so the change below
    // reloads it.
    JBossReloader.registerStateCleaner(unit, Servlet.class, (JrStateCleaner) () -> { });

    EjbDeployments.change(Servlet.class);
    assertNotNull(servlet.injected);
  }
}
