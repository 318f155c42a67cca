/*
 * Rewrites the deployment phase service so the reloader learns when a deployment unit stops and
 * which processor is deploying. After stop finishes, whether normally or by exception, it reports
 * the deployment unit and the phase name. Inside start, each deploy call is wrapped: the
 * receiver's identity string is pushed as a processor id before the call and popped in a finally
 * block. This keeps the id stack balanced even when deploy throws.
 */
package org.zeroturnaround.javarebel.jboss.ejb.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.jboss.ejb.JBossVersionUtil;
import org.zeroturnaround.javarebel.jboss.reloader.JBossReloader;

public class DeploymentUnitPhaseServiceCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // The imported packages let the compiled snippets resolve MiscUtil and JrDeploymentUnit
    // without qualified names.
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");
    JBossVersionUtil.importEjbPluginPackages(cp);
    CtMethod m = ctClass.getDeclaredMethod("stop");
    // The second argument true makes the appended call run also when stop exits with an exception.
    m.insertAfter(JBossReloader.class.getName() + ".onUnitStopped((JrDeploymentUnit) deploymentUnit, phase.name());", true);
    m = ctClass.getDeclaredMethod("start");
    m.instrument(new ExprEditor() {
      public void edit(MethodCall m) throws CannotCompileException {
        // Every call named deploy is wrapped, and $0 is the object receiving it, so the pushed id
        // identifies that processor instance.
        if (m.getMethodName().equals("deploy")) {
          m.replace(
              JBossReloader.class.getName() + ".pushDeploymentUnitProcessorId(MiscUtil.identityToString($0));" + 
              "try {  " +
              "  $_ = $proceed($$);} finally {" + 
              JBossReloader.class.getName() + ".popDeploymentUnitProcessorId();" +
              "}"
          );          
        }
      }
    });
  }
}
