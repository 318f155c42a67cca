/*
 * Keeps a static registry that links JBoss deployment units to per-application reload state
 * (DeployedApplication), keyed by the topmost unit of each unit's parent chain. onUnitStarting
 * creates the entry for a top-level unit, and onUnitStopped drops it in the CLEANUP phase. Between
 * those two calls, the many register/get methods resolve a unit, or a class loader through its
 * module, to that entry and delegate to it. Any call whose unit has no started application does
 * nothing or returns null/false. The class also collects rerunnable deployment processors until
 * EJB reloading is enabled, keeps a weak key-to-unit lookup, tracks the processor id per thread
 * and exposes a reinject marker through MonitorUtil.
 */
package org.zeroturnaround.javarebel.jboss.reloader;

import java.lang.ref.WeakReference;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

import org.jboss.modules.ModuleClassLoader;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.RebelServletContext;
import org.zeroturnaround.javarebel.integration.util.MiscUtil;
import org.zeroturnaround.javarebel.integration.util.MonitorUtil;
import org.zeroturnaround.javarebel.jaxrs.JrResteasyScannerListener;
import org.zeroturnaround.javarebel.jboss.base.JrDeploymentUnit;
import org.zeroturnaround.javarebel.jboss.base.JrEJBComponentCreateService;
import org.zeroturnaround.javarebel.jboss.base.JrModule;
import org.zeroturnaround.javarebel.jboss.ejb.JrDeploymentUnitProcessorUtil;
import org.zeroturnaround.javarebel.jboss.ejb.JrServiceController;
import org.zeroturnaround.javarebel.jboss.ejb.JrServletReinjector;
import org.zeroturnaround.javarebel.jboss.reloader.service.ServiceInstallListener;
import org.zeroturnaround.javarebel.util.ThreadLocalStack;

public class JBossReloader {

  private static final Logger log = LoggerFactory.getLogger("JBoss-EJB");

  /**
   * Kept in the holders' own sort order; a TreeSet is not thread-safe, so additions go through the
   * class-synchronized registerProcessor.
   */
  private static final SortedSet<DeploymentProcessorHolder> processors = new TreeSet<DeploymentProcessorHolder>();

  /**
   * Holds only top-level units as keys; child units reach their entry by walking up to the top in
   * getApplication.
   */
  private static final Map<JrDeploymentUnit,DeployedApplication> appMap = Collections.synchronizedMap(new HashMap<JrDeploymentUnit,DeployedApplication>());
  /**
   * WeakHashMap keys drop out once the key object is collected, and the weak values keep this map
   * from holding units alive; iterating it needs the map's own lock, as onUnitStopped takes.
   */
  private static final Map<Object,WeakReference<JrDeploymentUnit>> lookup = Collections.synchronizedMap(new WeakHashMap<Object, WeakReference<JrDeploymentUnit>>());
  /**
   * Used as the MonitorUtil key by enterReinject, exitReinject and isReinjecting, with the Class
   * object's hash code appended to the fixed prefix.
   */
  private static final String REINJECT_KEY = "jboss-reinject-" + JBossReloader.class.hashCode();
  /**
   * A per-thread stack, so a nested processor run can push its id and, on pop, the outer run's id
   * is current again.
   */
  private static final ThreadLocalStack<String> deployingDeploymentUnitProcessorIds = new ThreadLocalStack<String>();

  /**
   * Once true, registerProcessor adds nothing more; only enableEjbReloading sets it, and nothing
   * here resets it.
   */
  private static volatile boolean processorsRegistered = false;
  /**
   * Set by register; getAllDeploymentModules dereferences it, so register must run before that
   * call.
   */
  private static volatile JrDeploymentUnitProcessorUtil deploymentUnitProcessorUtil;

  public static SortedSet<DeploymentProcessorHolder> getProcessors() {
    return processors;
  }

  public static JrDeploymentUnitProcessorUtil getDeploymentUnitProcessorUtil() {
    return deploymentUnitProcessorUtil;
  }

  /**
   * A non-JrDeploymentUnit argument gives null, with a warning only when it is non-null and some
   * application is already registered, so calls made before any deployment stay quiet. A child
   * unit is resolved to its top unit, so every unit of one tree shares a single
   * DeployedApplication.
   */
  public static DeployedApplication getApplication(Object deploymentUnit) {
    if (!(deploymentUnit instanceof JrDeploymentUnit)) {
      if (deploymentUnit != null && appMap.size() != 0) {
        log.warn("Invalid DeploymentUnit", new IllegalArgumentException(MiscUtil.identityToString(deploymentUnit)));
      }
      return null;
    }
    JrDeploymentUnit top = getTopDeploymentUnit((JrDeploymentUnit) deploymentUnit);
    DeployedApplication da = appMap.get(top);
    if (da == null) {
      log.warn("Application not deployed", new IllegalStateException("DeployedApplication is null for " + top));
    }
    return da;
  }

  /**
   * Each push must be matched by popDeploymentUnitProcessorId on the same thread, or later peeks
   * on that thread return a stale id.
   */
  public static void pushDeploymentUnitProcessorId(String id) {
    deployingDeploymentUnitProcessorIds.push(id);
  }


  public static void popDeploymentUnitProcessorId() {
    deployingDeploymentUnitProcessorIds.pop();
  }

  public static String getDeploymentUnitProcessorId() {
    return deployingDeploymentUnitProcessorIds.peek();
  }

  public static void onDeploy(Object deploymentUnitContext, Object standardContext, Object jBossWebMetaData) {
    DeployedApplication app = getApplication(deploymentUnitContext);
    if (app == null) return;
    // create may return null, in which case no updater is added to the JAX-RS reloader.
    ApplicationPathUpdater updater = ApplicationPathUpdater.create(standardContext, jBossWebMetaData);
    if (updater != null) {
      app.getJaxrsReloader().addApplicationPathUpdater(updater);
    }
  }

  public static void registerEJBComponentCreateService(ClassLoader classLoader, JrEJBComponentCreateService svc) {
    DeployedApplication app = getApplication(getDeploymentUnit(classLoader));
    if (app != null) {
      app.registerEJBComponentCreateService(svc);
    }
  }

  public static void registerServletContainerDispatcher(Object servletContext, Object dispatcher) {

    // Only RESTEasy scanner listeners are handled; other dispatchers are ignored.
    if (!(dispatcher instanceof JrResteasyScannerListener)) return;

    // Reads the unit that registerWebContext stored under this attribute name, so the context must
    // be registered first for an application to be found.
    Object deploymentUnit = ((RebelServletContext) servletContext).getAttribute(JrDeploymentUnit.class.getName());

    DeployedApplication app = getApplication(deploymentUnit);
    if (app == null) return;

    app.getJaxrsReloader().registerResteasyScanner((JrResteasyScannerListener) dispatcher, app, MiscUtil.getContextClassLoader());
  }

  public static void registerViewReloader(Object deploymentUnit, ViewServiceReloader vsr) {
    DeployedApplication app = getApplication(deploymentUnit);
    if (app != null) {
      app.addViewServiceReloaders(vsr);
    }
  }

  /**
   * Returns null unless the loader is a ModuleClassLoader whose module implements JrModule;
   * getApplication then returns null without a warning.
   */
  public static Object getDeploymentUnit(ClassLoader classLoader) {
    if (!(classLoader instanceof ModuleClassLoader)) return null;
    Object module = ((ModuleClassLoader) classLoader).getModule();
    if (!(module instanceof JrModule)) return null;
    return ((JrModule) module).getDeploymentUnit();
  }

  /**
   * Follows getParent to the root and casts each parent, so every parent in the chain is expected
   * to be a JrDeploymentUnit.
   */
  private static JrDeploymentUnit getTopDeploymentUnit(JrDeploymentUnit key) {
    while (key.getParent() != null) {
      key = (JrDeploymentUnit) key.getParent();
    }
    return key;
  }

  public static void reloadEJB(JrDeploymentUnit jrDeploymentUnit) {
    DeployedApplication da = JBossReloader.getApplication(jrDeploymentUnit);
    // Reloads here only when the application reports no integration of its own.
    if (da != null && !da.hasIntegration()) {
      da.reloadApplication();
    }
  }

  public static boolean reloadDone(Object du) {
    DeployedApplication da = JBossReloader.getApplication(du);
    // A missing application counts as done, so the result is true.
    return da == null || da.reloadDone();
  }

  public static void onUnitStarting(JrDeploymentUnit unit, ServiceInstallListener installListener) {
    JrDeploymentUnit top = getTopDeploymentUnit(unit);
    // Only the top unit creates an entry; starting a child unit adds nothing, and restarting a top
    // unit replaces its previous entry.
    if (unit == top) {
      log.info("starting application " + unit);
      appMap.put(top, new DeployedApplication(top, installListener));
    }
  }

  public static void onUnitStopped(JrDeploymentUnit unit, String phase) {
    JrDeploymentUnit top = getTopDeploymentUnit(unit);
    // Only the top unit in the CLEANUP phase removes and undeploys the application; other phases
    // and child units skip this part.
    if (unit == top && "CLEANUP".equals(phase)) {
      DeployedApplication da = appMap.remove(top);
      if (da != null) {
        da.undeploy();
        log.info("stopped application " + unit);
      }
    }
    // This cleanup runs for every unit and phase, and removes entries whose unit was collected or
    // equals this unit. Since setDeploymentUnit stores top units, only a stopping top unit can
    // match by identity.
    synchronized(lookup) {
      Iterator<Map.Entry<Object, WeakReference<JrDeploymentUnit>>> it = lookup.entrySet().iterator();
      while (it.hasNext()) {
        Map.Entry<Object, WeakReference<JrDeploymentUnit>> entry = it.next();
        JrDeploymentUnit ref = entry.getValue().get();
        if (ref == null || unit == ref) {
          it.remove();
        }
      }
    }
  }

  public static void registerServiceController(Object unit, JrServiceController controller) {
    // A null unit is logged at trace level and never reaches getApplication.
    if (unit == null) {
      log.trace("no deployment unit for " + controller);
      return;
    }
    DeployedApplication app = getApplication(unit);
    if (app != null) {
      app.getServiceInstallListener().registerServiceController(controller);
    }
  }

  /**
   * Class-level synchronization guards the TreeSet; only processors that DeploymentProcessorFilter
   * allows to rerun are kept.
   */
  public static synchronized void registerProcessor(String subsystemName, Object phase, int ordinal, int order, Object unitProcessor) {
    // stop registering once EJB reloading has been enabled
    if (!processorsRegistered && DeploymentProcessorFilter.isRerunAllowed(unitProcessor)) {
      if (log.isTraceEnabled()) {
        // phase is concatenated into the text, so the four {} placeholders take the four array
        // values in order.
        log.trace("register name:{ " + phase + " } sys:{} phase:{}-{} processor:{}", new Object[] { subsystemName, ordinal, order, unitProcessor });
      }
      // A holder that compares equal to one already in the set is not added again.
      processors.add(new DeploymentProcessorHolder(subsystemName, ordinal, order, unitProcessor));
    }
  }

  /**
   * Overloads getDeploymentUnit(ClassLoader); an argument whose static type is ClassLoader selects
   * that overload, not this lookup.
   */
  public static JrDeploymentUnit getDeploymentUnit(Object key) {
    WeakReference<JrDeploymentUnit> ref = lookup.get(key);
    return ref != null ? ref.get() : null;
  }

  public static void setDeploymentUnit(Object key, JrDeploymentUnit unit) {
    if (unit != null) {
      // A null unit is ignored, and the key maps to the top unit rather than the given child.
      lookup.put(key, new WeakReference<JrDeploymentUnit>(getTopDeploymentUnit(unit)));
    }
  }

  public static void register(JrDeploymentUnitProcessorUtil deploymentUnitProcessorUtil) {
    JBossReloader.deploymentUnitProcessorUtil = deploymentUnitProcessorUtil;
  }

  public static Set<Object> getAllDeploymentModules(Object deploymentUnit) {
    return deploymentUnitProcessorUtil.getAllDeploymentModules(deploymentUnit);
  }

  public static void registerWebContext(Object servletContext, Object deploymentUnit) {
    ((RebelServletContext) servletContext).setAttribute(JrDeploymentUnit.class.getName(), deploymentUnit);
    DeployedApplication app = getApplication(deploymentUnit);
    if (app != null) {
      app.registerServletContext((RebelServletContext) servletContext);
    }
  }

  public static void enableEjbReloading(Object key) {
    DeployedApplication app = getApplication(key);
    if (app != null) {
      // This one flag is global, so enabling reloading for any application stops processor
      // registration for all of them.
      processorsRegistered = true;
      app.enableEjbReloading();
    }
  }

  public static void registerDeploymentPhaseContext(Object key, Object phaseContext) {
    DeployedApplication app = getApplication(key);
    if (app != null) {
      app.registerDeploymentPhaseContext(phaseContext);
    }
  }

	public static void registerStateCleaner(Object key, Object cleaner) {
    DeployedApplication app = getApplication(key);
    if (app != null) {
      app.registerStateCleaner(cleaner);
    }
  }

	public static void registerStateCleaner(Object key, Class<?> klass, Object cleaner) {
    DeployedApplication app = getApplication(key);
    if (app != null) {
      app.registerStateCleaner(klass, cleaner);
    }
  }

	public static void registerComponent(Object key, String componentName, Class<?> componentClass,
                                       Object postConstruct, Object preDestroy,
                                       Map<Object, Object> componentInterceptors, Object timerService,
                                       Map<Object, Object> timeoutInterceptors) {
    DeployedApplication app = getApplication(key);
    if (app != null) {
      app.registerComponent(componentName, componentClass, postConstruct, preDestroy, componentInterceptors, timerService, timeoutInterceptors);
    }
  }

  public static Map<String, String> scanRebelPaths(Object key, URL url) {
    DeployedApplication app = getApplication(key);
    if (app != null) {
      // Returns null when no application is found.
      return app.scanRebelPaths(url);
    }
    return null;
  }

  public static void registerServletInstance(Object key, Object servlet) {
    DeployedApplication app = getApplication(key);
    if (app != null) {
      // The servlet must implement JrServletReinjector, otherwise the cast throws
      // ClassCastException.
      app.registerServletInstance((JrServletReinjector) servlet);
    }
  }

  public static void setWebInjectionContainer(Object key, Object webInjectionContainer) {
    DeployedApplication app = getApplication(key);
    if (app != null) {
      app.setWebInjectionContainer(webInjectionContainer);
    }
  }

  public static Object getWebInjectionContainer(Object key) {
    DeployedApplication app = getApplication(key);
    return app != null ? app.getWebInjectionContainer() : null;
  }

  // is component touched; resets the dirty flag
  public static boolean isEjbComponentDirty(Object du, String componentName, Class<?> componentClass) {
	// The dirty flag is read and then cleared under the state's lock, so only the first caller
	// after a change sees true.
	boolean result = false;
    DeployedApplication app = getApplication(du);
    if (app != null) {
      EjbStateHolder stateLookup = app.getEjbState(componentName, componentClass);
      synchronized (stateLookup) {
        result = stateLookup.dirty;
        stateLookup.dirty = false;
      }
    }
    return result;
  }

  public static Object getEjbPostConstructInterceptors(Object du, String componentName, Class<?> componentClass) {
    DeployedApplication app = getApplication(du);
    // Each of these getters resolves the application again and, when one exists, reads one field
    // of the component's state from getEjbState directly.
    return app != null ? app.getEjbState(componentName, componentClass).postConstructInterceptors : null;
  }
  

  public static Object getEjbPreDestroyInterceptors(Object du, String componentName, Class<?> componentClass) {
    DeployedApplication app = getApplication(du);
    return app != null ? app.getEjbState(componentName, componentClass).preDestroyInterceptors : null;
  }
  

  public static Map<Object, Object> getEjbComponentInterceptors(Object du, String componentName, Class<?> componentClass) {
    DeployedApplication app = getApplication(du);
    return app != null ? app.getEjbState(componentName, componentClass).componentInterceptors : null;
  }
  

  public static Object getEjbTimerService(Object du, String componentName, Class<?> componentClass) {
    DeployedApplication app = getApplication(du);
    return app != null ? app.getEjbState(componentName, componentClass).timerService : null;
  }
  

  public static Map<Object, Object> getEjbTimeoutInterceptors(Object du, String componentName, Class<?> componentClass) {
    DeployedApplication app = getApplication(du);
    return app != null ? app.getEjbState(componentName, componentClass).timeoutInterceptors : null;
  }

  public static boolean isReloadInProgress(Object key) {
    DeployedApplication app = getApplication(key);
    return app != null && app.isReloadInProgress();
  }

  public static boolean isComponentChanged(Object key, String componentClassName) {
    DeployedApplication app = getApplication(key);
    return app != null && app.isClassChanged(componentClassName);
  }

  /**
   * Every call starts a new daemon thread and returns a concurrent map that callers fill with
   * stuck controllers; the thread only reads the map's size and keys.
   */
  public static Map<Object, Boolean> getStuckMonitor() {
    final Map<Object, Boolean> stuck = new ConcurrentHashMap<Object, Boolean>();
    Runnable r = new Runnable() {
      private int lastCount = 0;
      private long lastTime = System.currentTimeMillis();
      public void run() {
        while (true) {
          try {
            Thread.sleep(1000);

            // The size is sampled once a second, and any change restarts the 30-second quiet
            // timer.
            int newCount = stuck.size();
            if (newCount != lastCount) {
              lastCount = newCount;
              lastTime = System.currentTimeMillis();
              continue;
            }

            // After 30 unchanged seconds it logs, then moves lastTime 60 s ahead, so the next log
            // waits at least 90 s. For example, with no change since t=0 it logs at about t=31 s,
            // sets lastTime to 91 s, and logs next after t=121 s. An empty map that stays empty is
            // logged as well.
            if (lastTime + 30000 < System.currentTimeMillis()) {
              lastTime = System.currentTimeMillis() + 60000;
              LoggerFactory.getLogger("JBoss-EJB").info("Stuck count " + stuck.size());
              for (Iterator<?> it = stuck.keySet().iterator(); it.hasNext();) {
                // A key that is not a JrServiceController throws here; the catch below logs it at
                // debug level and the loop keeps running.
                JrServiceController service = (JrServiceController)it.next();
                log.info("Stuck {}", service.jrDebug());
              }
            }
          } catch (Exception e) {
            log.debug("failed to count stuck services", e);
          }
        }
      }
    };
    Thread t = new Thread(r);
    t.setName("rebel-jboss stuck deployments");
    t.setDaemon(true);
    t.start();
    return stuck;
  }

  public static void enterReinject() {
    // Calls must be paired with exitReinject so that isReinjecting reflects the current state.
    MonitorUtil.enter(REINJECT_KEY);
  }

  public static void exitReinject() {
    MonitorUtil.exit(REINJECT_KEY);
  }

  public static boolean isReinjecting() {
    return MonitorUtil.isActive(REINJECT_KEY);
  }

  /**
   * Synchronized on the class, the same lock used by registerProcessor and getDeployment.
   */
  public static synchronized void registerDeployment(JrDeploymentUnit unit, Object deployment) {
    DeployedApplication app = getApplication(unit);
    if (app != null) {
      app.registerWebDeployment(unit, deployment);
    }
  }
  public static synchronized Object getDeployment(JrDeploymentUnit unit) {
    DeployedApplication app = getApplication(unit);
    Object webDeployment = app != null ? app.getWebDeployment(unit) : null;
    // Warns both when no application exists and when no web deployment was registered for this
    // unit, and returns null in either case.
    if (webDeployment == null) {
      log.warn("deployment not registered for " + unit);
    }
    return webDeployment;
  }
}
