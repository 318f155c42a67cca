/*
 * Builds a singleton component's create service by hand, injects what it reads, installs it in a
 * container with Mode.NEVER and makes that container current. It then creates the component,
 * schedules a timer, fires a change and checks that the timer task was cancelled. Finally it
 * re-registers the component as a reload would, with a new timeout interceptor, and checks that
 * init keeps the same TimerServiceImpl whose invoker now reaches that interceptor. Injection and
 * container setup must come before the component is built and initialised.
 */
package org.zeroturnaround.javarebel.jboss.ejb.cbp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Predicate;

import jakarta.ejb.TimerConfig;
import jakarta.transaction.TransactionSynchronizationRegistry;

import org.jboss.as.ejb3.component.DefaultAccessTimeoutService;
import org.jboss.as.ejb3.component.EJBComponent;
import org.jboss.as.ejb3.component.EJBComponentCreateService;
import org.jboss.as.ejb3.component.singleton.SingletonComponent;
import org.jboss.as.ejb3.component.singleton.SingletonComponentCreateService;
import org.jboss.as.ejb3.deployment.ApplicationExceptions;
import org.jboss.as.ejb3.suspend.EJBSuspendHandlerService;
import org.jboss.as.ejb3.timerservice.TimedObjectInvokerImpl;
import org.jboss.as.ejb3.timerservice.TimerServiceConfiguration;
import org.jboss.as.ejb3.timerservice.TimerServiceImpl;
import org.jboss.as.ejb3.timerservice.TimerServiceRegistryImpl;
import org.jboss.as.ejb3.timerservice.persistence.TimerPersistence;
import org.jboss.as.ejb3.timerservice.spi.TimedObjectInvoker;
import org.jboss.as.ejb3.timerservice.spi.TimerListener;
import org.jboss.as.ejb3.timerservice.spi.TimerServiceRegistry;
import org.jboss.as.server.CurrentServiceContainer;
import org.jboss.as.server.deployment.DeploymentPhaseContext;
import org.jboss.as.server.deployment.DeploymentUnit;
import org.jboss.invocation.ImmediateInterceptorFactory;
import org.jboss.msc.inject.Injector;
import org.jboss.msc.service.ServiceContainer;
import org.jboss.msc.service.ServiceController.Mode;
import org.junit.jupiter.api.Test;
import org.zeroturnaround.javarebel.jboss.EjbDeployments;
import org.zeroturnaround.javarebel.jboss.reloader.DeployedApplication;
import org.zeroturnaround.javarebel.jboss.reloader.JBossReloader;

/**
 * A reload suspends the timers of an EJB, which keeps its timer service when it restarts;
 * the invoker of the timer service gets the timeout methods the component was registered with anew.
 */
public class EjbTimersTest {

  /**
   * tick is the timeout method the re-registration maps to a recording interceptor.
   */
  public static class Clock {
    public void tick() {
    }
  }

  /** What the server's timer service factory configures the timer service of a component with. */
  static class Configuration implements TimerServiceConfiguration, TimerListener {
    /**
     * One invoker per Configuration, so per timer service the factory creates, bound to the given
     * component.
     */
    final TimedObjectInvoker invoker;
    /**
     * The test's own Timer, shared so the test can purge it and count cancelled tasks.
     */
    final Timer timer;

    Configuration(EJBComponent component, Timer timer) {
      // The first argument is null; the deployment name is the one the test deploys.
      this.invoker = new TimedObjectInvokerImpl(null, "ejb-timers.jar", component);
      this.timer = timer;
    }

    public TimedObjectInvoker getInvoker() { return invoker; }
    /**
     * Every timer config is accepted.
     */
    public Predicate<TimerConfig> getTimerFilter() { return config -> true; }
    /**
     * Each call returns a new registry.
     */
    public TimerServiceRegistry getTimerServiceRegistry() { return new TimerServiceRegistryImpl(); }
    public TimerListener getTimerListener() { return this; }
    /**
     * Each call returns a new single-thread executor.
     */
    public ExecutorService getExecutor() { return Executors.newSingleThreadExecutor(); }
    public Timer getTimer() { return timer; }
    /**
     * No persistence; the test's timer is created non-persistent.
     */
    public TimerPersistence getTimerPersistence() { return null; }
    /**
     * Timer additions and removals are ignored.
     */
    public void timerAdded(String id) { }
    public void timerRemoved(String id) { }
  }

  /**
   * Calls the no-argument method named injector declared on declaringClass, not on the service's
   * runtime class, because getDeclaredMethod sees only that exact class. For example, the
   * transaction registry injector is found on EJBComponentCreateService although service is a
   * SingletonComponentCreateService. The value goes to the Injector that method returns.
   */
  @SuppressWarnings("unchecked")
  static void inject(Object service, Class<?> declaringClass, String injector, Object value) throws Exception {
    Method method = declaringClass.getDeclaredMethod(injector);
    // Needed when the injector getter is not public.
    method.setAccessible(true);
    ((Injector<Object>) method.invoke(service)).inject(value);
  }

  /**
   * Checks both the suspension on change and that the timer service survives a restart with new
   * timeout methods.
   */
  @Test
  public void aRestartedComponentKeepsItsTimerServiceWhoseInvokerGetsTheNewTimeoutMethods() throws Exception {
    DeploymentPhaseContext context = EjbDeployments.deploy("ejb-timers.jar");
    DeploymentUnit unit = context.getDeploymentUnit();
    // A singleton configuration named "clock", with no application exceptions and an empty list
    // for the last argument.
    SingletonComponentCreateService service = new SingletonComponentCreateService(
        EjbDeployments.singleton(unit, "clock", Clock.class), new ApplicationExceptions(), false, Collections.emptyList());
    // A daemon timer, so its thread cannot keep the JVM running.
    Timer timer = new Timer(true);
    // Every component asking this factory gets a TimerServiceImpl over the shared timer.
    service.getTimerServiceFactoryInjector().inject(component -> new TimerServiceImpl(new Configuration(component, timer)));
    service.getEJBSuspendHandlerInjector().inject(new EJBSuspendHandlerService(false));
    inject(service, EJBComponentCreateService.class, "getTransactionSynchronizationRegistryInjector", Proxy.newProxyInstance(
        getClass().getClassLoader(), new Class<?>[] { TransactionSynchronizationRegistry.class }, (proxy, method, args) -> null));
    inject(service, EJBComponentCreateService.class, "getExceptionLoggingEnabledInjector", new AtomicBoolean());
    // A default access timeout of 5000.
    inject(service, SingletonComponentCreateService.class, "getDefaultAccessTimeoutInjector", new DefaultAccessTimeoutService(5000));
    // The patched EJBComponent looks its create service up in the current service container
    ServiceContainer container = (ServiceContainer) context.getServiceRegistry();
    // Mode.NEVER puts the service in the container, where it can be found by name, without
    // starting it.
    container.addService(service.getServiceName(), service).setInitialMode(Mode.NEVER).install();
    // The setter is not public, so it is reached by reflection, and it is static, hence the null
    // target below.
    Method setContainer = CurrentServiceContainer.class.getDeclaredMethod("setServiceContainer", ServiceContainer.class);
    setContainer.setAccessible(true);
    // Must happen before init, which looks up the create service in the current container.
    setContainer.invoke(null, container);

    // Built on the prepared create service, with an empty list for the second argument.
    SingletonComponent component = new SingletonComponent(service, Collections.emptyList());
    // The first init creates the timer service through the injected factory.
    component.init();
    TimerServiceImpl timerService = (TimerServiceImpl) component.getTimerService();
    // A 60000 ms delay keeps the task from firing during the test, so the only way it can leave
    // the timer is by cancellation.
    timerService.createSingleActionTimer(60000, new TimerConfig(null, false));
    // The change must suspend the component's timers.
    EjbDeployments.change(Clock.class);
    // The task of the suspended timer has been cancelled
    assertEquals(1, timer.purge());

    // In the reload the re-run ComponentInstallProcessor registers the component with a new timeout method
    List<String> timeouts = new ArrayList<String>();
    // The same Method object is used as the map key and in the timeout call below.
    Method tick = Clock.class.getMethod("tick");
    DeployedApplication app = JBossReloader.getApplication(unit);
    // The flag is up only while the component is registered, as it is when a reload re-runs the
    // install processor.
    app.setReloadInProgress(true);
    JBossReloader.registerComponent(unit, "clock", Clock.class, null, null, null, null,
        Collections.singletonMap(tick, new ImmediateInterceptorFactory(c -> timeouts.add(c.getMethod().getName()))));
    app.setReloadInProgress(false);
    // A second init, after the reload registration.
    component.init();
    // Identity, not equality: the component must reuse the first timer service.
    assertSame(timerService, component.getTimerService());
    // Called with a null timer for tick, so the result depends only on the timeout methods the
    // invoker now has.
    timerService.getInvoker().callTimeout(null, tick);
    // Exactly one recorded call, for tick.
    assertEquals("[tick]", timeouts.toString());
  }
}
