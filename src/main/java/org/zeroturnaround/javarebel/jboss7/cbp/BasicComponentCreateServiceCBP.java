/*
 * Gives the component create service a jrReinitialize method, which rebuilds its per-method
 * interceptor factories from the configuration the service was constructed with. The constructor
 * that takes a ComponentConfiguration is patched to keep that argument in a new field, and
 * jrReinitialize iterates it later. On objects built through another constructor, that field stays
 * null. The class is also declared to implement ClassEventListener.
 */
package org.zeroturnaround.javarebel.jboss7.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class BasicComponentCreateServiceCBP extends JavassistClassBytecodeProcessor {

  /**
   * Cache for the ClassEventListener class loaded through classForName; only its name is used.
   */
  static Class classEventListenerClass;


  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("java.lang.reflect");
    cp.importPackage("java.util");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.jboss.invocation");

    CtField compConfField = new CtField(cp.get("org.jboss.as.ee.component.ComponentConfiguration"), "__compConf", ctClass);
    ctClass.addField(compConfField);

    ctClass.addInterface(cp.get((classEventListenerClass != null ? classEventListenerClass : (classEventListenerClass = classForName("org.zeroturnaround.javarebel.ClassEventListener"))).getName()));

    CtConstructor c = ctClass.getDeclaredConstructor(cp.get(new String[]{"org.jboss.as.ee.component.ComponentConfiguration"}));
    c.insertAfter("__compConf = $1;");

    // A declared requiresInterceptors method marks the newer layout; when it is absent the lookup
    // throws and the flag stays false.
    boolean jboss72 = false;
    try {
      ctClass.getDeclaredMethod("requiresInterceptors");
      jboss72 = true;
    }
    catch (Exception e) {
    }


    // Each defined component method gets a fresh chained factory in componentInterceptors,
    // replacing any earlier entry; on the newer layout, methods that fail requiresInterceptors are
    // skipped and keep whatever entry they had.
    CtMethod m2 = CtNewMethod.make("public void jrReinitialize() {" +
        "  for (Iterator i = __compConf.getDefinedComponentMethods().iterator(); i.hasNext(); ) {" +
        "    Method method = (Method) i.next();" +
        (jboss72 ? "    if(requiresInterceptors(method, __compConf)) {" : "") +
        "       componentInterceptors.put(method, Interceptors.getChainedInterceptorFactory(__compConf.getComponentInterceptors(method)));" +
        (jboss72 ? "    }" : "") +
        "  }" +
        "}",
        ctClass);
    ctClass.addMethod(m2);

  }

  /**
   * Same lookup as in the other processors: a missing class becomes NoClassDefFoundError with the
   * cause attached.
   */
  static Class classForName(String className) {
    try {
      return Class.forName(className);
    } catch (ClassNotFoundException e) {
      throw ((NoClassDefFoundError) new NoClassDefFoundError().initCause(e));
    }
  }
}
