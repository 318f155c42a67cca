/*
 * Rewrites a class so that its static cache keyed by class loader is bypassed for loaders that
 * have been cleared. process first imports packages into the pool so the injected source can use
 * short names like Map, Collections and HashMap. It then adds a synchronized map field, records
 * each loader passed to clearClassLoader, and rewrites reads of CLASS_CACHE in addCacheEntry and
 * loadImplementationClassName. A read for a recorded loader yields a new empty HashMap, so entries
 * for that loader go to a map that is then dropped.
 */
package org.zeroturnaround.javarebel.jboss.base.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.FieldAccess;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

/**
 * Prevents CLASS_CACHE from being used for class loaders that have been cleared.
 */
public class FactoryFinderCacheCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("java.util");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util.WeakIdentityHashMap");
    disableCacheForClearedClassLoaders(ctClass);
  }

  private void disableCacheForClearedClassLoaders(CtClass ctClass) throws CannotCompileException, NotFoundException {
    ctClass.addField(CtField.make("private static final Map clearedClassLoaders = "
        + "Collections.synchronizedMap(new WeakIdentityHashMap());", ctClass));
    // Runs only when clearClassLoader returns normally; the first argument becomes a key, and the
    // null value is irrelevant because only containsKey is checked.
    ctClass.getDeclaredMethod("clearClassLoader").insertAfter("clearedClassLoaders.put($1, null);");

    ExprEditor skipCacheForClearedClassLoaders = new ExprEditor() {
      public void edit(FieldAccess f) throws CannotCompileException {
        // Only reads are replaced, so writes to CLASS_CACHE itself keep their original form.
        if ("CLASS_CACHE".equals(f.getFieldName()) && f.isReader()) {
          f.replace("$_ = clearedClassLoaders.containsKey(cl) ? new HashMap() : $proceed($$);");
        }
      }
    };

    CtMethod addCacheEntry = ctClass.getDeclaredMethod("addCacheEntry");
    // The replacement snippet names cl, so each instrumented method needs a local called cl bound
    // to its loader parameter: position 1 here, position 2 for loadImplementationClassName.
    JavassistUtil.addLocalForParameter(addCacheEntry, 1, "cl");
    addCacheEntry.instrument(skipCacheForClearedClassLoaders);

    CtMethod loadImplementationClassName = ctClass.getDeclaredMethod("loadImplementationClassName");
    JavassistUtil.addLocalForParameter(loadImplementationClassName, 2, "cl");
    loadImplementationClassName.instrument(skipCacheForClearedClassLoaders);
  }
}
