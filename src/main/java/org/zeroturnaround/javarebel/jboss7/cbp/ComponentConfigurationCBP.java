/*
 * Turns the processed component configuration class into a JRebel class event listener that
 * re-adds the component interceptors of each defined component method when the component's class
 * hierarchy reloads. The injected onClassEvent first calls blockReloadListeners with its own
 * priority and checks the hierarchy for reloads. A JrOrderedItemContainer is refilled under its
 * own lock, between jrSetReloading(true) and a jrSetReloading(false) in finally. Any other
 * container is logged and refilled without locking, and a method with no container still gets the
 * interceptors.
 */
package org.zeroturnaround.javarebel.jboss7.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.jboss.ejb.JBossVersionUtil;

public class ComponentConfigurationCBP extends JavassistClassBytecodeProcessor {
  /**
   * Source text of a logger expression spliced into the generated onClassEvent; it is evaluated at
   * each place it appears.
   */
  private static final String logger = LoggerFactory.class.getName() + ".getLogger(\"JBoss\")";

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // These imports let the injected source use simple names such as Method, Iterator,
    // ReloaderFactory, WeakUtil, InterceptorFactory and BasicComponentInstance.
    cp.importPackage("java.lang.reflect");
    cp.importPackage("java.util");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");
    cp.importPackage("org.zeroturnaround.javarebel.jboss7");
    cp.importPackage("org.jboss.as.ee.component");
    cp.importPackage("org.jboss.invocation");
    cp.importPackage("org.jboss.as.ee.naming");

    // Chooses between source variants. WildFly 8 or newer wraps the component class loader in
    // ContextClassLoaderInterceptor. Older servers use TCCLInterceptor and also re-add
    // ManagedReferenceMethodInterceptorFactory at 2560. Both re-add the initial interceptor at 256
    // and the class loader interceptor at 512.
    boolean isWildFly = JBossVersionUtil.isWildFly8orNewer(cp);

    // The component configuration becomes a class event listener
    ctClass.addInterface(cp.get(ClassEventListener.class.getName()));

    // Register the configuration for reloads of the component class hierarchy
    CtConstructor[] declaredConstructors = ctClass.getDeclaredConstructors();
    for (int i = 0; i < declaredConstructors.length; i++) {
      CtConstructor c = declaredConstructors[i];
      // Only constructors that call super() get the registration. One that delegates to this(...)
      // ends in a constructor that already registers, so each instance registers once.
      if (c.callsSuper()) {
        c.insertAfter("{  ReloaderFactory.getInstance().addHierarchyReloadListener(getComponentClass(), WeakUtil.weakCEL(this));}");
      }
    }

    // The same value, PRIORITY_DEFAULT + 10, is what onClassEvent passes to blockReloadListeners.
    ctClass.addMethod(CtNewMethod.make(
        "public int priority() {"+
            "  return ClassEventListener.PRIORITY_DEFAULT + 10;"+
            "}", ctClass));

    // Adds a public __reloading flag, initially Boolean.FALSE, to the server's
    // OrderedItemContainer class in the same pool.
    CtClass ocClass = cp.get("org.jboss.as.ee.component.interceptors.OrderedItemContainer");
    CtField field = CtField.make("public Boolean __reloading = Boolean.FALSE;", ocClass);
    ocClass.addField(field);

    // Older versions also need the managed reference interceptor
    final String addInterceptorsStr =
        "          addComponentInterceptor(method, Interceptors.getInitialInterceptorFactory(), 256);"+
            (!isWildFly ? "addComponentInterceptor(method, new ManagedReferenceMethodInterceptorFactory(instanceKey, method), 2560);" : "")+
            "          addComponentInterceptor(method, tcclInterceptor, 512);"+
        ""
        ;

    // On a class event, re-add the component interceptors of every defined component method
    ctClass.addMethod(CtNewMethod.make(
        "public void onClassEvent(int eventType, Class clazz) {"+
            "  ReloaderFactory.getInstance().blockReloadListeners(priority());"+
            "  ReloaderUtil.checkAndReload(ClassReflectionUtil.getClassHierarchy(getComponentClass()));"+
            "  Logger log = LoggerFactory.getInstance().productPrefix(\"JBoss\");"+
            "  if (log.isEnabled())" + logger + ".log(\"Refresh component configuration '\" + MiscUtil.identityToString(getComponentClass()) + \"'.\");"+
            "  Object instanceKey = BasicComponentInstance.INSTANCE_KEY;"+
            "  InterceptorFactory tcclInterceptor = new ImmediateInterceptorFactory("+
            (isWildFly ?
                "new ContextClassLoaderInterceptor(getComponentClass().getClassLoader()));"
                : "new TCCLInterceptor(getComponentClass().getClassLoader()));")+
            "  for (Iterator i = getDefinedComponentMethods().iterator(); i.hasNext(); ) {"+
            "    Method method = (Method) i.next();" +
            "    org.jboss.as.ee.component.interceptors.OrderedItemContainer interceptors = this.componentInterceptors.get(method);" +
            "    if (interceptors != null) {" +
            "      if (interceptors instanceof " + getJrOrderedItemContainerClass().getName() + ") {" +
            "        JrOrderedItemContainer jrInterceptors = (JrOrderedItemContainer) interceptors;" +
            "        synchronized(jrInterceptors) {" +
            "          try {" +
            "            jrInterceptors.jrSetReloading(true);" +
                          addInterceptorsStr +
            "          } finally {" +
            "            jrInterceptors.jrSetReloading(false);" +
            "          }" +
            "        }" +
            "      } else {" +
            logger + ".log(\"Interceptors are not intance of \" + JrOrderedItemContainer.class.getName());" +
                      addInterceptorsStr +
            "      }" +
            "    } else {" +
            addInterceptorsStr +
            "    }" +
            "  }" +
            "  if (log.isEnabled())" + logger + ".log(\"Completed refresh component configuration '\" + MiscUtil.identityToString(getComponentClass()) + \"'.\");" +
            "}", ctClass));
  }

  /**
   * A missing class surfaces as a NoClassDefFoundError with the ClassNotFoundException as its
   * cause; any other Throwable passes through unchanged.
   */
  private static Class classForName(String name) {
    try {
      try {
        return Class.forName(name);
      } catch (ClassNotFoundException e) {
        throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
      }
    } catch (Throwable x) {
      throw rethrow(x);
    }
  }

  /**
   * The unchecked cast to T lets any Throwable, checked ones included, be thrown without a throws
   * clause; the call never returns.
   */
  static private <T extends Throwable> RuntimeException rethrow( Throwable t ) throws T { throw (T) t; }

  /**
   * Resolves the class on the first call and keeps it in the static field; its name goes into the
   * instanceof test of the generated onClassEvent.
   */
  private static Class getJrOrderedItemContainerClass() {
    return jrOrderedItemContainerClass == null
        ? (jrOrderedItemContainerClass = classForName("org.zeroturnaround.javarebel.jboss7.JrOrderedItemContainer")) : jrOrderedItemContainerClass;
  }

  private static Class jrOrderedItemContainerClass;
}
