/*
 * Rewrites a JBoss pool class at load time so that reloading a bean's class empties the pool. The
 * rewritten class gets a volatile dirty flag that onClassEvent sets and get checks and resets
 * before borrowing. When get returns a component instance, the pool registers itself as a reload
 * listener for that component's class, at most once per pool.
 */
package org.zeroturnaround.javarebel.jboss.ejb.cbp.clean;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.jboss.ejb.JBossVersionUtil;

/**
 * Makes the pool a class event listener that clears all pooled instances
 * after any class change.
 */
public class StrictMaxPoolCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // The injected source uses short names such as Set, WeakUtil, ReloaderFactory and
    // ComponentInstance, so these packages must be imported before any make or insert call
    // compiles it.
    JBossVersionUtil.importEjbPluginPackages(cp);
    cp.importPackage("java.util");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");
    cp.importPackage("org.jboss.as.ee.component");

    ctClass.addInterface(cp.get(ClassEventListener.class.getName()));
    // This set is shared by all pools and holds them weakly, so it does not keep them alive. It is
    // synchronized because get runs on many threads.
    ctClass.addField(CtField.make("private static Set _listeners = Collections.synchronizedSet(WeakUtil.createWeakHashSet());", ctClass));
    // The flag is volatile so that a value set by the thread handling reload events is seen by
    // threads calling get.
    ctClass.addField(CtField.make("private volatile boolean __dirty;", ctClass));

    ctClass.addMethod(CtNewMethod.make("public int priority() {" +
      "  return 0;" +
    "}", ctClass));

    ctClass.addMethod(CtNewMethod.make(
      "public void onClassEvent(int eventType, Class clazz) {" +
      "  __dirty = true;" +
      "}", ctClass));

    final CtMethod get = ctClass.getDeclaredMethod("get");
    // Clearing runs before borrowing; the flag is reset before clearing, so an event arriving
    // during the clear is kept for the next call.
    get.insertBefore(
        "if (__dirty) {" +
        "  __dirty = false;" +
        "  synchronized (pool) {" +
        "    pool.clear();" +
        "  }" +
        "}");

    // Here $_ is the value get returns and $0 is the pool. Registration waits for the first
    // non-null instance, because only the instance tells which component class to watch. The weak
    // wrapper stops the reload registry from keeping the pool alive.
    get.insertAfter(
      "if ($_ != null && $_ instanceof ComponentInstance && !_listeners.contains($0)) {" +
      "  ComponentInstance componentInstance = (ComponentInstance) $_;" +
      "  Class clazz = componentInstance.getComponent().getComponentClass();" +
      "  ReloaderFactory.getInstance().addHierarchyReloadListener(" +
      "      clazz, WeakUtil.weakCEL((org.zeroturnaround.javarebel.ClassEventListener) $0));" +
      "  _listeners.add($0);" +
      "}");
  }

}
