/*
 * Turns the class metamodel factory into a class reload listener. Its static initializer registers
 * a new instance with the reloader, and every class event calls clear on that instance.
 */
package org.zeroturnaround.javarebel.jboss.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

/**
 * Add a ClassEventListener to clear the cache on class reload events.
 */
public class ClassMetamodelFactoryCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    try {
      // An existing priority method is taken to mean the class was already processed, so nothing
      // is added; otherwise the NotFoundException path does the patching.
      ctClass.getDeclaredMethod("priority");
      return;
    } catch (Exception e) {
      cp.importPackage("java.util");
      cp.importPackage("org.jboss.serial.classmetamodel");
      cp.importPackage("org.zeroturnaround.javarebel");

      ctClass.addInterface(cp.get(ClassEventListener.class.getName()));
      // Appended after any existing static initialization, so the registration happens once, when
      // the class is initialized.
      ctClass.getClassInitializer().insertAfter("ReloaderFactory.getInstance().addClassReloadListener(new ClassMetamodelFactory());");
      ctClass.addMethod(CtNewMethod.make("" +
          "public int priority() {" +
          "  return ClassEventListener.PRIORITY_CORE;" +
          "}", ctClass));
      // A ConcurrentModificationException from clear is logged and swallowed, so a failed clear
      // never propagates out of the reload event.
      ctClass.addMethod(CtNewMethod.make("" +
          "public void onClassEvent(int eventType, Class clazz) {" +
          "  try {" +
          "    clear();" +
          "  } catch (ConcurrentModificationException e) {" +
          "    LoggerFactory.getLogger(\"JBoss\").info(\"Clearing cache failed\", e);" +
          "  }" +
          "}", ctClass));
    }
  }

}
