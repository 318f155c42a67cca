/*
 * Adds tracing to the injected value class. Its first declared constructor and getValue log an
 * info message with the object's identity string. New overrides of setStoredValue, inject and
 * uninject do the same and then call the super implementation. Each message is passed a new
 * RuntimeException, so the log records the calling stack without anything being thrown.
 */
package org.zeroturnaround.javarebel.jboss.ejb.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class InjectedValueCBP extends CacheAwareJavassistClassBytecodeProcessor {

  private static final String LOG = new StringBuilder().append(LoggerFactory.class.getName())
      .append(".getLogger(\"").append("JBoss-EJB").append("\")").toString();

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("java.util");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");
    cp.importPackage("org.jboss.msc.value");
    cp.importPackage("org.jboss.msc.inject");
    

    // Only index 0 of getDeclaredConstructors is instrumented; other constructors log nothing.
    ctClass.getDeclaredConstructors()[0].insertAfter(
        "  " + LOG + ".info(\"new InjectedValue \" + MiscUtil.identityToString($0),new RuntimeException());");

    // These overrides delegate to super, so the superclass must declare methods with these
    // signatures for the snippets to compile.
    ctClass.addMethod(CtNewMethod.make(
      "public Value setStoredValue(Value value) {" +
      "  " + LOG + ".info(\"setStoredValue \" + MiscUtil.identityToString($0),new RuntimeException());" +
      "  return super.setStoredValue(value);" +
      "}", ctClass));

    ctClass.addMethod(CtNewMethod.make(
        "public void inject(Object value) throws InjectionException {" +
        "  " + LOG + ".info(\"inject \" + MiscUtil.identityToString($0),new RuntimeException());" +
        "  super.inject(value);" +
        "}", ctClass));

    ctClass.addMethod(CtNewMethod.make(
        "public void uninject() {" +
        "  " + LOG + ".info(\"uninject \" + MiscUtil.identityToString($0),new RuntimeException());" +
        "  super.uninject();" +
        "}", ctClass));

        
    // getStoredValue is called for the message before the original body runs.
    ctClass.getDeclaredMethod("getValue").insertBefore(
        "  " + LOG + ".info(\"getValue \" + getStoredValue() + \" \"+MiscUtil.identityToString($0),new RuntimeException());");

  }
}
