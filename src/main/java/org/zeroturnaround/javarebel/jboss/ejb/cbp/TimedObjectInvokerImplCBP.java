/*
 * Adds a jrRefresh method to the loaded class and marks the class as JrRefreshable, but only when
 * it declares a field named component. jrRefresh builds a fresh interceptor factory context bound
 * to that component and walks the component's timeout interceptor map. For each key missing from
 * the class's own interceptors map, it creates an interceptor from that key's factory, so entries
 * already present are kept unchanged.
 */
package org.zeroturnaround.javarebel.jboss.ejb.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;
import org.zeroturnaround.javarebel.jboss.ejb.JrRefreshable;

public class TimedObjectInvokerImplCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // Classes without a component field are left untouched, because the generated body reads
    // component and interceptors directly.
    if (JavassistUtil.hasDeclaredField(ctClass,"component")) {
      // These imports let the generated source use short names such as Map, InterceptorFactory and
      // Component.
      cp.importPackage("java.util");
      cp.importPackage("org.jboss.invocation");
      cp.importPackage("org.jboss.as.ee.component");

      ctClass.addInterface(cp.get(JrRefreshable.class.getName()));

      ctClass.addMethod(CtNewMethod.make("public void jrRefresh() {" +
              "  InterceptorFactoryContext factoryContext = new SimpleInterceptorFactoryContext();" +
              "  factoryContext.getContextData().put(Component.class, component);" +
              "  Map intr = component.getTimeoutInterceptors();" +
              "  for (Iterator it = intr.keySet().iterator(); it.hasNext();) {" +
              "    Object key = it.next();" +
              "    if (!interceptors.containsKey(key)) {" +
              "      interceptors.put(key, ((InterceptorFactory)intr.get(key)).create(factoryContext));" +
              "    }" +
              "  }" +
              "}", ctClass));
    }
  }

}
