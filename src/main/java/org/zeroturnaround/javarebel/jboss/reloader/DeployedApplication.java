/*
 * Tracks one deployed JBoss application and re-runs its EJB deployment processors when its classes
 * change. Class-reload events go to markChanged, which records changed classes that belong to the
 * application. Each incoming request calls reloadApplication, which is throttled by the check
 * interval. It refreshes view services and EJB component services, and runs reloadEJB when EJB
 * reloading is enabled, deployment has finished and the watcher reports changed class files.
 * reloadEJB cleans state, replays the processors, commits the component state gathered through
 * registerComponent, reinjects servlets and shuts down old services. The register methods fill the
 * shared collections during deployment, and undeploy detaches the listeners and clears most of
 * them.
 */
package org.zeroturnaround.javarebel.jboss.reloader;

import static org.zeroturnaround.javarebel.integration.util.MiscUtil.identityToString;
import static org.zeroturnaround.javarebel.integration.util.MiscUtil.objectEquals;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.zeroturnaround.javarebel.ConfigurationFactory;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.RebelServletContext;
import org.zeroturnaround.javarebel.RebelSource;
import org.zeroturnaround.javarebel.RebelXmlIntegrationFactory;
import org.zeroturnaround.javarebel.ReloaderFactory;
import org.zeroturnaround.javarebel.RequestIntegrationFactory;
import org.zeroturnaround.javarebel.StopWatch;
import org.zeroturnaround.javarebel.integration.generic.ClassEventListenerAdapter;
import org.zeroturnaround.javarebel.integration.generic.RequestListenerAdapter;
import org.zeroturnaround.javarebel.integration.util.RequestListenerUtil;
import org.zeroturnaround.javarebel.integration.util.WeakUtil;
import org.zeroturnaround.javarebel.jboss.JbossPlugin;
import org.zeroturnaround.javarebel.jboss.base.JrDeploymentUnit;
import org.zeroturnaround.javarebel.jboss.base.JrEJBComponentCreateService;
import org.zeroturnaround.javarebel.jboss.base.JrModule;
import org.zeroturnaround.javarebel.jboss.ejb.JrDeploymentUnitProcessorUtil;
import org.zeroturnaround.javarebel.jboss.ejb.JrJBossContextConfig;
import org.zeroturnaround.javarebel.jboss.ejb.JrServiceRegistration;
import org.zeroturnaround.javarebel.jboss.ejb.JrServletReinjector;
import org.zeroturnaround.javarebel.jboss.ejb.JrStandardContext;
import org.zeroturnaround.javarebel.jboss.ejb.JrStateCleaner;
import org.zeroturnaround.javarebel.jboss.ejb.JrStateCleanerProvider;
import org.zeroturnaround.javarebel.jboss.reloader.service.ServiceInstallListener;
import org.zeroturnaround.javarebel.jboss.reloader.service.ServletContainerInitializerManager;
import org.zeroturnaround.javarebel.support.ResourceUtils;
import org.zeroturnaround.javarebel.watcher.MultiWatcher;

/**
 * One instance per deployment unit; the constructor registers class-reload and request listeners,
 * so undeploy is what detaches them again.
 */
public final class DeployedApplication {
  private static final Logger log = LoggerFactory.getLogger("JBoss-EJB");

  /**
   * Read once when the class loads; it is compared against System.currentTimeMillis, so it is in
   * milliseconds, and it throttles both reloadApplication and the scan in checkDirty.
   */
  private static final int CHECK_INTERVAL = ConfigurationFactory.getInstance().getCheckInterval();

  private final JrDeploymentUnit jrDeploymentUnit;

  private final ServiceInstallListener serviceInstallListener;

  /**
   * Insertion-ordered, so processors see phase contexts in registration order; undeploy empties
   * it, and runDeployProcessors checks for that to stop early.
   */
  private final Set<Object> phaseContextSet = Collections.synchronizedSet(new LinkedHashSet<Object>());
  /**
   * Committed component state, consulted by getEjbState only after reloadingEjbStateMap has no
   * entry.
   */
  private final Map<ComponentKey, EjbStateHolder> ejbStateMap = Collections.synchronizedMap(new HashMap<ComponentKey, EjbStateHolder>());
  /**
   * Not wrapped in a synchronized map; it is filled by registerComponent only while a reload is in
   * progress, cleared before and after each reload, and merged into ejbStateMap by commit.
   */
  private final Map<ComponentKey, EjbStateHolder> reloadingEjbStateMap = new HashMap<ComponentKey, EjbStateHolder>();
  /**
   * Cleaners cleaned unconditionally before every EJB reload.
   */
  private final Set<JrStateCleaner> jrStateCleanerSet = Collections.synchronizedSet(new HashSet<JrStateCleaner>());
  /**
   * Cleaners per class, cleaned only when their class is in changedClasses; any that are
   * JrServiceRegistration are shut down after every reload.
   */
  private final Map<Class<?>, Set<JrStateCleaner>> jrStateCleanerMap = Collections.synchronizedMap(new HashMap<Class<?>, Set<JrStateCleaner>>());
  private final Set<JrServletReinjector> servlets = Collections.synchronizedSet(new HashSet<JrServletReinjector>());
  private final Set<RebelServletContext> servletContexts = Collections.synchronizedSet(new HashSet<RebelServletContext>());
  /**
   * Filled by markChanged, read by beforeEjbReloading, and cleared in afterEjbReloading and
   * undeploy.
   */
  private final Set<Class<?>> changedClasses = Collections.synchronizedSet(WeakUtil.<Class<?>>createWeakHashSet());
  private final Set<ViewServiceReloader> viewServiceReloaders = Collections.synchronizedSet(new LinkedHashSet<ViewServiceReloader>());
  private final Set<JrEJBComponentCreateService> ejbComponentServices = Collections.synchronizedSet(new LinkedHashSet<JrEJBComponentCreateService>());
  /**
   * Class name to the exact Class object; markChanged compares by identity, so another class
   * loaded under the same name does not match.
   */
  private final Map<String, Class<?>> applicationRelevantClasses = Collections.synchronizedMap(new HashMap<String, Class<?>>());
  /**
   * Identity map, so two deployment units that are equal but distinct objects get separate
   * entries.
   */
  private final Map<JrDeploymentUnit, Object> webDeployments = Collections.synchronizedMap(new IdentityHashMap<JrDeploymentUnit, Object>());

  private final RebelSourcesWatcher fsWatcher = new RebelSourcesWatcher();
  private final JaxwsReloader jaxwsReloader = new JaxwsReloader();
  private final JaxrsReloader jaxrsReloader = new JaxrsReloader();
  /**
   * Set around each processor run so code running on the same thread can ask
   * getDeployingProcessorId which processor is deploying; null at all other times.
   */
  private final ThreadLocal<String> deployingProcessorId = new ThreadLocal<String>();

  private final ServletContainerInitializerManager containerInitializerManager = new ServletContainerInitializerManager();
  public void notifyRerunServletContainerInitializers() {
      containerInitializerManager.setRerunNeeded();
  }

  /**
   * Only ever raised by the request listener through |=, so once a request arrives for a
   * registered servlet context it stays true.
   */
  private volatile boolean hasIntegration = false;
  private volatile boolean deploymentDone = false;
  private volatile boolean reloadInProgress = false;
  private volatile boolean isDirty = false;
  /**
   * Both timestamps start at construction, so the first scan and the first refresh happen only
   * after one full interval.
   */
  private volatile long lastScan = System.currentTimeMillis();
  private volatile Object webInjectionContainer = null;
  private volatile long lastRefresh = System.currentTimeMillis();

  public DeployedApplication(JrDeploymentUnit jrDeploymentUnit, ServiceInstallListener installListener) {
    this.jrDeploymentUnit = jrDeploymentUnit;
    this.serviceInstallListener = installListener;
    ReloaderFactory.getInstance().addClassReloadListener(cel.weak);
    RequestIntegrationFactory.getInstance().addRequestListener(RequestListenerUtil.bindContextClassLoader(rl));
  }

  /**
   * Every class event, whatever its type, goes to markChanged, which decides whether the class
   * concerns this application.
   */
  private final ClassEventListenerAdapter cel = new ClassEventListenerAdapter(0) {
    @Override
    public void onClassEvent(int eventType, Class<?> klass) throws Exception {
      markChanged(klass);
    }
  };

  /**
   * On each raw request: records whether the request's context is one of ours, refreshes JAX-RS
   * paths, resets JAX-WS deployments, then attempts a throttled reload.
   */
  private final RequestListenerAdapter rl = new RequestListenerAdapter(-3) {
    @Override
    public boolean rawRequest(Object context, Object request, Object response) throws Exception {
      hasIntegration |= servletContexts.contains(context);

      jaxrsReloader.updateApplicationPaths();

      jaxwsReloader.resetDeployments();
      reloadApplication();
      return false;
    }
  };

  /**
   * Returns at once when JBossReloader has no processor util yet, because runDeployProcessors
   * needs it to invoke the processors.
   */
  public void reloadApplication() {
    if (JBossReloader.getDeploymentUnitProcessorUtil() == null) {
      return;
    }

    // With an interval of 1000 ms, a call 400 ms after the last refresh returns without doing any
    // work.
    if (lastRefresh + CHECK_INTERVAL > System.currentTimeMillis()) {
      return;
    }
    lastRefresh = System.currentTimeMillis();


    StopWatch sw = log.createStopWatch("DeployedApplication#reloadApplication");
    try {
      fsWatcher.update();
      // Locks on this, the same monitor as the synchronized checkDirty, so two requests cannot run
      // the reload steps at the same time.
      synchronized (this) {
        // View services and component services are refreshed on every non-throttled pass, even
        // when no EJB reload follows.
        for (ViewServiceReloader viewServiceReloader : getViewServiceReloaders()) {
          viewServiceReloader.reloadView();
        }

        for (JrEJBComponentCreateService service : getEJBComponentCreateServices()) {
          service.reload();
        }

        // shouldReload clears the dirty flag when it returns true, so it is evaluated last; while
        // reloading is disabled or already running, the flag is left set for a later pass.
        if (!JbossPlugin.EJB_RELOADING_ENABLED || isReloadInProgress() || !shouldReload()) {
          return;
        }

        reloadEJB();

        // Runs only after a successful EJB reload and receives every registered servlet context.
        containerInitializerManager.rerunServletContainerInitializers(servletContexts);
      }
    } finally {
      sw.stop();
    }
  }

  /**
   * The order matters: reloadInProgress is raised first so registerComponent records state and
   * scanRebelPaths takes its partial-reload path, and the install listener is enabled so await can
   * wait for services the processors install; both are reset in finally even when a step throws.
   */
  private void reloadEJB() {
    setReloadInProgress(true);
    serviceInstallListener.setEnabled(true);
    try {
      log.info("reloading EJB's in the '{}' application", getName());

      beforeEjbReloading();

      StopWatch sw = log.createStopWatch("DeployedApplication#runDeployProcessors");
      try {
        runDeployProcessors();

        // Blocks until the install listener reports the services started by the replayed
        // processors, before any post-processing touches them.
        serviceInstallListener.await();
      } finally {
        sw.stop();
      }

      // commit must come before afterEjbReloading, which clears reloadingEjbStateMap; without it
      // the newly registered component state would be lost.
      runPostProcessorActions();
      commit();
      reloadProxy();
      jaxrsReloader.loadNewClasses();
      afterEjbReloading();

      log.info("finished reloading EJB's in the '{}' application", getName());
    } finally {
      serviceInstallListener.setEnabled(false);
      setReloadInProgress(false);
    }
  }

  /**
   * For each web deployment that is a JrJBossContextConfig, removes the list of added filter names
   * from the unit's attachments and starts those filters on the context; because the attachment is
   * removed, a second call finds nothing to start.
   */
  private void runPostProcessorActions() {
    // Iterates a copy, so registerWebDeployment can run meanwhile without breaking the loop.
    for (Map.Entry<JrDeploymentUnit, Object> entry : getWebDeployments().entrySet()) {
      Object deployment = entry.getValue();
      if (deployment instanceof JrJBossContextConfig) {
        JrJBossContextConfig contextConfig = (JrJBossContextConfig) deployment;
        @SuppressWarnings("unchecked")
        List<String> addedFilterNames = (List<String>) entry.getKey().removeAttachment(contextConfig.jrGetAddedFilterAttachmentKey());
        Object context = contextConfig.jrGetContext();
        if (context instanceof JrStandardContext) {
          ((JrStandardContext) context).jrStartAddedFilters(addedFilterNames);
        }
      }
    }
  }

  private Map<JrDeploymentUnit, Object> getWebDeployments() {
    // Iterating a synchronizedMap needs its lock, so the copy is taken while holding it.
    synchronized (webDeployments) {
      return new HashMap<JrDeploymentUnit, Object>(webDeployments);
    }
  }

  public String getDeployingProcessorId() {
    return deployingProcessorId.get();
  }

  /**
   * The outer loop follows JBossReloader's processor order and the inner loop visits each phase
   * context; shouldRun filters by subsystem, and each failure is logged per pair, so one broken
   * processor does not stop the others.
   */
  private void runDeployProcessors() {
    final JrDeploymentUnitProcessorUtil util = JBossReloader.getDeploymentUnitProcessorUtil();
    for (DeploymentProcessorHolder holder : JBossReloader.getProcessors()) {
      log.trace("Re-running processor: {} {} {}", holder.phase, holder.order, identityToString(holder.deploymentUnitProcessor));
      deployingProcessorId.set(identityToString(holder.deploymentUnitProcessor));
      try {
        for (Object phaseContext : phaseContextSet) {
          try {
            if (util.shouldRun(holder.subsystemName, phaseContext)) {
              util.invokeDeploy(holder.deploymentUnitProcessor, phaseContext);
            }
          } catch (Exception e) {
            log.error("can't re-run {}", holder.deploymentUnitProcessor, e);
          }
          // An undeploy during the reload empties the set; the break leaves only the inner loop,
          // but later processors then iterate an empty set and do nothing.
          if (phaseContextSet.size() == 0) {
            log.info("Undeploy has occurred, stop the reload");
            break;
          }
        }
      } finally {
        // Reset in finally so the id never outlives the processor run, even when a deploy throws.
        deployingProcessorId.set(null);
      }
    }
  }

  /**
   * @return true if application is dirty
   */
  private synchronized boolean checkDirty() {
    // The dirty flag is sticky: once set it stays true until shouldReload consumes it, and the
    // file system is rescanned at most once per interval.
    if (isDirty) {
      return true;
    }
    if (lastScan + CHECK_INTERVAL < System.currentTimeMillis()) {
      Object changeExample = null;
      // Holds the changed-files set's monitor across the update and the read, so the logged sample
      // comes from that same update.
      synchronized (fsWatcher.getChangedClassFiles()) {
        fsWatcher.update();
        if (!fsWatcher.getChangedClassFiles().isEmpty()) {
          changeExample = fsWatcher.getChangedClassFiles().iterator().next();
        }
      }
      lastScan = System.currentTimeMillis();
      if (changeExample != null && log.isInfoEnabled()) {
        log.info("Will refresh '{}' because of {}", getName(), changeExample);
      }
      // Dirty only when the scan found at least one changed class file; a scan that finds none
      // clears the flag.
      isDirty = changeExample != null;
    }
    return isDirty;
  }

  /**
   * False while a reload runs; otherwise it may trigger a scan and reports whether nothing is
   * pending, without consuming the dirty flag.
   */
  public boolean reloadDone() {
    if (isReloadInProgress()) {
      return false;
    }
    checkDirty();
    return !isDirty;
  }

  public boolean shouldReload() {
    // Needs enableEjbReloading to have been called, at least one phase context to replay and at
    // least one unconditional cleaner.
    if (!deploymentDone || phaseContextSet.isEmpty() || jrStateCleanerSet.isEmpty()) {
      return false;
    }
    // Consumes the flag, so each detected change yields true only once.
    if (checkDirty()) {
      isDirty = false;
      return true;
    }
    return false;
  }

  /**
   * Clears shared state first, then per-class state for changed classes, and empties the reloading
   * map so this reload's registerComponent calls start from nothing.
   */
  private void beforeEjbReloading() {
    synchronized (jrStateCleanerSet) {
      for (JrStateCleaner jrStateCleaner : jrStateCleanerSet) {
        jrStateCleaner.clean();
      }
    }

    // clean bean pool if bean class are changed
    synchronized (jrStateCleanerMap) {
      for (Map.Entry<Class<?>, Set<JrStateCleaner>> entry : jrStateCleanerMap.entrySet()) {
        if (changedClasses.contains(entry.getKey())) {
          log.info("Clean because of class change '{}'", entry.getKey());
          for (JrStateCleaner jrStateCleaner : entry.getValue()) {
            jrStateCleaner.clean();
          }
        }
      }
    }

    reloadingEjbStateMap.clear();
  }

  private void afterEjbReloading() {
    {
      // Registrations are gathered while holding the map's lock and shut down after it is
      // released.
      List<JrServiceRegistration> all = new ArrayList<JrServiceRegistration>();
      synchronized (jrStateCleanerMap) {
        for (Map.Entry<Class<?>, Set<JrStateCleaner>> entry : jrStateCleanerMap.entrySet()) {
          for (JrStateCleaner jrStateCleaner : entry.getValue()) {
            if (jrStateCleaner instanceof JrServiceRegistration) {
              all.add((JrServiceRegistration) jrStateCleaner);
            }
          }
        }
      }
      log.info("Shutdown {} old services", all.size());
      for (JrServiceRegistration jrStateCleaner : all) {
        jrStateCleaner.jrShutdown();
      }
    }

    // Clearing the changed classes and the watcher means the next checkDirty only reports changes
    // made after this reload.
    changedClasses.clear();

    fsWatcher.clear();
    reloadingEjbStateMap.clear();
  }

  public void registerDeploymentPhaseContext(Object phaseContext) {
    phaseContextSet.add(phaseContext);
  }

  /**
   * The target may be a JrStateCleanerProvider or a JrStateCleaner itself; see the private
   * overload.
   */
  public void registerStateCleaner(Object target) {
    registerStateCleaner(jrStateCleanerSet, target);
  }

  public void registerStateCleaner(Class<?> klass, Object target) {
    // Recording the class lets markChanged recognise this exact Class object as part of the
    // application.
    applicationRelevantClasses.put(klass.getName(), klass);
    synchronized (jrStateCleanerMap) {
      Set<JrStateCleaner> list = jrStateCleanerMap.get(klass);
      // The per-class set is created on first use; being a HashSet, registering an equal cleaner
      // twice keeps one entry.
      if (list == null) {
        list = new HashSet<JrStateCleaner>();
        jrStateCleanerMap.put(klass, list);
      }
      registerStateCleaner(list, target);
    }
  }

  /**
   * A provider's cleaner takes priority; any other target adds nothing, and the error is logged
   * only when EJB reloading is enabled.
   */
  private void registerStateCleaner(Set<JrStateCleaner> clearers, Object target) {
    JrStateCleaner clearer = null;
    if (target instanceof JrStateCleanerProvider) {
      clearer = ((JrStateCleanerProvider) target).getJrStateCleaner();
    } else if (target instanceof JrStateCleaner) {
      clearer = (JrStateCleaner) target;
    }
    if (clearer != null) {
      clearers.add(clearer);
    } else if (JbossPlugin.EJB_RELOADING_ENABLED) {
      log.error(new IllegalArgumentException(identityToString(target) + " is not a state cleaner"));
    }
  }

  /**
   * Until this is called, shouldReload always returns false.
   */
  public void enableEjbReloading() {
    deploymentDone = true;
  }

  public String getName() {
    return jrDeploymentUnit.getName();
  }

  /**
   * Ignored outside a reload; during one it records the component's lifecycle objects under a
   * name-and-class key, and a null name or class makes ComponentKey throw
   * IllegalArgumentException.
   */
  public void registerComponent(String componentName, Class<?> componentClass, Object postConstruct, Object preDestroy, Map<Object, Object> componentInterceptors, Object timerService, Map<Object, Object> timeoutInterceptors) {
    if (!isReloadInProgress()) {
      return;
    }
    EjbStateHolder holder = new EjbStateHolder(postConstruct, preDestroy, componentInterceptors, timerService, timeoutInterceptors, true);
    reloadingEjbStateMap.put(new ComponentKey(componentName, componentClass), holder);
    applicationRelevantClasses.put(componentClass.getName(), componentClass);
    log.trace("created component for key {} {}", componentName, identityToString(componentClass));
  }

  /**
   * Returns a map from relative class file path to file path to load from, or null; the first
   * branch handles rebel.xml sources and the second an exploded directory.
   */
  public Map<String, String> scanRebelPaths(URL url) {
    StopWatch sw = log.createStopWatch("DeployedApplication#scanRebelPaths");
    try {
      boolean addWatching = fsWatcher.addWatching(url);

      RebelSource[] sources = RebelXmlIntegrationFactory.getInstance().getRebelClassPathSources(url);
      if (sources != null) {
        HashMap<String, String> classMap = new HashMap<String, String>();
        log.info("Rebel scanning classes from '{}'", url);
        // Sources are watched only when fsWatcher.addWatching returned true for this URL.
        if (addWatching) {
          for (RebelSource source : sources) {
            fsWatcher.startWatching(source);
            log.info("Register '{}' with dir '{}'", getName(), source.getDir());
          }
        }
        // Outside a reload every watched path accepted by the source is taken; when two sources
        // both hold com/a/B.class, the first one wins and the second is only counted in
        // similarNum.
        for (RebelSource source : sources) {
          if (!isReloadInProgress()) {
            // first start scanning, add all from watcher
            File rebelDir = source.getDir();
            MultiWatcher mw = fsWatcher.findWatcher(rebelDir);
            Set<String> rebelPaths = mw.getPaths();

            log.info("scanning rebel source '{}' got '{}' entries", rebelDir, rebelPaths.size());

            int classesNum = 0;
            int similarNum = 0;
            for (String filePath : rebelPaths) {
              if (source.acceptPath(filePath)) {
                if (classMap.containsKey(filePath)) {
                  similarNum++;
                  continue;
                }
                classMap.put(filePath, new File(rebelDir, filePath).getPath());
                classesNum++;
              }
            }
            if (similarNum > 0) {
              log.warn("{} similar class file path names found!", similarNum);
            }

            log.info("scanned rebel source '{}' loaded '{}' classes", rebelDir, classesNum);
          } else {
            // partial reload
            // first take modified and add to map directly
            Set<String> paths = fsWatcher.getChangedClassFilesMap().get(source.getDir());
            log.info("re-scanning rebel source '{}' got '{}' entries", source.getDir(), paths.size());
            for (String filePath : paths) {
              if (source.acceptPath(filePath)) {
                classMap.put(filePath, new File(source.getDir(), filePath).getPath());
              }
            }
            // second take changed for example rebel.xml, don't take from parents, detect real changed files from file system
            Set<String> trySet = new HashSet<String>(fsWatcher.getChangedClassFiles());
            trySet.removeAll(paths);
            for (String filePath : trySet) {
              if (source.acceptPath(filePath)) {
                File extra = new File(source.getDir(), filePath);
                if (extra.exists()) {
                  log.info("adding re-scanning extra from child detection '{}'", filePath);
                  classMap.put(filePath, extra.getPath());
                }
              }
            }
          }
        }
        return classMap;
      } else {
        // The first time an exploded URL is seen it is only put under watch and null is returned;
        // outside a reload, or when the URL is not a directory, null is returned too.
        if (addWatching) {
          log.info("Skip rebel scanning classes from '{}'", url);
          File explodedDir = ResourceUtils.getFile(url);
          if (explodedDir.isDirectory()) {
            fsWatcher.startWatching(explodedDir);
            log.info("Register '{}' with exploded dir '{}'", getName(), explodedDir);
          }
          return null;
        } else if (!isReloadInProgress()) {
          return null;
        }
        File explodedDir = ResourceUtils.getFile(url);
        if (!explodedDir.isDirectory()) {
          return null;
        }
        // Same two steps as the rebel branch, but without the acceptPath filter.
        Set<String> paths = fsWatcher.getChangedClassFilesMap().get(explodedDir);
        HashMap<String, String> classMap = new HashMap<String, String>();
        log.info("re-scanning exploded source '{}' got '{}' entries", explodedDir, paths.size());
        for (String filePath : paths) {
          classMap.put(filePath, new File(explodedDir, filePath).getPath());
        }

        // second take changed for example rebel.xml, don't take from parents, detect real changed files from file system
        Set<String> trySet = new HashSet<String>(fsWatcher.getChangedClassFiles());
        trySet.removeAll(paths);
        for (String filePath : trySet) {
          File extra = new File(explodedDir, filePath);
          if (extra.exists()) {
            log.info("adding re-scanning exploded extra from child detection '{}'", filePath);
            classMap.put(filePath, extra.getPath());
          }
        }
        return classMap;
      }
    } finally {
      sw.stop();
    }
  }

  /**
   * Lookup order is this reload's state, then committed state; otherwise a fresh holder with all
   * nulls and a false flag is returned, whereas registerComponent builds its holders with true.
   */
  public EjbStateHolder getEjbState(String componentName, Class<?> componentClass) {
    ComponentKey key = new ComponentKey(componentName, componentClass);
    EjbStateHolder holder = reloadingEjbStateMap.get(key);
    if (holder == null) {
      holder = ejbStateMap.get(key);
    }
    if (holder == null) {
      log.trace("holder == null {} {}", componentName, identityToString(componentClass));
      return new EjbStateHolder(null, null, null, null, null, false);
    }
    return holder;
  }

  public void setReloadInProgress(boolean value) {
    reloadInProgress = value;
  }

  public boolean isReloadInProgress() {
    return reloadInProgress;
  }

  private void commit() {
    // Overwrites entries with the same key; components not re-registered keep their earlier state.
    ejbStateMap.putAll(reloadingEjbStateMap);
  }

  private void reloadProxy() {
    // Each reinjector runs on its own, so one failure is logged and the rest still run.
    for (JrServletReinjector reinjector : servlets) {
      try {
        reinjector.reinject();
      } catch (Exception e) {
        log.error("Reinject on " + identityToString(reinjector) + " failed with: " + e.getMessage(), e);
      }
    }
  }

  /**
   * Removes the listeners, shuts down the watchers and clears the state; clearing phaseContextSet
   * also makes an in-flight runDeployProcessors stop early.
   */
  public void undeploy() {
    ReloaderFactory.getInstance().removeClassReloadListener(cel.weak);
    RequestIntegrationFactory.getInstance().removeRequestListener(rl.weak);

    viewServiceReloaders.clear();

    jaxrsReloader.shutdown();

    fsWatcher.shutdown();

    phaseContextSet.clear();
    ejbStateMap.clear();
    jrStateCleanerSet.clear();

    changedClasses.clear();
    servlets.clear();
    reloadingEjbStateMap.clear();

    webInjectionContainer = null;
  }

  public boolean isClassChanged(String className) {
    // Converts a dotted name to a watcher path, for example com.acme.Foo becomes
    // com/acme/Foo.class.
    return fsWatcher.getChangedClassFiles().contains(className.replace('.', '/') + ".class");
  }

  public Set<String> getChangedClassFiles() {
    // Updates the watcher first, so the returned set includes the latest file changes.
    fsWatcher.update();
    return fsWatcher.getChangedClassFiles();
  }

  public void registerServletInstance(JrServletReinjector servlet) {
    servlets.add(servlet);
  }

  public void setWebInjectionContainer(Object webInjectionContainer) {
    this.webInjectionContainer = webInjectionContainer;
  }

  public Object getWebInjectionContainer() {
    return webInjectionContainer;
  }

  private void markChanged(Class<?> klass) {
    // A class counts when it is the same object registered by name, or when one of this unit's
    // module class loaders loaded it.
    if (applicationRelevantClasses.get(klass.getName()) == klass || isLoadedByThis(klass)) {
      // Collects the cleaner-map keys that are klass itself, or subtypes of klass for which
      // isReloadingClass returns false; klass is added only when something matched, so a relevant
      // class with no such key records nothing.
      List<Class<?>> classes = getMatchingFromStateCleanerMap(klass);
      if (!classes.isEmpty()) {
        classes.add(klass);
      }
      changedClasses.addAll(classes);
      for (Class<?> foundClass : classes) {
        // For example, with interface Svc changed and key SvcImpl, both SvcImpl and Svc are marked
        // and their .class paths are added, which makes the next checkDirty scan report dirty.
        fsWatcher.getChangedClassFiles().add(foundClass.getName().replace('.', '/') + ".class");
      }
      log.trace("Detected change in '{}' class. Application: '{}'", identityToString(klass), getName());
    }
  }

  /**
   * Compares klass's class loader by identity with each JrModule among the unit's deployment
   * modules, and returns false when none matches.
   */
  private boolean isLoadedByThis(Class<?> klass) {
    StopWatch sw = log.createStopWatch("DeployedApplication#isLoadedByThis");
    try {
      ClassLoader cl = klass.getClassLoader();
      Set<Object> modules = JBossReloader.getAllDeploymentModules(jrDeploymentUnit);
      for (Object module : modules) {
        if (module instanceof JrModule) {
          if (cl == ((JrModule) module).getClassLoader()) {
            return true;
          }
        }
      }
      return false;
    } finally {
      sw.stop();
    }
  }

  private List<Class<?>> getMatchingFromStateCleanerMap(Class<?> klass) {
    List<Class<?>> match = new ArrayList<Class<?>>(1);
    synchronized (jrStateCleanerMap) {
      for (Class<?> candidate : jrStateCleanerMap.keySet()) {
        if (klass == candidate || (!ReloaderFactory.getInstance().isReloadingClass(candidate) && klass.isAssignableFrom(candidate))) {
          match.add(candidate);
        }
      }
    }
    return match;
  }

  public void addViewServiceReloaders(ViewServiceReloader reloader) {
    viewServiceReloaders.add(reloader);
  }

  public List<ViewServiceReloader> getViewServiceReloaders() {
    // Returns a copy so callers can iterate without holding the set's lock while concurrent
    // registrations continue.
    return new ArrayList<ViewServiceReloader>(viewServiceReloaders);
  }

  public JaxwsReloader getJaxwsReloader() {
    return jaxwsReloader;
  }

  public void registerServletContext(RebelServletContext servletContext) {
    servletContexts.add(servletContext);
  }

  public void registerEJBComponentCreateService(JrEJBComponentCreateService svc) {
    ejbComponentServices.add(svc);
  }

  public List<JrEJBComponentCreateService> getEJBComponentCreateServices() {
    // Returns a copy so reloadApplication can iterate the services while new ones are still being
    // registered.
    return new ArrayList<JrEJBComponentCreateService>(ejbComponentServices);
  }

  public void registerWebDeployment(JrDeploymentUnit unit, Object deployment) {
    webDeployments.put(unit, deployment);
    log.trace("registered deployment '{}' -> '{}'", unit, deployment);
  }

  public void setRebelServletContainerInitializers(Map<?, Set<Class<?>>> initializers) {
    containerInitializerManager.setServletContainerInitializers(initializers);
  }

  public Object getWebDeployment(JrDeploymentUnit unit) {
    return webDeployments.get(unit);
  }

  public JaxrsReloader getJaxrsReloader() {
    return jaxrsReloader;
  }

  public boolean hasIntegration() {
    return hasIntegration;
  }

  public ServiceInstallListener getServiceInstallListener() {
    return serviceInstallListener;
  }

  @Override
  public String toString() {
    return String.format("%s '%s'", identityToString(this), getName());
  }

  /**
   * Identifies a component by name and class together; nulls are rejected in the constructor, so
   * hashCode can use both fields without a null check.
   */
  private static class ComponentKey {
    private final String componentName;
    private final Class<?> componentClass;

    private ComponentKey(String componentName, Class<?> componentClass) {
      if (componentName == null || componentClass == null) {
        throw new IllegalArgumentException();
      }
      this.componentName = componentName;
      this.componentClass = componentClass;
    }

    public boolean equals(Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;

      ComponentKey that = (ComponentKey) o;

      return objectEquals(componentClass, that.componentClass)
        && objectEquals(componentName, that.componentName);
    }

    public int hashCode() {
      // Combines the same two fields that equals compares, keeping equal keys in the same hash
      // bucket.
      return 31 * componentName.hashCode() + componentClass.hashCode();
    }
  }
}
