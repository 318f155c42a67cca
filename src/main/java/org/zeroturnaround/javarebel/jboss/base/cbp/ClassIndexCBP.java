/*
 * Makes ClassIndex drop its cached method list when its class or the class hierarchy reloads. Each
 * constructor that calls super registers the instance as a hierarchy reload listener for
 * moduleClass. onClassEvent sets classMethods to null, and when getClassMethods finds the cache
 * null, it logs a trace before its original body runs.
 */
package org.zeroturnaround.javarebel.jboss.base.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class ClassIndexCBP extends CacheAwareJavassistClassBytecodeProcessor {
  private static final String LOG = LoggerFactory.class.getName() + ".getLogger(\"" + "JBoss-EJB" + "\")";

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");

    ctClass.addInterface(cp.get(ClassEventListener.class.getName()));
    CtConstructor[] constructors = ctClass.getDeclaredConstructors();
    for (int i = 0; i < constructors.length; i++) {
      CtConstructor c = constructors[i];
      // Constructors that delegate to this(...) are skipped, because the constructor they chain to
      // already registers, so each instance registers only once.
      if (c.callsSuper()) {
        c.insertAfter(
            "{" +
            "  ReloaderFactory.getInstance().addHierarchyReloadListener(moduleClass, WeakUtil.weakCEL(this));" +
          "}");
      }
    }

    ctClass.addMethod(CtNewMethod.make(
      "public int priority() {" +
      "  return 0;" +
      "}", ctClass));
    // Nulling classMethods is the whole flush; the next getClassMethods call, whose original body
    // runs after the trace, handles the empty cache.
    ctClass.addMethod(CtNewMethod.make(
        "public void onClassEvent(int eventType, Class clazz) {" +
        "  this.classMethods = null;" +
        "  " + LOG + ".trace(\"flush ClassIndex for '\" + clazz + \"'\");" +
      "}", ctClass));

    ctClass.getDeclaredMethod("getClassMethods").insertBefore(
        "if (classMethods == null)" +
        "  " + LOG + ".trace(\"create ClassIndex for '\" + this.moduleClass + \"'\");");
  }
  
}
