/*
 * Lets a reload run a processor's service binding again without adding services that already
 * exist. The processor's bindServices call is wrapped inside deploy, or inside bindFactoryToJndi
 * when the class declares that method. During a reload of the unit, the wrapper stores the phase's
 * service registry in a static thread-local and clears it in finally. Inside bindServices, each
 * addService call checks that registry and throws a RuntimeException with the message OLD_SERVICE
 * if the name is already registered. The wrapper swallows only that message and rethrows any other
 * exception, so binding stops at the first service that already exists.
 */
package org.zeroturnaround.javarebel.jboss.ejb.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.jboss.reloader.JBossReloader;

public class DeploymentUnitProcessorBindServicesFilterCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    CtMethod m = ctClass.getDeclaredMethod("deploy");
    try {
      // bindFactoryToJndi replaces deploy as the instrumented method only when the class declares
      // it; otherwise the NotFoundException is ignored and deploy is kept.
      m = ctClass.getDeclaredMethod("bindFactoryToJndi");
    } catch (NotFoundException nfe) {}
    cp.importPackage("java.lang.ref");
    cp.importPackage("org.jboss.msc.service");
    // The field is shared by the wrapper and bindServices running on the same thread. It stays
    // null outside a reload, so addService then always proceeds.
    ctClass.addField(CtField.make("public static final ThreadLocal jrServiceRegistry = new ThreadLocal();", ctClass));

    // intercept addService where it is called from bindServices, record target services registry, and skip addService if service exists
    m.instrument(new ExprEditor() {
      public void edit(MethodCall m) throws CannotCompileException {
        if("bindServices".equals(m.getMethodName())) {
          m.replace(
              "try {" +
              "  if (" + JBossReloader.class.getName() + ".isReloadInProgress(deploymentUnit)) {" +
              "    jrServiceRegistry.set(phaseContext.getServiceRegistry());" +
              "  }" +
              "  $_ = $proceed($$);" +
              "} catch (RuntimeException e) {" +
              "  if (!\"OLD_SERVICE\".equals(e.getMessage())){" +
              "    throw e;" +
              "  }" +
              "} finally {" +
              "  jrServiceRegistry.set(null);" +
              "}"
          );
        }
      }
    });

    // intercept addService call in bindServices call sequence
    ctClass.getDeclaredMethod("bindServices").instrument(new ExprEditor() {
      public void edit(MethodCall m) throws CannotCompileException {
        if ("addService".equals(m.getMethodName())) {
          m.replace(
              "ServiceRegistry sr = (ServiceRegistry)jrServiceRegistry.get();" +
              "if (sr == null || sr.getService($1) == null) {" +
              "  $_ = $proceed($$);" +
              "} else {" +
              "  throw new RuntimeException(\"OLD_SERVICE\");" +
              "}");
        }
      }
    });
  }
}
