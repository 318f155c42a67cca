/*
 * Makes the given class a class reload listener that drops its cached entries on reload. Each
 * constructor that calls super registers the new object as a weak listener. The added onClassEvent
 * clears the cache field, removes the class from classValue, or else calls release with the
 * reloaded class's loader.
 */
package org.zeroturnaround.javarebel.jboss.base.cbp.marshalling;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.bytecode.DuplicateMemberException;
import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;
import org.zeroturnaround.javarebel.integration.util.WeakUtil;

public class SerializableClassRegistryCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage(WeakUtil.class.getName());
    //Processing check
    try {
      // Adding __processed throws DuplicateMemberException when the field already exists, which
      // marks the class as done.
      ctClass.addField(new CtField(CtClass.booleanType, "__processed", ctClass));
    } catch (DuplicateMemberException e) {
      /* OK, already processed */
      return;
    }
    ctClass.addInterface(cp.get(ClassEventListener.class.getName()));
    //register a weak class reload listener in every constructor that calls super
    CtConstructor[] ctors = ctClass.getDeclaredConstructors();
    CtConstructor c;
    for (int i = 0; i < ctors.length; i++) {
      c = ctors[i];
      // Constructors delegating to this(...) are skipped, so each object registers once, through
      // the super-calling constructor its chain reaches.
      if (c.callsSuper()) {
        c.insertAfter("ReloaderFactory.getInstance().addClassReloadListener(WeakUtil.weakCEL($0));");
      }
    }
    ctClass.addMethod(CtNewMethod.make("public int priority() { return 0;}", ctClass));
    String methodBody = "release(clazz.getClassLoader());";
    // A cache field wins over classValue. With neither, the handler falls back to release, and
    // that text must compile against the class.
    if (JavassistUtil.hasDeclaredField(ctClass, "cache")) {
      methodBody = "cache.clear();";
    } else if (JavassistUtil.hasDeclaredField(ctClass, "classValue")) {
      methodBody = "classValue.remove(clazz);";
    }
    ctClass.addMethod(CtNewMethod.make("public void onClassEvent(int eventType, Class clazz) {  " + methodBody + "}", ctClass));
  }

}
