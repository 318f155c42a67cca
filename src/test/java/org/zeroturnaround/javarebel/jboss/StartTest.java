/*
 * Tests the plugin as the host loaded it into this JVM. The dependency check is tried with
 * matching and mismatched loaders, and the processor registry that preinit left behind is compared
 * against exact names and a total count. A separate loader puts the AS 7.0.2 server classes from
 * their own jars into play, so that one of them is patched as it is defined. A class event then
 * shows that the patched class drops its cached methods when a superclass changes.
 */
package org.zeroturnaround.javarebel.jboss;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Arrays;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.zeroturnaround.javarebel.ClassResourceSource;
import org.zeroturnaround.javarebel.ReloaderFactory;
import org.zeroturnaround.javarebel.host.Agent;

/**
 * The host has loaded JbossPlugin in this JVM (see the surefire argLine) with the default
 * settings.
 */
public class StartTest {

  /**
   * Adapts a class loader to a ClassResourceSource by turning a dotted class name into its
   * class-file resource path, so "org.jboss.modules.Main" is looked up as
   * "org/jboss/modules/Main.class".
   */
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
    // Loader and resource source are the same system loader here, so the check passes.
    assertTrue(plugin.checkDependencies(system, over(system)));

    // The child has no URLs of its own, but parent delegation lets it see every resource the
    // system loader sees, so the false result turns on which loader is passed, not on the
    // resources.
    try (URLClassLoader child = new URLClassLoader(new URL[0], system)) {
      assertFalse(plugin.checkDependencies(child, over(child)));
    }
    // The system loader without org.jboss.modules.Main on it
    assertFalse(plugin.checkDependencies(system, over(system.getParent())));
  }

  @Test
  public void preinitRegistersBaseJpaAndEjbProcessorsButNotBootLogOrTestHacks() {
    // Every class name that any processor was registered for; it is read before the per-class
    // assertions.
    Set<String> names = Agent.getRegisteredClassNames();
    assertEquals("[ViewServiceCBP]", Agent.getProcessorNames("org.jboss.as.ee.component.ViewService").toString());
    assertEquals("[TwoPhaseBootstrapImplCBP]", Agent.getProcessorNames("org.jboss.as.jpa.hibernate.TwoPhaseBootstrapImpl").toString());
    assertEquals("[ServiceContainerImplCBP]", Agent.getProcessorNames("org.jboss.msc.service.ServiceContainerImpl").toString());
    // Registered in patchBase and again in patchEjb
    assertEquals("[DeploymentUnitProcessorCBP, CleanupDeploymentUnitProcessorCBP]",
        Agent.getProcessorNames("org.jboss.as.ee.component.deployers.EECleanUpProcessor").toString());
    assertTrue(names.contains("org.jboss.as.server.ServerService"));

    // These four classes would be registered only for boot logging or test hacks, which the
    // default settings leave off.
    assertFalse(names.contains("org.jboss.as.controller.ParallelBootOperationStepHandler"));
    assertFalse(names.contains("org.jboss.msc.service.ServiceControllerImpl$ControllerTask"));
    assertFalse(names.contains("org.wildfly.extension.microprofile.metrics.PrometheusCollector"));
    assertFalse(names.contains("io.undertow.websockets.jsr.ServerWebSocketContainer"));
    // The exact count catches any processor that is added or dropped beyond those named above.
    assertEquals(156, names.size());
  }

  /**
   * The superclass whose change must reach Greeter's cached methods, because Greeter inherits
   * hello and declares nothing of its own.
   */
  public static class Base {
    public void hello() {
    }
  }

  public static class Greeter extends Base {
  }

  /** Loads the AS 7.0.2 server classes from their own jars, everything else from the test class path. */
  private static ClassLoader as70Loader() throws Exception {
    // The AS 7.0.2 jars must already be in target/as7; listFiles returns null if the directory is
    // missing.
    File[] jars = new File("target/as7").listFiles();
    URL[] urls = new URL[jars.length];
    for (int i = 0; i < jars.length; i++) {
      urls[i] = jars[i].toURI().toURL();
    }
    return new URLClassLoader(urls, ClassLoader.getSystemClassLoader()) {
      // Loads child-first for org.jboss.as. names and parent-first for all other names, so only
      // the AS 7.0.2 server classes come from the jars. The lock and findLoadedClass keep a class
      // from being defined twice; a name missing from the jars falls through to the parent.
      protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        synchronized (getClassLoadingLock(name)) {
          Class<?> c = findLoadedClass(name);
          if (c == null && name.startsWith("org.jboss.as.")) {
            try {
              c = findClass(name);
            }
            catch (ClassNotFoundException e) {
              // not an AS 7.0.2 class
            }
          }
          return c != null ? c : super.loadClass(name, resolve);
        }
      }
    };
  }

  @Test
  public void as70EEModuleClassConfigurationDropsItsMethodsWhenTheClassHierarchyChanges() throws Exception {
    ClassLoader as70 = as70Loader();
    Class<?> configClass = as70.loadClass("org.jboss.as.ee.component.EEModuleClassConfiguration");
    // The class was defined by the loader above, so the host patched it as it was loaded.
    assertEquals(Arrays.asList("EEModuleClassConfigurationCBP"), Agent.getPatched().get(configClass.getName()));

    Object index = as70.loadClass("org.jboss.as.server.deployment.reflect.DeploymentReflectionIndex").getMethod("create").invoke(null);
    // Takes the first public constructor with the class to configure (Greeter), no second value,
    // and a fresh reflection index.
    Object config = configClass.getConstructors()[0].newInstance(Greeter.class, null, index);
    Method getClassMethods = configClass.getMethod("getClassMethods");
    Object methods = getClassMethods.invoke(config);
    // Two calls with nothing changed return the same cached object.
    assertSame(methods, getClassMethods.invoke(config));

    // The event names Base, not Greeter, so the cache must drop on a change anywhere in the
    // class's hierarchy.
    ReloaderFactory.getInstance().fireClassEvent(0, Base.class);
    assertNotSame(methods, getClassMethods.invoke(config));
  }
}
