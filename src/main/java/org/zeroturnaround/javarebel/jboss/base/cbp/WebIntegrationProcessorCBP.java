/*
 * Adds a listener class to web deployments that are part of a Weld deployment, by rewriting the
 * deploy method when the weld2_plugin is enabled. Inside deploy, calls to isPartOfWeldDeployment
 * are wrapped so that a true result also appends the listener metadata and registers the listener
 * as a component. When the class has its own registerAsComponent but no createDependency, calls to
 * isWeldDeployment are also wrapped. A false result there still adds the listener when the unit is
 * part of a Weld deployment. Caching is keyed on the plugin flag, so bytes cached under one flag
 * value are not reused under the other.
 */
package org.zeroturnaround.javarebel.jboss.base.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.ConfigurationFactory;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

public class WebIntegrationProcessorCBP extends CacheAwareJavassistClassBytecodeProcessor {

  private static final String LISTENER_CLASS = "org.jboss.weld.JBossWeld2JRebelRegistrationHook";

  @Override
  public void process(ClassPool cp, ClassLoader classLoader, CtClass ctClass) throws Exception {
    // With the plugin off the class is left unchanged.
    if (!ConfigurationFactory.getInstance().isPluginEnabled("weld2_plugin")) {
      return;
    }
    // These imports let the injected code use ListenerMetaData, WarMetaData, JBossWebMetaData,
    // WeldDeploymentMarker, Utils, List and ArrayList by simple name.
    cp.importPackage("org.jboss.metadata.web.spec");
    cp.importPackage("org.jboss.metadata.web.jboss");
    cp.importPackage("org.jboss.as.weld.util");
    cp.importPackage("org.jboss.as.ee.weld");
    cp.importPackage("org.jboss.as.web.common");
    cp.importPackage("java.util");

    // Classes without WELD_INITIAL_LISTENER are not instrumented.
    if (!JavassistUtil.hasDeclaredField(ctClass, "WELD_INITIAL_LISTENER")) {
      return;
    }
    // The registration call depends on this: the class's own registerAsComponent with module,
    // deploymentUnit and applicationClasses, or else the static Utils.registerAsComponent with
    // deploymentUnit only.
    boolean hasRegisterMethod = JavassistUtil.hasDeclaredMethod(ctClass, "registerAsComponent");
    boolean isWildFly8 = hasRegisterMethod && !JavassistUtil.hasDeclaredMethod(ctClass, "createDependency");
    ctClass.getDeclaredMethod("deploy").instrument(new ExprEditor() {

      public void edit(MethodCall m) throws CannotCompileException {
        if (m.getMethodName().equals("isPartOfWeldDeployment")) {
          // $_ keeps the original result, so deploy branches exactly as before. The injected code
          // uses deploy's names webMetaData, module, deploymentUnit and applicationClasses, which
          // must resolve at the call site. A null listener list is replaced by a new one that is
          // set on the metadata before the add.
          m.replace(""
                  + "$_ = $proceed($$);" // isPartOfWeldDeployment
                  + "if ($_) {"
                  + "  ListenerMetaData meta = new ListenerMetaData();"
                  + "  meta.setListenerClass(\"" + LISTENER_CLASS + "\");"
                  + "  List listeners = webMetaData.getListeners();"
                  + "  if (listeners == null) {"
                  + "    listeners = new ArrayList();"
                  + "    webMetaData.setListeners(listeners);"
                  + "  }"
                  + "  listeners.add(meta);"
                  + "  " + (hasRegisterMethod
                          ? "       registerAsComponent(\"" + LISTENER_CLASS + "\", module, deploymentUnit, applicationClasses);  "
                          : "Utils.registerAsComponent(\"" + LISTENER_CLASS + "\", deploymentUnit);")
                  + "}");
        } else if (isWildFly8 && m.getMethodName().equals("isWeldDeployment")) {
          // Covers units that isWeldDeployment rejects yet the marker reports as part of a Weld
          // deployment. Here the web metadata is fetched from the WarMetaData attachment instead
          // of a local.
          m.replace(""
                  + "$_ = $proceed($$);" + //isWeldDeployment
                  "if (!$_ &&"
                  + " WeldDeploymentMarker.isPartOfWeldDeployment(deploymentUnit)) {"
                  + "  WarMetaData warMetaData = (WarMetaData)deploymentUnit.getAttachment(WarMetaData.ATTACHMENT_KEY);"
                  + "  JBossWebMetaData webMetaData = warMetaData.getMergedJBossWebMetaData();"
                  + "  ListenerMetaData meta = new ListenerMetaData();"
                  + "  meta.setListenerClass(\"" + LISTENER_CLASS + "\");"
                  + "  List listeners = webMetaData.getListeners();"
                  + "  if (listeners == null) {"
                  + "    listeners = new ArrayList();"
                  + "    webMetaData.setListeners(listeners);"
                  + "  }"
                  + "  listeners.add(meta);"
                  + "  registerAsComponent(\"" + LISTENER_CLASS + "\", module, deploymentUnit, applicationClasses);"
                  + "}");
        }
      }
    });
  }

  @Override
  protected CachingPolicy getCachingPolicy(ClassPool cp, ClassLoader cl) {
    return CachingPolicy.keyOnFlags(ConfigurationFactory.getInstance().isPluginEnabled("weld2_plugin"));
  }
}
