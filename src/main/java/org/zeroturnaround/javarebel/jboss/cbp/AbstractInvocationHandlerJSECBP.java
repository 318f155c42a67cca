/*
 * Makes an invocation handler run its initialization again after classes of its endpoint's target
 * bean change. The handler becomes a ClassEventListener that clears its initialized flag on any
 * class event. init is patched to check and reload the target bean class hierarchy before its body
 * runs, and afterwards to register the listener for that hierarchy once per handler.
 */
package org.zeroturnaround.javarebel.jboss.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

public class AbstractInvocationHandlerJSECBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // The added code reads and writes initialized, so a handler without that field is logged and
    // left untouched.
    if (!JavassistUtil.hasDeclaredField(ctClass, "initialized")) {
      LoggerFactory.getLogger("JBoss").info("skipping " + ctClass.getName());
      return;
    }
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");
    ctClass.addField(CtField.make("private static final Logger jrlog = LoggerFactory.getLogger(\"JBoss\");", ctClass));
    // Guards the registration at the end of init so repeated init calls on one handler register
    // the listener once.
    ctClass.addField(CtField.make("private volatile boolean celRegistered = false;", ctClass));
    ctClass.addInterface(cp.get(ClassEventListener.class.getName()));
    // Registration passes this wrapper rather than this itself.
    ctClass.addField(CtField.make("private final ClassEventListener weakCel = WeakUtil.weak(this);", ctClass));
    ctClass.addMethod(CtMethod.make("" +
        "public void onClassEvent(int type, Class klass) {" +
        "  if (initialized) {" +
        "    jrlog.info(\"marking endpoint uninitialized; triggered by \" + klass);" +
        "    initialized = false;" +
        "  }" +
        "}", ctClass));
    ctClass.addMethod(CtMethod.make("" +
        "public int priority() {" +
        "  return 0;" +
        "}", ctClass));
    CtMethod init = ctClass.getDeclaredMethod("init");
    // Inserted before the original body so the hierarchy is checked and reloaded before
    // initialization uses the class.
    init.insertBefore("ReloaderUtil.checkAndReloadHierarchy(endpoint.getTargetBeanClass());");
    init.insertAfter("" +
        "if (!celRegistered) {" +
        "  ReloaderFactory.getInstance().addHierarchyReloadListener(endpoint.getTargetBeanClass(), weakCel);" +
        "  celRegistered = true;" +
        "}");
  }

}
