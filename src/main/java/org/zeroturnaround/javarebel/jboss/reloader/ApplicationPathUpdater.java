/*
 * create reads the web metadata's context params and loads the JAX-RS Application class they name.
 * It then reads that class's ApplicationPath value, and it returns null when any of these steps
 * finds nothing. The updater's listener only marks it dirty. updateApplicationPath does the work
 * later, and only while the dirty mark is set. All container objects are reached by reflection on
 * method and field names, and a failing lookup is logged rather than thrown.
 */
package org.zeroturnaround.javarebel.jboss.reloader;

import java.io.UnsupportedEncodingException;
import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.net.URLDecoder;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.ReloaderFactory;
import org.zeroturnaround.javarebel.StopWatch;
import org.zeroturnaround.javarebel.integration.generic.ClassEventListenerAdapter;
import org.zeroturnaround.javarebel.integration.util.ReflectionUtil;
import org.zeroturnaround.javarebel.integration.util.ServletAddingUtil;

/**
 * Keeps the RestEasy servlet mapping prefix of a web context in sync with the @ApplicationPath
 * of its JAX-RS application: when the annotation changes, the prefix parameter is updated
 * and the servlet mapping is re-added with the new pattern.
 */
public class ApplicationPathUpdater {

  private static final String APPLICATION_KEY_JAKARTA = "jakarta.ws.rs.Application";
  private static final String APPLICATION_KEY_JAVAX = "javax.ws.rs.Application";
  private static final String PREFIX_KEY = "resteasy.servlet.mapping.prefix";
  private static final String APPLICATION_PATH_CLASS_JAKARTA = "jakarta.ws.rs.ApplicationPath";
  private static final String APPLICATION_PATH_CLASS_JAVAX = "javax.ws.rs.ApplicationPath";
  private static final Logger log = LoggerFactory.getLogger("JBoss-RestEasy");

  /**
   * Only annotation changes raise the flag, so an edit to a method body alone never triggers a
   * remap.
   */
  private final ClassEventListenerAdapter cel = new ClassEventListenerAdapter() {

    @Override
    public void onClassEvent(int eventType, Class<?> klass, Collection<ChangeType> changeTypes) {
      if (changeTypes.contains(ChangeType.ANNOTATION)) {
        dirty = true;
      }
    }

  };

  private final Class<?> application;

  private final Object standardContext;
  private final String servlet;
  /**
   * The last applied prefix, always with a leading slash, for example "/resteasy".
   */
  private String prefix;
  /**
   * Volatile because the listener sets it from the reload path while updateApplicationPath reads
   * and clears it.
   */
  private volatile boolean dirty = false;

  /**
   * @param application e.g. org.zeroturnaround.resteasy.ResteasyApp
   * @param prefix      e.g. /resteasy
   */
  public ApplicationPathUpdater(Object standardContext, Class<?> application, String prefix) {
    this.standardContext = standardContext;
    this.application = application;
    this.servlet = application.getName();
    this.prefix = prefix;
    // Passes the listener's weak field to the reloader, and only reloads of this one application
    // class reach it.
    ReloaderFactory.getInstance().addClassReloadListener(application, cel.weak);
  }

  public void updateApplicationPath() {
    if (!dirty) {
      return;
    }
    // Cleared before the work, so a failure below is not retried until the next annotation change.
    dirty = false;
    try {
      // This is null if the annotation was removed; the mapping then stays as it is.
      String prefix = getPrefix(getAnnotatedPath(application));
      // For example, if the prefix is still "/resteasy" after normalising, nothing is touched.
      if (prefix == null || this.prefix.equals(prefix)) {
        return;
      }
      log.info("@ApplicationPath on {} changed from {} to {}", application, this.prefix, prefix);

      Object applicationContext = ReflectionUtil.getFieldValue(standardContext, "context");
      @SuppressWarnings("unchecked")
      Map<String, String> parameters = (Map<String, String>) ReflectionUtil.getFieldValue(applicationContext, "parameters");

      // If the context parameter no longer holds the old prefix (for example, the updater knows
      // "/resteasy" but the parameter says "/api"), only the new value is recorded and the mapping
      // is left alone.
      if (!this.prefix.equals(parameters.get(PREFIX_KEY))) {
        this.prefix = prefix;
        log.info("Prefix from ApplicationContext is {}", parameters.get(PREFIX_KEY));
        return;
      }
      this.prefix = prefix;
      parameters.put(PREFIX_KEY, prefix);

      // Walks up from the context to its parent, that parent's parent, its service and finally the
      // mapper, whose addWrapper takes the new pattern.
      Object standardContextParent = get(standardContext, "getParent");
      Object standardEngine = get(standardContextParent, "getParent");
      Object standardService = get(standardEngine, "getService");
      Object mapper = get(standardService, "getMapper");

      // Only the child servlet named after the application class is remapped, and any other
      // children keep their mappings.
      Object[] children = (Object[]) get(standardContext, "findChildren");
      for (Object child : children) {
        String childName = (String) get(child, "getName");
        if (servlet.equals(childName)) {
          String parentName = (String) get(standardContextParent, "getName");
          String contextName = (String) get(standardContext, "getName");

          //addWrapper(String hostName, String contextName, String alias, Wrapper wrapper, boolean jspWildCard) {
          Method m = mapper.getClass().getMethod("addWrapper", String.class, String.class, String.class, Object.class, boolean.class);

          m.invoke(mapper, parentName, contextName, getPattern(prefix), child, false);
          log.info("re-added " + parentName + " " + contextName + " " + childName + " with pattern " + getPattern(prefix));
        }
      }

      // signal that a servlet mapping was added
      ServletAddingUtil.servletAdded();
    } catch (Exception e) {
      log.error("Resteasy update failed: " + e, e);
    }
  }

  /**
   * The stopwatch is stopped in every case, and any exception is logged at info level and turns
   * into a null result.
   */
  public static ApplicationPathUpdater create(Object standardContext, Object jBossWebMetaData) {
    StopWatch sw = log.createStopWatch("RestApplicationPath");
    try {
      Class<?> app = loadJaxrsApplication(jBossWebMetaData);
      if (app == null) {
        return null;
      }
      String prefix = getPrefix(getAnnotatedPath(app));
      if (prefix == null) {
        return null;
      }
      return new ApplicationPathUpdater(standardContext, app, prefix);
    } catch (Exception e) {
      log.info(e.getMessage(), e);
      return null;
    } finally {
      sw.stop();
    }
  }

  /**
   * If the params name both the jakarta and the javax key, the value of the last one in the list
   * wins.
   */
  private static Class<?> loadJaxrsApplication(Object jBossWebMetaData) throws Exception {
    @SuppressWarnings("unchecked")
    List<Object> contextParams = (List<Object>) get(jBossWebMetaData, "getContextParams");
    if (contextParams == null) {
      return null;
    }

    String className = null;
    for (Object paramValueMetaData : contextParams) {
      Object paramName = get(paramValueMetaData, "getParamName");
      if (APPLICATION_KEY_JAKARTA.equals(paramName) || APPLICATION_KEY_JAVAX.equals(paramName)) {
        className = (String) get(paramValueMetaData, "getParamValue");
      }
    }
    if (className == null) {
      return null;
    }

    log.trace("Found rest class to proceed {}", className);
    // Uses the calling thread's context class loader, so that thread must be able to see the
    // application's classes.
    return Thread.currentThread().getContextClassLoader().loadClass(className);
  }

  private static Object get(Object target, String method) throws Exception {
    return ReflectionUtil.invoke(target, method);
  }

  private static String getPrefix(String path) throws UnsupportedEncodingException {
    if (path == null) {
      return null;
    }
    // Trims and URL-decodes the path, so " api%20v1 " becomes "api v1", then "/api v1" once the
    // slash is added; a '+' would also decode to a space.
    String pathValue = URLDecoder.decode(path.trim(), "UTF-8");
    return pathValue.startsWith("/") ? pathValue : "/" + pathValue;
  }

  private static String getPattern(String path) {
    return path.endsWith("/") ? (path + "*") : (path + "/*");
  }

  /**
   * Matches the annotation by type name and reads value() reflectively, so either namespace works
   * without linking against it; only the first match counts.
   */
  private static String getAnnotatedPath(Class<?> application) throws Exception {
    for (Annotation annotation : application.getAnnotations()) {
      if (annotation.annotationType().getName().equals(APPLICATION_PATH_CLASS_JAKARTA)
          || annotation.annotationType().getName().equals(APPLICATION_PATH_CLASS_JAVAX)) {
        return (String) annotation.annotationType().getMethod("value").invoke(annotation);
      }
    }
    return null;
  }
}
