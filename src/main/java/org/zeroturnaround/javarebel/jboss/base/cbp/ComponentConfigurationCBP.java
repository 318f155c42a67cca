/*
 * Gives a component configuration class a getter and a refill method for its componentInterceptors
 * map, and adds a __reloading flag field to OrderedItemContainer. jrSetComponentInterceptors
 * merges a supplied map into the existing one. For each defined component method it then appends
 * the initial, terminal and context-class-loader interceptors. When the method's container is a
 * JrOrderedItemContainer, this happens under that container's lock and in its reloading mode.
 */
package org.zeroturnaround.javarebel.jboss.base.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.jboss.base.JrOrderedItemContainer;

public class ComponentConfigurationCBP extends CacheAwareJavassistClassBytecodeProcessor {

    /**
     * Javassist source text that yields the JBoss logger when evaluated inside injected code.
     */
    private static final String logger = LoggerFactory.class.getName() + ".getLogger(\"JBoss\")";

    public ComponentConfigurationCBP() {
    }

    public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
        // These imports only let the injected source below resolve short names such as Method,
        // Iterator, Map, OrderedItemContainer and BasicComponentInstance.
        cp.importPackage("java.lang.reflect");
        cp.importPackage("java.util");
        cp.importPackage("org.zeroturnaround.javarebel");
        cp.importPackage("org.zeroturnaround.javarebel.integration.util");
        cp.importPackage("org.zeroturnaround.javarebel.jboss.base");
        cp.importPackage("org.jboss.as.ee.component");
        cp.importPackage("org.jboss.invocation");
        cp.importPackage("org.jboss.as.ee.naming");
        cp.importPackage("org.jboss.as.server.deployment.reflect");
        cp.importPackage("org.jboss.as.ee.component");
        cp.importPackage("org.jboss.msc.service");
        cp.importPackage("org.jboss.as.ee.component.interceptors");

        // prepartion
        CtClass orderedItemContainerClass = cp.get("org.jboss.as.ee.component.interceptors.OrderedItemContainer");
        // The field is added to OrderedItemContainer obtained from the same ClassPool, not to
        // ctClass; every instance starts with Boolean.FALSE.
        orderedItemContainerClass.addField(CtField.make("public Boolean __reloading = Boolean.FALSE;", orderedItemContainerClass));

        // This body is spliced into three branches of jrSetComponentInterceptors. It uses that
        // loop's method variable and the tcclInterceptor local, so it compiles only there. 256,
        // TERMINAL_INTERCEPTOR and 512 are the order values handed to addComponentInterceptor.
        String  addInterceptorsStr = 
        "          addComponentInterceptor(method, Interceptors.getInitialInterceptorFactory(), 256);" +
        "          addComponentInterceptor(\n" +
        "                             method, " +
        "                             new org.jboss.invocation.ImmediateInterceptorFactory(new ManagedReferenceMethodInterceptor(BasicComponentInstance.INSTANCE_KEY, method)), \n" +
        "                            org.jboss.as.ee.component.interceptors.InterceptorOrder.Component.TERMINAL_INTERCEPTOR);" +
        "          addComponentInterceptor(method, tcclInterceptor, 512);";

        // Returns the field itself, so callers see and can change the live map.
        ctClass.addMethod(CtNewMethod.make("public Map jrGetComponentInterceptors() {" +
                "  return componentInterceptors;" +
                "}", ctClass));
        // putAll merges rather than replaces, so methods absent from the argument keep their old
        // containers. For a JrOrderedItemContainer the additions run synchronized on it, between
        // jrEnterReloading and jrExitReloading; the finally block exits reloading even if an add
        // throws. Any other container type is logged and extended without the lock. A null
        // container still gets the same three addComponentInterceptor calls.
        ctClass.addMethod(CtNewMethod.make("public void jrSetComponentInterceptors(Map componentInterceptors) {" +
                "  this.componentInterceptors.putAll(componentInterceptors);" +
                "  " + logger + ".info(\"Refresh component configuration '{}'\", MiscUtil.identityToString(getComponentClass()));" +
                "  Object instanceKey = BasicComponentInstance.INSTANCE_KEY;" +
                "  InterceptorFactory tcclInterceptor = new ImmediateInterceptorFactory(new ContextClassLoaderInterceptor(getComponentClass().getClassLoader()));" +
                "  for (Iterator i = getDefinedComponentMethods().iterator(); i.hasNext(); ) {" +
                "    Method method = (Method) i.next();"  +
                "    OrderedItemContainer interceptors = (OrderedItemContainer)this.componentInterceptors.get(method);" +
                "    if (interceptors != null) {" +
                "      if (interceptors instanceof " + JrOrderedItemContainer.class.getName() + ") {" +
                "        JrOrderedItemContainer jrInterceptors = (JrOrderedItemContainer) interceptors;" +
                "        synchronized(jrInterceptors) {" +
                "          try {" +
                "            jrInterceptors.jrEnterReloading();" + addInterceptorsStr +
                "          } finally {" +
                "            jrInterceptors.jrExitReloading();" +
                "          }" +
                "        }" +
                "      } else {" +
                "        " + logger + ".info(\"Interceptors are not intance of \" + JrOrderedItemContainer.class.getName());" + addInterceptorsStr +
                "      }" +
                "    } else {" + addInterceptorsStr + "    }" +
                "  }" +
                "  " + logger + ".info(\"Completed refresh component configuration '{}'\", MiscUtil.identityToString(getComponentClass()));" +
                "}", ctClass));
    }
}
