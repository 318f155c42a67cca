/*
 * Debugging patch for an injector class: it records a stack trace when each instance is created
 * and overrides toString to log the instance, its target and that creation trace.
 */
package org.zeroturnaround.javarebel.jboss.ejb.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class CastingInjectorCBP extends CacheAwareJavassistClassBytecodeProcessor {
  /**
   * Source text, not a logger: an expression spliced into generated code that gets the JBoss-EJB
   * logger each time the code runs.
   */
  private static final String LOG = LoggerFactory.class.getName() + ".getLogger(\"" + "JBoss-EJB" + "\")";
  
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    
    cp.importPackage("java.util");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");
    cp.importPackage("org.jboss.msc.value");
    cp.importPackage("org.jboss.msc.inject");
    
    // The exception is never thrown; only its stack trace is used, to show where the instance was
    // constructed.
    ctClass.addField(CtField.make("private volatile RuntimeException __created = new RuntimeException();", ctClass));

    // Each toString call logs at info level and then returns the superclass string; target must be
    // a field the patched class can see.
    ctClass.addMethod(CtNewMethod.make("public String toString() {"
        +"  "+LOG+".info(\"CastingInjector \" + MiscUtil.identityToString($0)+\" -> \"+ MiscUtil.identityToString(target),__created);"
        +"  return super.toString();"
        + "}",
        ctClass));
  }
}
