/*
 * Keeps the EJB security view configuration from being redone while a deployment unit reloads, or
 * while a monitor keyed on the view configuration's identity string is active.
 * JbossPlugin.SECURITY_RELOADING_ENABLED chooses between guarding only the install calls and
 * skipping configure outright. getCachingPolicy keys on that flag so each variant is cached apart.
 * The names context and viewConfiguration must resolve inside configure when the source is
 * compiled.
 */
package org.zeroturnaround.javarebel.jboss.base.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.jboss.JbossPlugin;
import org.zeroturnaround.javarebel.jboss.reloader.JBossReloader;

public class EJBSecurityViewConfiguratorCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // imports
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");

    // With security reloading on, only the install call, or the installAttributeServiceIfRequired
    // call that makes it, is skipped during a reload or an active monitor, so the rest of configure
    // still runs.
    if (JbossPlugin.SECURITY_RELOADING_ENABLED) {
      ctClass.getDeclaredMethod("configure").instrument(new ExprEditor() {
        public void edit(MethodCall m) throws CannotCompileException {
          if ("install".equals(m.getMethodName()) || "installAttributeServiceIfRequired".equals(m.getMethodName())) {
            // When the guard is false, $_ keeps its default value, so configure goes on with null
            // or zero as the call's result.
            m.replace("{" 
  					+ "  if (!" + JBossReloader.class.getName() + ".isReloadInProgress(context.getDeploymentUnit()) && !MonitorUtil.isActive(MiscUtil.identityToString(viewConfiguration)))"
            	    + "    $_ = $proceed($$);"
            	    + "}");
          }
        }
      }
      );
    } else {
      // With security reloading off, the whole configure returns early under the same two
      // conditions, after a trace log that names its third argument.
      StringBuilder sb = new StringBuilder();
      sb.append("{");
      sb.append("  if (").append(JBossReloader.class.getName()).append(".isReloadInProgress(context.getDeploymentUnit()) || MonitorUtil.isActive(MiscUtil.identityToString(viewConfiguration))) {");
      sb.append("    LoggerFactory.getLogger(").append("\"JBoss-EJB\"").append(").trace(\"Skipping EJBSecurityViewConfigurator.configure for {}\", $3);");
      sb.append("    return;");
      sb.append("  }");
      sb.append("}");
      ctClass.getDeclaredMethod("configure").insertBefore(sb.toString());
    }
  }

  @Override
  protected CachingPolicy getCachingPolicy(ClassPool cp, ClassLoader cl) {
    return CachingPolicy.keyOnFlags(JbossPlugin.SECURITY_RELOADING_ENABLED);
  }
}
