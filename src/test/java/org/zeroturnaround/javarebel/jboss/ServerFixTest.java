/*
 * Runs four independent checks on patched server classes, each built directly or through
 * WebFixture reflection. The first covers a module class loader's definePackage. The second covers
 * how the EL caches clear a class loader. The third covers PlatformMBeanUtil's conversion of a
 * stack frame, and the fourth covers the batch operator's stopRunningJobs during and after a
 * reload. The batch check starts a deployment unit, switches the reload flag on that unit's
 * application, and undeploys it at the end.
 */
package org.zeroturnaround.javarebel.jboss;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.lang.reflect.Proxy;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jberet.repository.JobRepository;
import org.jboss.as.platform.mbean.PlatformMBeanUtil;
import org.jboss.dmr.ModelNode;
import org.jboss.el.cache.BeanPropertiesCache;
import org.jboss.el.cache.FactoryFinderCache;
import org.junit.jupiter.api.Test;
import org.wildfly.extension.batch.jberet.deployment.JobOperatorService;
import org.wildfly.extension.batch.jberet.deployment.SecurityAwareBatchEnvironment;
import org.wildfly.extension.batch.jberet.deployment.WildFlyJobXmlResolver;
import org.zeroturnaround.javarebel.jboss.base.JrDeploymentUnit;
import org.zeroturnaround.javarebel.jboss.reloader.JBossReloader;

/**
 * The server fixes, on the patched served classes.
 */
public class ServerFixTest {

  public static class Bean {
    public int getX() {
      return 0;
    }
  }

  @Test
  public void aModuleClassLoaderThatDefinesAPackageTwiceKeepsTheFirst() throws Exception {
    ClassLoader cl = WebFixture.module("packages", null).getClassLoader();
    // The second call defines the same package "p" with a different second argument and must hand
    // back the first Package object.
    Object first = WebFixture.call(cl, "definePackage", "p", "A", null, null, null, null, null, null);
    assertSame(first, WebFixture.call(cl, "definePackage", "p", "B", null, null, null, null, null, null));
  }

  @Test
  public void theElCachesStopCachingForAClearedClassLoader() throws Exception {
    URL classes = getClass().getProtectionDomain().getCodeSource().getLocation();
    // A null parent makes this loader define its own Bean, a Class distinct from the test's Bean;
    // closing the loader ends its use.
    try (URLClassLoader cl = new URLClassLoader(new URL[] {classes}, null)) {
      Class<?> bean = cl.loadClass(Bean.class.getName());
      Map<Class<?>, BeanPropertiesCache.BeanProperties> properties = BeanPropertiesCache.getProperties();
      // In round 0 both entries are stored and found; clearClassLoader then runs, so in round 1
      // the same puts are not kept, giving null and an absent property entry.
      for (int i = 0; i < 2; i++) {
        FactoryFinderCache.addCacheEntry(cl, "factory", "Impl");
        properties.put(bean, new BeanPropertiesCache.BeanProperties(bean));
        assertEquals(i == 0 ? "Impl" : null, FactoryFinderCache.loadImplementationClassName("factory", cl));
        assertEquals(i == 0, properties.get(bean) != null);
        FactoryFinderCache.clearClassLoader(cl);
      }
    }
  }

  @Test
  public void aStackFrameWithoutFileNameGetsUnknown() throws Exception {
    ModelNode frame = (ModelNode) WebFixture.call(PlatformMBeanUtil.class, "getDetypedStackTraceElement",
        new StackTraceElement("C", "m", null, 1));
    assertEquals("unknown", frame.get("file-name").asString());
  }

  @Test
  public void runningBatchJobsAreNeitherStoppedNorQueuedWhileTheirDeploymentReloads() throws Exception {
    JrDeploymentUnit unit = Deployments.start("batch.jar");
    ClassLoader cl = WebFixture.module("batch", unit).getClassLoader();
    List<Object> fetched = new ArrayList<Object>();
    // The repository reports "job1" as the only job and execution 42 as its only running one,
    // records each execution it is asked for, and returns null for everything else.
    JobRepository repository = (JobRepository) Proxy.newProxyInstance(getClass().getClassLoader(),
        new Class<?>[] {JobRepository.class}, (p, m, a) -> {
          if (m.getName().equals("getJobExecution")) {
            fetched.add(a[0]);
          }
          return m.getName().equals("getJobNames") ? Collections.singleton("job1")
              : m.getName().equals("getRunningExecutions") ? Collections.singletonList(42L) : null;
        });
    // The environment supplies the unit's module loader and the repository; other calls return
    // null.
    SecurityAwareBatchEnvironment environment = (SecurityAwareBatchEnvironment) Proxy.newProxyInstance(getClass().getClassLoader(),
        new Class<?>[] {SecurityAwareBatchEnvironment.class},
        (p, m, a) -> m.getName().equals("getClassLoader") ? cl : m.getName().equals("getJobRepository") ? repository : null);
    WildFlyJobXmlResolver resolver = (WildFlyJobXmlResolver) WebFixture.construct(WildFlyJobXmlResolver.class, new ConcurrentHashMap<>());
    // The resolver knows "job1", mapped to an empty set.
    WebFixture.set(resolver, "jobNames", new ConcurrentHashMap<>(Collections.singletonMap("job1", Collections.emptySet())));
    JobOperatorService service = new JobOperatorService(null, null, null, null, null, null, false, "batch.jar", resolver);
    WebFixture.set(service, "batchEnvironment", environment);
    WebFixture.set(service, "classLoader", cl);
    // serverActivity is read reflectively and stopRunningJobs is invoked on it.
    Object activity = WebFixture.field(JobOperatorService.class, "serverActivity").get(service);

    // With the reload flag on, stopRunningJobs fetches no execution, so execution 42 is neither
    // stopped nor queued.
    JBossReloader.getApplication(unit).setReloadInProgress(true);
    WebFixture.call(activity, "stopRunningJobs", false);
    assertEquals("[]", fetched.toString());

    // With the flag off, the same call fetches execution 42, which the list records.
    JBossReloader.getApplication(unit).setReloadInProgress(false);
    WebFixture.call(activity, "stopRunningJobs", false);
    assertEquals("[42]", fetched.toString());
    Deployments.undeploy(unit);
  }
}
