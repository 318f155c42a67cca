/*
 * Wraps the monitor's awaitContainerStateChangeReport in logging. The original body is copied to a
 * method with a prefixed name, and the original is rewritten to call that copy. The problems and
 * failed fields are logged before the wait, when it fails and in a finally block, so each call
 * leaves a trace of the container state around the wait.
 */
package org.zeroturnaround.javarebel.jboss.ejb.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.jboss.ejb.JBossVersionUtil;

public class ContainerStateMonitorCBP extends CacheAwareJavassistClassBytecodeProcessor {

  private static final String LOG = LoggerFactory.class.getName() + ".getLogger(\"" + "JBoss-EJB" + "\")";

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");
    JBossVersionUtil.importEjbPluginPackages(cp);

    CtMethod awaitContainerStateChangeReport = ctClass.getDeclaredMethod("awaitContainerStateChangeReport");

    // The copy keeps the original logic under the name __awaitContainerStateChangeReport; it has
    // to be added before setBody below replaces the original, or that logic would be lost.
    ctClass.addMethod(CtNewMethod.copy(awaitContainerStateChangeReport, "__" + awaitContainerStateChangeReport.getName(), ctClass,
        null));

    StringBuilder code = new StringBuilder();

    code.append("try{");
    // problems and failed must be fields of the patched class; they fill the two {} placeholders.
    code.append(LOG + ".info(\"awaitContainerStateChangeReport before waiting for {} & {}\", problems, failed);");
    // $$ forwards all of the original arguments unchanged, so the copy runs with the same inputs
    // and its result is returned as is.
    code.append("  return __" + awaitContainerStateChangeReport.getName() + "($$);");
    // An interruption is logged with its stack trace and rethrown unchanged, so it stays a checked
    // InterruptedException for callers.
    code.append("}catch(InterruptedException e1) {");
    code.append("  " + LOG + ".info(\"awaitContainerStateChangeReport inter waiting for {} & {}\", problems, failed);");
    code.append("  " + LOG + ".info(\"Problem: \" + e1, e1);");
    code.append("  throw e1;");
    // Any other throwable, checked or unchecked, is logged and wrapped in a new RuntimeException,
    // so callers see a different exception type than the original code threw.
    code.append("}catch(Throwable e2) {");
    code.append("  " + LOG + ".info(\"awaitContainerStateChangeReport throw waiting for {} & {}\", problems, failed);");
    code.append("  " + LOG + ".info(\"Problem: \" + e2, e2);");
    code.append("  throw new RuntimeException(e2);");
    // Runs on every exit path: after a normal return and after either catch clause rethrows.
    code.append("}finally{");
    code.append("  " + LOG + ".info(\"awaitContainerStateChangeReport finally waiting for {} & {}\", problems, failed);");
    code.append("}");

    awaitContainerStateChangeReport.setBody(code.toString());
  }

}
