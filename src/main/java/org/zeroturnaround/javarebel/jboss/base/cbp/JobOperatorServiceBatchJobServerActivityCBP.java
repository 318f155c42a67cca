package org.zeroturnaround.javarebel.jboss.base.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.jboss.reloader.JBossReloader;

/**
 * Keeps the running batch jobs of a deployment alive while a reload restarts its job operator
 * service. Unpatched, the service's stop makes this activity stop every running job, and since the
 * stop does not queue them for a restart they are lost.
 */
public class JobOperatorServiceBatchJobServerActivityCBP extends CacheAwareJavassistClassBytecodeProcessor {

  /**
   * Source text of a logger call that is pasted into the generated code.
   */
  private static final String LOG = LoggerFactory.class.getName() + ".getLogger(\"" + "JBoss-EJB" + "\")";

  /**
   * The added helper reads this$0, the reference to the enclosing instance, so it compiles only in
   * a non-static inner class of the job operator service.
   */
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // Lets the replacement source name List and Collections without their package.
    cp.importPackage("java.util");

    // The deployment unit is found through the batch environment's class loader, which is the
    // deployment's module class loader. The environment is still set while running jobs are
    // stopped, as the service clears it only afterwards.
    ctClass.addMethod(CtMethod.make(
      "private boolean jrIsReloadInProgress() {" +
      "  return " + JBossReloader.class.getName() + ".isReloadInProgress(" +
                      JBossReloader.class.getName() + ".getDeploymentUnit(this$0.getBatchEnvironment().getClassLoader()));" +
      "}", ctClass));

    // During a reload the running executions of each job read as empty, so none is stopped or
    // queued for restart. The reloader is asked only when a job really is running.
    ctClass.getDeclaredMethod("stopRunningJobs").instrument(new ExprEditor() {
      public void edit(MethodCall m) throws CannotCompileException {
        // Matched by method name alone, so every allowMissingJob call inside stopRunningJobs gets
        // the same replacement.
        if ("allowMissingJob".equals(m.getMethodName())) {
          // The original call still runs first. Its result is cast to List only to test for
          // emptiness, and during a reload it is replaced by the shared immutable empty list.
          m.replace("$_ = $proceed($$);" +
                    "if (!((List) $_).isEmpty() && jrIsReloadInProgress()) {" +
                    "  " + LOG + ".info(\"Keeping running batch executions {} during reload\", new Object[] { $_ });" +
                    "  $_ = Collections.EMPTY_LIST;" +
                    "}");
        }
      }
    });
  }
}
