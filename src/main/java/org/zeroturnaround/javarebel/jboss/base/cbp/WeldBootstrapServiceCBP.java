package org.zeroturnaround.javarebel.jboss.base.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.FieldAccess;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.jboss.reloader.JBossReloader;

/**
 * Keeps the Weld container of a deployment running while a reload bounces the bootstrap service.
 * Unpatched, a stop shuts the container down and bounces the whole deployment, and a second start
 * bounces it as well, so a reload would end in a full redeploy.
 */
public class WeldBootstrapServiceCBP extends CacheAwareJavassistClassBytecodeProcessor {

  /**
   * Source text of a logger call that is pasted into the generated code.
   */
  private static final String LOG = LoggerFactory.class.getName() + ".getLogger(\"" + "JBoss-EJB" + "\")";

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // Lets the inserted prologue name ServiceController without its package.
    cp.importPackage("org.jboss.msc.service");

    // The deployment unit is found through the class loader of the deployment's module; the cast
    // picks the ClassLoader overload of getDeploymentUnit.
    ctClass.addMethod(CtMethod.make(
      "private boolean jrIsReloadInProgress() {" +
      "  return " + JBossReloader.class.getName() + ".isReloadInProgress(" +
                      JBossReloader.class.getName() + ".getDeploymentUnit((ClassLoader) deployment.getModule().getClassLoader()));" +
      "}", ctClass));

    // A stop during a reload leaves the container running with started still set, and only
    // withdraws the provided value as the original does first. A controller on its way to REMOVE
    // is an undeploy or a removal, never a reload bounce, so the container is shut down as usual
    // then and the reloader is not asked.
    final CtMethod stop = ctClass.getDeclaredMethod("stop");
    // One local is shared by the prologue and the rewritten field reads, so the keep decision is
    // made once per call.
    stop.addLocalVariable("jrKeep", CtClass.booleanType);
    // Instrumented before the insertBefore below, so the started read there is left as it is.
    stop.instrument(new ExprEditor() {
      public void edit(FieldAccess f) throws CannotCompileException {
        if ("started".equals(f.getFieldName()) && f.isReader()) {
          // With started true and jrKeep true the read gives false, so the shutdown branch is
          // skipped. With jrKeep false the read is unchanged.
          f.replace("$_ = $proceed() && !jrKeep;");
        }
      }
    });
    stop.insertBefore(
      "jrKeep = started && $1.getController().getMode() != ServiceController.Mode.REMOVE && jrIsReloadInProgress();" +
      "if (jrKeep) {" +
      "  " + LOG + ".info(\"Keeping Weld container of {} running during reload\", new Object[] { deploymentName });" +
      "}");

    // started is still true on a start only when a stop kept the container running. That start
    // resumes the container: runOnce does not bounce the deployment, started does not count as
    // already running, and the container is neither started nor announced again. The rest of
    // start (services, provided value, child service, controller) runs as usual.
    final CtMethod start = ctClass.getDeclaredMethod("start");
    // Set by the prologue before any rewritten read runs, and never changed by those reads.
    start.addLocalVariable("jrResume", CtClass.booleanType);
    start.instrument(new ExprEditor() {
      public void edit(FieldAccess f) throws CannotCompileException {
        if ("started".equals(f.getFieldName()) && f.isReader()) {
          f.replace("$_ = $proceed() && !jrResume;");
        }
      }

      public void edit(MethodCall m) throws CannotCompileException {
        if ("compareAndSet".equals(m.getMethodName())) {
          // The original compareAndSet still runs. On resume a false result is overridden to true.
          m.replace("$_ = $proceed($$) || jrResume;");
        } else if ("startContainer".equals(m.getMethodName())) {
          m.replace("if (jrResume) {" +
                    "  " + LOG + ".info(\"Resuming Weld container of {}\", new Object[] { deploymentName });" +
                    "  $_ = null;" +
                    "} else {" +
                    "  $_ = $proceed($$);" +
                    "}");
        } else if ("containerInitialized".equals(m.getMethodName())) {
          m.replace("if (!jrResume) {" +
                    "  $proceed($$);" +
                    "}");
        }
      }
    });
    // Inserted after instrument, so the started read here keeps its real value rather than the
    // rewritten one.
    start.insertBefore("jrResume = started;");
  }
}
