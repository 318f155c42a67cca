/*
 * Tracks, for each deployment unit and deployment name, which JAX-WS service short names have been
 * seen, so that during a hot reload registerDeployment can tell whether new services appeared. The
 * static methods find the DeployedApplication through JBossReloader and act on its reloader or web
 * deployment. They are synchronized on the class, and resetDeployments locks the same monitor, so
 * all access to jaxwsDeployments is serialized. addEndpoints passes an endpoint list to the JAX-WS
 * web deployment.
 */
package org.zeroturnaround.javarebel.jboss.reloader;

import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.jboss.base.JrDeploymentUnit;
import org.zeroturnaround.javarebel.jboss.ejb.JrEndpoint;
import org.zeroturnaround.javarebel.jboss.ejb.JrJaxwsDeployment;

public class JaxwsReloader {
  
  private static final Logger log = LoggerFactory.getLogger("JBoss-EJB");

  /**
   * The IdentityHashMap compares deployment units by reference, not by equals.
   */
  private final Map<Object, Map<String, DeploymentInfo>> jaxwsDeployments = new IdentityHashMap<Object, Map<String, DeploymentInfo>>();
  
  private static class DeploymentInfo {
    final Set<String> services = new HashSet<String>();
    boolean hasNewServices = false;
  }

  public static synchronized boolean hasEndpoints(JrDeploymentUnit unit) {
    DeployedApplication app = JBossReloader.getApplication(unit);
    return app != null &&
        app.getWebDeployment(unit) instanceof JrJaxwsDeployment;
  }

  public static synchronized void addEndpoints(JrDeploymentUnit unit, List<EndpointSpec> endpoints) {
    DeployedApplication app = JBossReloader.getApplication(unit);
    if (app == null) {
      return;
    }
    // The cast requires the registered web deployment to be a JrJaxwsDeployment, the condition
    // that hasEndpoints tests.
    JrJaxwsDeployment deployment = (JrJaxwsDeployment) app.getWebDeployment(unit);
    if (deployment == null) {
      log.trace("deployment not registered for " + unit);
      return;
    }
    try {
      log.trace("setting jaxws servlets to " + endpoints);
      deployment.jrAddEndpoints(endpoints);
    } catch (Throwable t) {
      log.error("failed to sync jaxws endpoints", t);
    }
  }

  /**
   * Run between reloads so that hasNewServices reports only services added since this reset.
   * Synchronized on the class, as registerDeployment, which changes the same maps.
   */
  public void resetDeployments() {
    synchronized (JaxwsReloader.class) {
      for (Map<String, DeploymentInfo> map : jaxwsDeployments.values()) {
        for (DeploymentInfo di : map.values()) {
          di.hasNewServices = false;
        }
      }
    }
  }
  
  public static synchronized boolean registerDeployment(Object deploymentUnit, String name, List<JrEndpoint> endpoints) {
    DeployedApplication app = JBossReloader.getApplication(deploymentUnit);
    if (app == null) {
      return false;
    }
    JaxwsReloader reloader = app.getJaxwsReloader();
    Map<String, DeploymentInfo> map = reloader.jaxwsDeployments.get(deploymentUnit);
    if (map == null) {
      map = new HashMap<String, JaxwsReloader.DeploymentInfo>();
      reloader.jaxwsDeployments.put(deploymentUnit, map);
    }
    DeploymentInfo info = map.get(name);
    // A name seen for the first time gets a fresh entry and records its services. A name seen
    // before outside a reload returns true without looking at the endpoints.
    if (info == null) {
      info = new DeploymentInfo();
      map.put(name, info);
    } else if (!JBossReloader.isReloadInProgress(deploymentUnit)) {
      // seen already and not hot-deploying
      return true;
    }
    
    for (JrEndpoint ep : endpoints) {
      // add is true only for a new short name; with {A} already recorded, endpoints A and B add B
      // and set the flag.
      if (info.services.add(ep.getShortName())) {
        info.hasNewServices = true;
      }
    }
    
    if (JBossReloader.isReloadInProgress(deploymentUnit)) {
      // During a reload this reports whether any service was added since the last
      // resetDeployments, so an unchanged deployment gives false.
      return info.hasNewServices;
    } else {
      // quick app start
      return true;
    }
  }
  
}
