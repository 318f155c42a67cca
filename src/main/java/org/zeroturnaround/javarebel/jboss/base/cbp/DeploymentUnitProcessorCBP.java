/*
 * For servers older than WildFly 8, rewrites every removeAttachment call in the processor's deploy
 * method so the attachment stays in place. If the attachment implements Cleaner, it is emptied
 * through jrClean instead.
 */
package org.zeroturnaround.javarebel.jboss.base.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.jboss.ejb.JBossVersionUtil;

/**
 * Instead of removing attachments in deploy, cleans them by jrClean when they implement Cleaner.
 */
public class DeploymentUnitProcessorCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // On WildFly 8 or newer process does nothing; getCachingPolicy keys on the same flag so each
    // version gets its own cached bytecode.
    if (JBossVersionUtil.isWildFly8orNewer(cp)) {
      return;
    }

    cp.importPackage("org.zeroturnaround.javarebel.integration.generic");
    
    CtMethod deploy = ctClass.getDeclaredMethod("deploy");
    deploy.instrument(new ExprEditor() {
      public void edit(MethodCall m) throws CannotCompileException {
        if ("removeAttachment".equals(m.getMethodName())) {
          // $_ = null makes the rewritten call yield null instead of the removed value.
          // $0.getAttachment($1) reads the attachment on the same target with the same key that
          // removeAttachment was given.
          m.replace("$_ = null;" + "Object o = $0.getAttachment($1);" + "if (o != null && o instanceof Cleaner) {" + "  ((Cleaner)o).jrClean();" + "}");
        }
      }
    });
  }

  @Override
  protected CachingPolicy getCachingPolicy(ClassPool cp, ClassLoader cl) {
    return CachingPolicy.keyOnFlags(JBossVersionUtil.isWildFly8orNewer(cp));
  }
  
}
