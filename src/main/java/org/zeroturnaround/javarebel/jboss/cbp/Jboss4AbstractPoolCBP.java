/*
 * Makes the pool implement JrPool with an empty jrReinject() and a jrReinject(Collection). The
 * second runs every entry of the pool's injectors array on each BeanContext in the collection.
 */
package org.zeroturnaround.javarebel.jboss.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.jboss.JrPool;

public class Jboss4AbstractPoolCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader loader, CtClass clazz) throws Exception {
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("java.util");
    cp.importPackage("org.jboss.ejb3");

    clazz.addInterface(cp.get(JrPool.class.getName()));
    
    // This body is empty, so reinjection happens only through the overload that receives the
    // contexts.
    clazz.addMethod(CtNewMethod.make("public void jrReinject() { " +
        "}", clazz));
  
    // Work is done per context: all injectors run on one context before the next. A null injectors
    // array or an empty collection does nothing. Elements must be BeanContext, or the cast throws
    // ClassCastException.
    clazz.addMethod(CtNewMethod.make("public void jrReinject(Collection beanContexts) { " +
        " if (this.injectors != null) {" +
        "   for (Iterator i = beanContexts.iterator(); i.hasNext();) {" + 
        "     BeanContext ctx = (BeanContext)i.next();" +
        "     for (int j = 0; j < this.injectors.length; ++j) {" +
        "         this.injectors[j].inject(ctx);" +
        "     }" +
        "   }" +
        " }" +
        "}", clazz));
  }

}
