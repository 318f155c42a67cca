/*
 * Rewrites the deploy and handleDeployment methods of the processed class so that each
 * indexResourceRoot call inside them first stores the caller's deploymentUnit in the call's first
 * argument, cast to JrDeploymentUnitHolder. The rewritten indexResourceRoot in
 * ResourceRootIndexerCBP reads the unit back from that holder.
 */
package org.zeroturnaround.javarebel.jboss.ejb.cbp.cpscanner;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.jboss.ejb.JBossVersionUtil;

/**
 * Hands the deployment unit to the resource root before each indexResourceRoot call.
 */
public class DeploymentStructureDescriptorParserCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    JBossVersionUtil.importEjbPluginPackages(cp);
    // Both methods are looked up by name only, and getDeclaredMethod throws NotFoundException when
    // one is absent, so both must be declared on the target class.
    patch(ctClass.getDeclaredMethod("deploy"));
    patch(ctClass.getDeclaredMethod("handleDeployment"));
  }

  private void patch(CtMethod method) throws CannotCompileException {
    method.instrument(new ExprEditor() {
      public void edit(MethodCall m) throws CannotCompileException {
        if ("indexResourceRoot".equals(m.getMethodName())) {
          // $1 is the first argument of indexResourceRoot, and $_ = $proceed($$) still makes the
          // original call and keeps its result; deploymentUnit must resolve at the call site or
          // the edit fails to compile.
          m.replace("((JrDeploymentUnitHolder) $1).setDeploymentUnit(deploymentUnit);"
              + "$_ = $proceed($$);");
        }
      }
    });
  }

}
