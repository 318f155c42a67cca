/*
 * Rewrites a loaded class so it becomes a reload listener that drops its stored entries whenever a
 * class event arrives. process adds the listener interface, registers each new instance from its
 * constructors, and adds priority and onClassEvent. classForName resolves the interface once into
 * a static field.
 */
package org.zeroturnaround.javarebel.jboss7.cbp.marshalling;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class SerializableClassRegistryCBP
  extends JavassistClassBytecodeProcessor
{
  static Class classEventListenerClass;
  
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass)
    throws Exception
  {
    // Lets the injected source strings name ReloaderFactory and ClassEventListener without package
    // prefixes.
    cp.importPackage("org.zeroturnaround.javarebel");




    ctClass.addInterface(cp.get((classEventListenerClass == null ? (classEventListenerClass = classForName("org.zeroturnaround.javarebel.ClassEventListener")) : classEventListenerClass).getName()));
    
    CtConstructor[] ctors = ctClass.getDeclaredConstructors();
    for (int i = 0; i < ctors.length; i++) {
      CtConstructor c = ctors[i];
      // Constructors that delegate to this(...) are skipped, so each instance is registered only
      // once.
      if (c.callsSuper()) {
        // $0 is the newly built instance, added after the constructor body finishes.
        c.insertAfter("ReloaderFactory.getInstance().addClassReloadListener($0);");
      }
    }
    

    ctClass.addMethod(CtNewMethod.make("public int priority() { return ClassEventListener.PRIORITY_CORE;}", ctClass));
    


    // Clear the "cache" field if the class has one, otherwise release entries of the reloaded class's loader
    String clearCache = "";
    try {
      ctClass.getDeclaredField("cache");
      clearCache = "cache.clear();"; } catch (NotFoundException e) {
      clearCache = "release(clazz.getClassLoader());";
    }
    
    CtMethod onClassEventMethod = CtNewMethod.make(
      "public void onClassEvent(int eventType, Class clazz) {" + clearCache + "}", ctClass);
    
    ctClass.addMethod(onClassEventMethod);
  }
  
  static Class classForName(String className) {
    try {
      return Class.forName(className);
    } catch (ClassNotFoundException e) {
      // Turns the checked lookup failure into an error, keeping the original exception as its
      // cause.
      throw (NoClassDefFoundError)new NoClassDefFoundError().initCause(e);
    }
  }
}
