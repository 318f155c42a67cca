/*
 * Records EJB components by class and RESTEasy scanner registrations by deployment, then feeds
 * changed classes back to those scanners so that new JAX-RS providers and resources are picked up.
 * The static onNewEjbComponent routes each component to the instance owned by its deployment,
 * which stores an EjbInfo under the component class. loadNewClasses walks every registered scanner
 * holder, turns the deployment's changed class-file paths into class names, and loads them with
 * the holder's class loader. Each loaded class is then reported as a provider, as a JNDI resource
 * when an EJB is recorded for it, or as a plain resource. shutdown empties all three collections.
 */
package org.zeroturnaround.javarebel.jboss.reloader;

import java.lang.annotation.Annotation;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.zeroturnaround.bundled.javassist.Modifier;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.ReloaderFactory;
import org.zeroturnaround.javarebel.integration.util.MiscUtil;
import org.zeroturnaround.javarebel.jaxrs.JrResteasyScannerListener;

public class JaxrsReloader {
  
  private static Logger log = LoggerFactory.getLogger("JBoss-JAXRS");

  /**
   * Keyed by component class, with one synchronized set of EjbInfo per class; getInfosOf creates
   * the sets lazily.
   */
  private final Map<Class<?>, Set<EjbInfo>> infos = Collections.synchronizedMap(new HashMap<Class<?>, Set<EjbInfo>>());
  
  /**
   * The LinkedHashSet keeps insertion order, so updaters run in the order they were added, and an
   * updater equal to one already present is not added a second time.
   */
  private final Set<ApplicationPathUpdater> pathUpdaters = Collections.synchronizedSet(new LinkedHashSet<ApplicationPathUpdater>());
  
  /**
   * Holders are processed by loadNewClasses in registration order.
   */
  private final Set<ResteasyScannerHolder> resteasyScanners = Collections.synchronizedSet(new LinkedHashSet<ResteasyScannerHolder>());

  public JaxrsReloader() {
  }

  public void addApplicationPathUpdater(ApplicationPathUpdater updater) {
    pathUpdaters.add(updater);
  }

  public void shutdown() {
    infos.clear();
    pathUpdaters.clear();
    resteasyScanners.clear();
  }

  
  public void registerResteasyScanner(JrResteasyScannerListener scanner, DeployedApplication deployment, ClassLoader classLoader) {
    resteasyScanners.add(new ResteasyScannerHolder(scanner, deployment, classLoader));
  }
  
  public void updateApplicationPaths() {
    // Iterating over an array snapshot means that an updater added during the loop cannot cause a
    // ConcurrentModificationException, which iterating the synchronized set directly without its
    // lock could.
    for (ApplicationPathUpdater updater : pathUpdaters.toArray(new ApplicationPathUpdater[0])) {
      updater.updateApplicationPath();
    }
  }

  public static void onNewEjbComponent(Object deploymentUnit, String applicationName, String moduleName, String componentName, Class<?> componentClass) {
    DeployedApplication deployment = JBossReloader.getApplication(deploymentUnit);
    // A unit that JBossReloader does not know is ignored, so its component is never recorded.
    if (deployment != null) {
      deployment.getJaxrsReloader().onNewEjbComponent(applicationName, moduleName, componentName, componentClass);
    }
  }
  
  private void onNewEjbComponent(String applicationName, String moduleName, String componentName, Class<?> componentClass) {
    // Only reloadable classes are recorded, so for any other class getInfosOf returns null and its
    // resource is reported as a plain resource.
    if (!ReloaderFactory.getInstance().isReloadableClass(componentClass)) {
      return;
    }

    // The set removes duplicates through EjbInfo.equals, so registering the same application,
    // module, component and class twice keeps a single entry.
    getInfosOf(componentClass, true).add(new EjbInfo(applicationName, moduleName, componentName, componentClass));
  }

  private Set<EjbInfo> getInfosOf(Class<?> componentClass, boolean createIfMissing) {
    Set<EjbInfo> set = infos.get(componentClass);
    // In lookup mode the result is null when no component was recorded, and callers must check for
    // that.
    if (!createIfMissing) {
      return set;
    }
    if (set == null) {
      // The second get under the map's own lock stops two threads from each putting a new set for
      // the same class, which would lose the entries added to the replaced set.
      synchronized (infos) {
        set = infos.get(componentClass);
        if (set == null) {
          set = Collections.synchronizedSet(new HashSet<EjbInfo>());
          infos.put(componentClass, set);
        }
      }
    }
    return set;
  }
  
  public void loadNewClasses() {
    for (ResteasyScannerHolder holder : resteasyScanners.toArray(new ResteasyScannerHolder[0])) {
      // trying to load new classes
      List<String> changedClassFiles = new ArrayList<String>(holder.app.getChangedClassFiles());
      log.info("Trying to load {} changed classes for deployment unit {}", changedClassFiles.size(), holder.app.getName());
      
      for (String fileName : changedClassFiles) {
        // Drops the six-character ".class" suffix and turns slashes into dots, so
        // "com/acme/Foo.class" becomes "com.acme.Foo" and "com/acme/Foo$Bar.class" becomes
        // "com.acme.Foo$Bar".
        String className = fileName.substring(0, fileName.length() - 6).replaceAll("/", ".");
        try {
          loadChangedClass(holder.scanner, holder.tcl, fileName, className);
        } catch (ClassNotFoundException e) {
          log.warn("Failed to load class {}", className);
        }
      }
    }
  }
  
  private void loadChangedClass(JrResteasyScannerListener listener, ClassLoader cl, String fileName, String className) throws ClassNotFoundException {
    log.info("Trying to load changed class: {} in {}", className, MiscUtil.identityToString(cl));
    Class<?> clazz = cl.loadClass(className);

    // Interfaces and abstract classes cannot be instantiated, so they are not reported as
    // providers or resources.
    if (clazz.isInterface() || Modifier.isAbstract(clazz.getModifiers())) {
      return;
    }

    // The provider check comes first, so a class carrying both Provider and Path is reported only
    // as a provider.
    if (isProvider(clazz)) {
      listener.addScannedProviderClass(clazz.getName());
    } else if (isResource(clazz)) {
      Set<EjbInfo> infos = getInfosOf(clazz, false);
      if (infos != null && !infos.isEmpty()) {
        // Iterating over a copy protects the loop from concurrent additions, and each recorded EJB
        // gives its own JNDI registration.
        for (EjbInfo info : new ArrayList<EjbInfo>(infos)) {
          listener.addScannedJndiResourceClass(clazz.getName(), getJndiName(clazz, info.componentName, info.moduleName));
        }
      } else {
        listener.addScannedResourceClass(clazz.getName());
      }
    }
  }

  private static String getJndiName(Class<?> clazz, String componentName, String moduleName) {
    // For module "web", component "OrderBean" and class com.acme.OrderBean the result is
    // "java:app/web/OrderBean;com.acme.OrderBean;true".
    String jndiName = "java:app/"+moduleName+"/" + componentName;
    jndiName += ';' + clazz.getName() + ";true";
    return jndiName;
  }

  private static boolean isProvider(Class<?> clazz) {
    return isAnnotationPresent(clazz, "jakarta.ws.rs.ext.Provider", "javax.ws.rs.ext.Provider");
  }

  private static boolean isResource(Class<?> clazz) {
    return isAnnotationPresent(clazz, "jakarta.ws.rs.Path", "javax.ws.rs.Path");
  }

  /**
   * Walks the class and its superclasses up to Object, and recurses into the interfaces at each
   * level, so annotations on superinterfaces count as well. It compares annotation type names,
   * which matches both the jakarta and the javax variant.
   */
  private static boolean isAnnotationPresent(Class<?> clazz, String jakarta, String javax) {
    while (clazz != null && clazz != Object.class) {
      for (Annotation annotation : clazz.getAnnotations()) {
        String at = annotation.annotationType().getName();
        if (at.equals(jakarta) || at.equals(javax)) {
          return true;
        }
      }

      Class<?>[] interfaces = clazz.getInterfaces();
      for (Class<?> inter : interfaces) {
        if (isAnnotationPresent(inter, jakarta, javax)) {
          return true;
        }
      }
      clazz = clazz.getSuperclass();
    }

    return false;
  }

  /**
   * equals and hashCode use all four fields, which must therefore be non-null.
   */
  private static class EjbInfo {
    private final String applicationName;
    private final String moduleName;
    private final String componentName;
    private final Class<?> componentClass;

    public EjbInfo(String applicationName, String moduleName, String componentName, Class<?> componentClass) {
      super();
      this.applicationName = applicationName;
      this.moduleName = moduleName;
      this.componentName = componentName;
      this.componentClass = componentClass;
    }

    @Override
    public boolean equals(Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;

      EjbInfo ejbInfo = (EjbInfo) o;

      if (!applicationName.equals(ejbInfo.applicationName)) return false;
      if (!moduleName.equals(ejbInfo.moduleName)) return false;
      if (!componentName.equals(ejbInfo.componentName)) return false;
      return componentClass.equals(ejbInfo.componentClass);
    }

    @Override
    public int hashCode() {
      int result = applicationName.hashCode();
      result = 31 * result + moduleName.hashCode();
      result = 31 * result + componentName.hashCode();
      result = 31 * result + componentClass.hashCode();
      return result;
    }
  }
  
  static class ResteasyScannerHolder {
    final JrResteasyScannerListener scanner;
    final DeployedApplication app;
    final ClassLoader tcl;
    
    ResteasyScannerHolder(JrResteasyScannerListener scanner, DeployedApplication app, ClassLoader classLoader) {
      this.scanner = scanner;
      this.app = app;
      this.tcl = classLoader;
    }
  }

}
