package org.zeroturnaround.javarebel.jboss;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;
import org.zeroturnaround.javarebel.host.Agent;

/**
 * The same check in a JVM where the host started the plugin with rebel.jboss7_plugin.boot_log,
 * rebel.enable_test_hacks and trace logging on (see the "settings" execution in the pom).
 */
@Tag("settings")
public class RegisteredClassesWithSettingsTest {

  @Test
  public void theClassesTheSettingsAddArePatchedAndLoadToo() {
    assertTrue(Agent.getRegisteredClassNames().contains("org.jboss.msc.service.ServiceControllerImpl$ControllerTask"));
    assertEquals(166, Agent.getRegisteredClassNames().size());
    assertEquals(133, RegisteredClassesTest.loadAndCheckRegisteredClasses());
  }
}
