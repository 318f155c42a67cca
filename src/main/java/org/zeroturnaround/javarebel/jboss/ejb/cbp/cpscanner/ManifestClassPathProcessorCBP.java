/*
 * Patches the two-argument createResourceRoot(DeploymentUnit, VirtualFile) of the processed class
 * so each indexResourceRoot call in it first stores deploymentUnit in the resource root passed as
 * that call's first argument. The rewritten indexer later reads the unit from there. When no
 * method with that descriptor exists, NotFoundException is swallowed and the class is left
 * unchanged.
 */
package org.zeroturnaround.javarebel.jboss.ejb.cbp.cpscanner;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;
import org.zeroturnaround.javarebel.jboss.ejb.JBossVersionUtil;

public class ManifestClassPathProcessorCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    JBossVersionUtil.importEjbPluginPackages(cp);
    try {
      patchJBoss7(cp, ctClass);
    } catch (NotFoundException e) {
      // createResourceRoot not present - nothing to patch
    }
  }

  private void patchJBoss7(ClassPool cp, CtClass ctClass) throws NotFoundException, CannotCompileException {
    // The descriptor lists only the parameter types, which picks out this overload by its
    // arguments; the replacement below refers to deploymentUnit, which has to resolve inside this
    // method for the edit to compile.
    CtMethod createResourceRoot = JavassistUtil.getDeclaredMethodByDescriptor(ctClass, "createResourceRoot", "(Lorg/jboss/as/server/deployment/DeploymentUnit;Lorg/jboss/vfs/VirtualFile;)");
    createResourceRoot.instrument(new ExprEditor() {
      public void edit(MethodCall m) throws CannotCompileException {
        if ("indexResourceRoot".equals(m.getMethodName())) {
          m.replace("((JrDeploymentUnitHolder) $1).setDeploymentUnit(deploymentUnit);"
              + "$_ = $proceed($$);");
        }
      }
    });
  }

}
