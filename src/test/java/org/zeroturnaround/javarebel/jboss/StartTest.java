package org.zeroturnaround.javarebel.jboss;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URL;
import java.net.URLClassLoader;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.zeroturnaround.javarebel.ClassResourceSource;
import org.zeroturnaround.javarebel.host.Agent;

/**
 * Job 1: the host has loaded JbossPlugin in this JVM (see the surefire argLine) with the default
 * settings.
 */
public class StartTest {

  private static ClassResourceSource over(final ClassLoader cl) {
    return new ClassResourceSource() {
      public URL getClassResource(String className) {
        return cl.getResource(className.replace('.', '/') + ".class");
      }
    };
  }

  @Test
  public void checkDependenciesAcceptsOnlyTheSystemLoaderThatSeesJBossModules() throws Exception {
    JbossPlugin plugin = new JbossPlugin();
    ClassLoader system = ClassLoader.getSystemClassLoader();
    assertTrue(plugin.checkDependencies(system, over(system)));

    try (URLClassLoader child = new URLClassLoader(new URL[0], system)) {
      assertFalse(plugin.checkDependencies(child, over(child)));
    }
    // The system loader without org.jboss.modules.Main on it
    assertFalse(plugin.checkDependencies(system, over(system.getParent())));
  }

  @Test
  public void preinitRegistersBaseJpaAndEjbProcessorsButNotBootLogOrTestHacks() {
    Set<String> names = Agent.getRegisteredClassNames();
    assertEquals("[ViewServiceCBP]", Agent.getProcessorNames("org.jboss.as.ee.component.ViewService").toString());
    assertEquals("[TwoPhaseBootstrapImplCBP]", Agent.getProcessorNames("org.jboss.as.jpa.hibernate.TwoPhaseBootstrapImpl").toString());
    assertEquals("[ServiceContainerImplCBP]", Agent.getProcessorNames("org.jboss.msc.service.ServiceContainerImpl").toString());
    // Registered in patchBase and again in patchEjb
    assertEquals("[DeploymentUnitProcessorCBP, CleanupDeploymentUnitProcessorCBP]",
        Agent.getProcessorNames("org.jboss.as.ee.component.deployers.EECleanUpProcessor").toString());
    assertTrue(names.contains("org.jboss.as.server.ServerService"));

    assertFalse(names.contains("org.jboss.as.controller.ParallelBootOperationStepHandler"));
    assertFalse(names.contains("org.jboss.msc.service.ServiceControllerImpl$ControllerTask"));
    assertFalse(names.contains("org.wildfly.extension.microprofile.metrics.PrometheusCollector"));
    assertFalse(names.contains("io.undertow.websockets.jsr.ServerWebSocketContainer"));
    assertEquals(156, names.size());
  }
}
