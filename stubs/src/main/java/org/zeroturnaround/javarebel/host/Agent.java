/*
 * Stand-in for the host agent: loads the plugin named in the agent argument, lets it register its
 * class-bytecode processors, and runs them with Javassist on the registered classes as they load.
 */
package org.zeroturnaround.javarebel.host;

import java.io.ByteArrayInputStream;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.net.URL;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javassist.ClassPool;
import javassist.CtBehavior;
import javassist.CtClass;
import javassist.CtField;
import javassist.LoaderClassPath;

import org.zeroturnaround.javarebel.ClassResourceSource;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.Plugin;
import org.zeroturnaround.javarebel.RebelServletContext;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class Agent implements ClassFileTransformer {

  private static final Logger log = LoggerFactory.getLogger("Host");

  /** A processor registered for a class name, with the implicit imports of its integration. */
  public static final class Registration {
    final JavassistClassBytecodeProcessor processor;
    final List<String> implicitImports;

    public Registration(JavassistClassBytecodeProcessor processor, List<String> implicitImports) {
      this.processor = processor;
      this.implicitImports = implicitImports;
    }
  }

  /**
   * The host's own servlet integration: Undertow's servlet context becomes a RebelServletContext,
   * whose attribute methods it already has.
   */
  static final class ServletContextIntegration extends JavassistClassBytecodeProcessor {
    static final String CLASS_NAME = "io.undertow.servlet.spec.ServletContextImpl";

    public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
      ctClass.addInterface(cp.get(RebelServletContext.class.getName()));
    }
  }

  private static final Map<String, List<Registration>> registry = new ConcurrentHashMap<String, List<Registration>>();
  private static final Map<String, List<String>> patched = new ConcurrentHashMap<String, List<String>>();
  private static final List<String> failures = new CopyOnWriteArrayList<String>();
  private static volatile Instrumentation instrumentation;

  public static void premain(String pluginClassName, Instrumentation inst) throws Exception {
    instrumentation = inst;
    final ClassLoader cl = ClassLoader.getSystemClassLoader();
    Plugin plugin = (Plugin) Class.forName(pluginClassName, true, cl).getDeclaredConstructor().newInstance();
    ClassResourceSource crs = new ClassResourceSource() {
      public URL getClassResource(String className) {
        return cl.getResource(className.replace('.', '/') + ".class");
      }
    };
    if (plugin.checkDependencies(cl, crs)) {
      plugin.preinit();
      log.info("Plugin {} ({}) initialized, {} class names registered", plugin.getName(), plugin.getId(), registry.size());
    }
    else {
      log.info("Plugin {} ({}) not initialized: dependencies not met", plugin.getName(), plugin.getId());
    }
    inst.addTransformer(new Agent());
  }

  public static void register(String className, Registration registration) {
    List<Registration> list = registry.get(className);
    if (list == null) {
      list = new CopyOnWriteArrayList<Registration>();
      registry.put(className, list);
    }
    list.add(registration);
  }

  /** Class names with at least one registered processor. */
  public static Set<String> getRegisteredClassNames() {
    return Collections.unmodifiableSet(registry.keySet());
  }

  /** Simple names of the processors registered for a class name, in registration order. */
  public static List<String> getProcessorNames(String className) {
    List<String> result = new ArrayList<String>();
    List<Registration> list = registry.get(className);
    if (list != null) {
      for (Registration r : list) {
        result.add(processorName(r.processor));
      }
    }
    return result;
  }

  /** Classes patched so far, with the processors that ran on each. */
  public static Map<String, List<String>> getPatched() {
    return Collections.unmodifiableMap(patched);
  }

  /** Every processor failure so far, as "class: processor: error". */
  public static List<String> getFailures() {
    return Collections.unmodifiableList(failures);
  }

  public static Instrumentation getInstrumentation() {
    return instrumentation;
  }

  public byte[] transform(ClassLoader loader, String internalName, Class<?> classBeingRedefined,
      ProtectionDomain protectionDomain, byte[] bytes) {
    if (internalName == null || classBeingRedefined != null) {
      return null;
    }
    String className = internalName.replace('/', '.');
    List<Registration> registrations = registry.get(className);
    if (className.equals(ServletContextIntegration.CLASS_NAME)) {
      registrations = Collections.singletonList(new Registration(new ServletContextIntegration(), Collections.<String>emptyList()));
    }
    if (registrations == null) {
      return null;
    }
    return patch(className, loader != null ? loader : ClassLoader.getSystemClassLoader(), bytes, registrations);
  }

  /**
   * Runs the processors on a fresh pool over the defining loader. A failing processor is recorded
   * and the class is left unpatched, so that no half-patched class is defined.
   */
  static byte[] patch(String className, ClassLoader loader, byte[] bytes, List<Registration> registrations) {
    ClassPool cp = new ClassPool(true);
    cp.insertClassPath(new LoaderClassPath(loader));
    String current = null;
    try {
      CtClass ctClass = cp.makeClass(new ByteArrayInputStream(bytes));
      Set<String> before = members(ctClass);
      List<String> names = new ArrayList<String>();
      for (Registration registration : registrations) {
        current = processorName(registration.processor);
        for (String name : registration.implicitImports) {
          cp.importPackage(name);
        }
        registration.processor.process(cp, loader, ctClass);
        names.add(current);
      }
      current = "toBytecode";
      byte[] result = ctClass.toBytecode();
      Set<String> added = members(ctClass);
      added.removeAll(before);
      patched.put(className, names);
      log.info("Patched {} with {}; added {}", className, names, added);
      return result;
    }
    catch (Throwable e) {
      String failure = className + ": " + current + ": " + e;
      failures.add(failure);
      log.error("Failed to patch " + failure, e);
      return null;
    }
  }

  private static String processorName(JavassistClassBytecodeProcessor processor) {
    String name = processor.getClass().getName();
    return name.substring(name.lastIndexOf('.') + 1);
  }

  private static Set<String> members(CtClass ctClass) throws Exception {
    Set<String> result = new LinkedHashSet<String>();
    for (String name : ctClass.getClassFile2().getInterfaces()) {
      result.add("implements " + name);
    }
    for (CtField field : ctClass.getDeclaredFields()) {
      result.add("field " + field.getName());
    }
    for (CtBehavior behavior : ctClass.getDeclaredBehaviors()) {
      result.add(behavior.getName() + behavior.getSignature());
    }
    return result;
  }
}
