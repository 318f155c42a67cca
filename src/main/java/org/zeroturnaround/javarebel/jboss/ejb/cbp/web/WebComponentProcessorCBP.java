/*
 * Edits deploy so that, while JBossReloader reports a reload in progress for the deployment unit,
 * each addComponent call goes ahead only for a class JBossReloader reports as changed. For an
 * unchanged class the call is skipped and logged at info level. Outside a reload, addComponent
 * runs exactly as before.
 */
package org.zeroturnaround.javarebel.jboss.ejb.cbp.web;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.jboss.ejb.JBossVersionUtil;
import org.zeroturnaround.javarebel.jboss.reloader.JBossReloader;

public class WebComponentProcessorCBP extends CacheAwareJavassistClassBytecodeProcessor {

  /**
   * Java source text for a logger lookup, spliced into the replacement code, where it runs at call
   * time.
   */
  private static final String LOG = LoggerFactory.class.getName() + ".getLogger(\"" + "JBoss-EJB" + "\")";

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("org.zeroturnaround.javarebel");
    JBossVersionUtil.importEjbPluginPackages(cp);

    CtMethod deploy = ctClass.getDeclaredMethod("deploy");
    deploy.instrument(new ExprEditor() {
      @Override
      public void edit(MethodCall m) throws CannotCompileException {
        if ("addComponent".equals(m.getMethodName())) {
          // $proceed($$) repeats the original call with its own arguments, so only the decision to
          // call changes, and $1 in the log message is the first argument of addComponent.
          m.replace(
              "if (" + JBossReloader.class.getName() + ".isReloadInProgress(deploymentUnit)) {"
                  + "  if (" + JBossReloader.class.getName() + ".isComponentChanged(deploymentUnit, clazz)) {"
                  + "     $proceed($$);"
                  + "  }"
                  + "  else {"
                  + "    " + LOG + ".info(\"skip addComponent on {} for {}\", $1, clazz);"
                  + "  }"
                  + "}"
                  + "else {"
                  + "  $proceed($$);"
                  + "}"
          );
        }
      }
    });
  }

}
