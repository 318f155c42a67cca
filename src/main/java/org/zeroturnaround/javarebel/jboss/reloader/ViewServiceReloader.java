/*
 * Reloads an EJB view when its component class or view class hierarchy changes. The constructor
 * registers a listener on both classes that only marks the reloader dirty. A later call to
 * reloadView then runs the reload chain once: configuration, view service, component view, default
 * instance factory, and every registered view instance. While that chain runs, isReloading returns
 * true on the running thread.
 */
package org.zeroturnaround.javarebel.jboss.reloader;

import java.util.Set;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.ReloaderFactory;
import org.zeroturnaround.javarebel.StopWatch;
import org.zeroturnaround.javarebel.integration.generic.ClassEventListenerAdapter;
import org.zeroturnaround.javarebel.integration.util.WeakUtil;
import org.zeroturnaround.javarebel.jboss.base.JrDefaultViewInstanceFactory;
import org.zeroturnaround.javarebel.jboss.base.JrViewInstance;
import org.zeroturnaround.javarebel.jboss.ejb.JrComponentView;
import org.zeroturnaround.javarebel.jboss.ejb.JrViewConfiguration;
import org.zeroturnaround.javarebel.jboss.ejb.JrViewService;

public class ViewServiceReloader {
  
  private static final Logger log = LoggerFactory.getLogger("JBoss7");

  private final JrViewService viewService;
  private final JrViewConfiguration viewConfiguration;
  private final JrDefaultViewInstanceFactory viewInstanceFactory;
  /**
   * Held in a weak set, so registering an instance does not keep it from being garbage collected.
   */
  private final Set<JrViewInstance> viewInstances = WeakUtil.createWeakHashSet();
  private final Class<?> componentClass;
  private final Class<?> viewClass;
  
  /**
   * Volatile because the class event listener sets it, possibly on another thread, and reloadView
   * reads it.
   */
  private volatile boolean dirty;
  
  private final ClassEventListenerAdapter cel = new ClassEventListenerAdapter() {
    public void onClassEvent(int eventType, Class<?> klass) throws Exception {
      dirty = true;
    }
  };
  
  /**
   * The flag is per thread, so isReloading is true only on the thread running doReloadView.
   */
  private static final ThreadLocal<Boolean> reloading = new ThreadLocal<Boolean>();

  public ViewServiceReloader(JrViewService viewService, JrViewConfiguration viewConfiguration, Class<?> viewClass) {
    this.viewService = viewService;
    this.viewConfiguration = viewConfiguration;
    this.componentClass = viewService.jrGetComponentClass();
    this.viewClass = viewClass;
    Object viewInstanceFactory = viewService.jrGetViewInstanceFactory();
    // Only a JrDefaultViewInstanceFactory is kept; otherwise the field is null and the factory
    // step of the reload is skipped.
    if (viewInstanceFactory instanceof JrDefaultViewInstanceFactory) {
      this.viewInstanceFactory = (JrDefaultViewInstanceFactory) viewInstanceFactory;
    } else {
      this.viewInstanceFactory = null;
    }
    ReloaderFactory.getInstance().addHierarchyReloadListener(componentClass, cel.weak);
    ReloaderFactory.getInstance().addHierarchyReloadListener(viewClass, cel.weak);
  }

  public boolean reloadView() {
    if (dirty) {
      doReloadView();
    }
    // Returns false whether or not a reload ran.
    return false;
  }

  private void doReloadView() {
    StopWatch sw = log.createStopWatch("ViewServiceReloader#doReloadView");
    reloading.set(true);
    try {
      log.info("Reloading view {} of component {}", viewClass, componentClass);
      // Clearing the flag before the reload steps means a class change that arrives mid-reload
      // sets it again and triggers another reload on the next call.
      this.dirty = false;
      if (viewConfiguration != null) {
        viewConfiguration.reload();
      }
      viewService.reload();
      JrComponentView view = viewService.jrGetView();
      if (view != null) {
        view.reload();
      }
      if (viewInstanceFactory != null) {
        viewInstanceFactory.jrReload(viewClass);
      }
      for (JrViewInstance viewInstance : viewInstances) {
        viewInstance.jrReload();
      }
    } finally {
      // Removing the flag in finally keeps it from staying set on this thread when a reload step
      // throws.
      reloading.remove();
      sw.stop();
    }
  }

  public void registerViewInstance(Object viewInstance) {
    if (viewInstance instanceof JrViewInstance) {
      viewInstances.add((JrViewInstance) viewInstance);
    }
  }

  public static boolean isReloading() {
    return reloading.get() != null;
  }

}
