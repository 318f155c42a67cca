/*
 * Makes parallel boot tasks traceable. It ensures a controllingThread field recording the thread
 * that ran the constructor, and adds a toString showing the subsystem name, that thread's name and
 * the transaction control. It also logs the task, through that toString, on entry to and exit from
 * run.
 */
package org.zeroturnaround.javarebel.jboss.ejb.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.integration.support.CBPs;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

public class ParallelBootTaskCBP extends CacheAwareJavassistClassBytecodeProcessor {

  private static final String JR_LOG = "LoggerFactory.getLogger(\"JBoss-EJB\")";

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("org.zeroturnaround.javarebel");

    // The field and its assignment are added only when absent, so a class that already declares
    // controllingThread keeps its own.
    if (!JavassistUtil.hasDeclaredField(ctClass, "controllingThread")) {
      ctClass.addField(CtField.make(
        "private final Thread controllingThread;"
      , ctClass));

      CBPs.process(cp, ctClass).insertAfterLeafCtors("controllingThread = Thread.currentThread();");
    }

    // The added toString reads fields named subsystemName and transactionControl, which the class
    // must declare for this source to compile.
    ctClass.addMethod(CtNewMethod.make(
      "public String toString() {" + 
      "   return \"subsystemName=\"+subsystemName+\", controllingThread=\"+controllingThread.getName()+\" transactionControl=\"+transactionControl; " + 
      "}"
    , ctClass));

    ctClass.getDeclaredMethod("run").insertBefore(JR_LOG + ".infoEcho(\"Started running of \" + this);");
    // insertAfter is used without its finally option, so a run that throws logs no end message.
    ctClass.getDeclaredMethod("run").insertAfter(JR_LOG + ".infoEcho(\"Ended running of \" + this);");
  }

}
